// Stand-in for the Jieli OTA SDK (com.jieli.jl_bt_ota), which its maker ships only as an AAR outside
// any registry. Written from what this app calls; see BluetoothOTAManager for how it works.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IActionCallback<T> {
    void onSuccess(T result);

    void onError(BaseError error);
}
