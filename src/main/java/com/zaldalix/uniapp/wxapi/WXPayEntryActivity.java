/*
 * Adds nothing of its own; all WeChat payment callback handling is inherited from
 * AbsWXPayCallbackActivity.
 */
package com.zaldalix.uniapp.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
