/*
 * Adds nothing of its own; all WeChat callback handling is inherited from AbsWXCallbackActivity.
 */
package com.zaldalix.uniapp.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
