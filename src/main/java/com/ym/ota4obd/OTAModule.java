/*
 * Bridges a uni-app JavaScript page to a Bluetooth firmware-upgrade library. createEncryptKey
 * builds an OTASecret and returns a hex key with its public key version. init stores the page
 * callback, replaces the OTAManager and selects a connected BLE device by address.
 * queryMandatoryUpdate and startOTA then drive that manager, and every result and upgrade event
 * goes back as JSON through the one stored callback. startOTA needs both createEncryptKey, for the
 * secret, and init, for the manager, to have run first; cancelOTA and deInit stop the upgrade or
 * tear the module down.
 */
package com.ym.ota4obd;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSONObject;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.tool.DeviceStatusManager;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.ym.ota4obd.ble.BleManager;
import com.ym.ota4obd.ble.interfaces.BleEventCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.Locale;

public class OTAModule extends UniModule {

    private BleManager bleManager = null;
    private OTAManager otaManager = null;
    private String tag = "zzc_ota";
    /**
     * The single channel for every result after init, kept alive so it can fire many times. deInit
     * sends a final message and sets it to null, and from then on every event handler drops its
     * event.
     */
    private UniJSCallback jsCallback = null;
    /**
     * Created lazily by createEncryptKey and then reused, so startOTA decrypts with the same
     * instance that produced the key.
     */
    private OTASecret otaSecret = null;


    @UniJSMethod(uiThread = false)
    public void createEncryptKey(final UniJSCallback callback) {
        // With no callback there is nowhere to report, so the call does nothing.
        if (callback == null){
            return;
        }

        if (otaSecret == null){
            otaSecret = new OTASecret();
        }

        String encryptKey = otaSecret.createHexStringKey(); // 获取加密密钥

        JSONObject ret = new JSONObject();
        ret.put("code", "1");
        ret.put("msg", "createEncryptKey ok");
        ret.put("encryptKey", encryptKey);
        ret.put("pubKeyVer", OTASecret.pubKeyVer);
        callback.invokeAndKeepAlive(ret);
    }




    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, final UniJSCallback callback) {
        if (callback == null){
            return;
        }

        String deviceAddress = options.getString("deviceAddress");
        if (deviceAddress == null || deviceAddress.isEmpty()){
            JSONObject ret = new JSONObject();
            ret.put("code", "-1");
            ret.put("msg", "缺少参数 deviceAddress");
            callback.invokeAndKeepAlive(ret);
            return;
        }

        // The application context is set on the library's utilities before the OTAManager below is
        // built from it.
        CommonUtil.setMainContext(mUniSDKInstance.getContext().getApplicationContext());

        bleManager = BleManager.getInstance();

        // A manager from an earlier init is released first. The new one is created and its
        // callback registered before the device checks, so it already exists even when init
        // returns -2 or -3.
        if (otaManager != null) {
            otaManager.unregisterBluetoothCallback(btEventCallback);
            otaManager.release();
        }
        otaManager = new OTAManager(CommonUtil.getMainContext());
        otaManager.registerBluetoothCallback(btEventCallback);

        // The callback is stored before the device checks, so the -2 and -3 results and all later
        // events use it.
        this.jsCallback = callback;

        // BLE方式连接的设备列表
        List<BluetoothDevice> bleConnectedDevices = BleManager.getConnectedBleDeviceList(CommonUtil.getMainContext());
        // init result codes: -1 when the address is missing, -2 when no BLE device is connected,
        // -3 when the address is not among the connected devices, and "1" on success.
        if (bleConnectedDevices == null || bleConnectedDevices.size() == 0){
            JSONObject ret = new JSONObject();
            ret.put("code", "-2");
            ret.put("msg", "未连接蓝牙设备");
            jsCallback.invokeAndKeepAlive(ret);
            return;
        }

        BluetoothDevice device = null;
        for (BluetoothDevice d: bleConnectedDevices) {
            // This is an exact string comparison, so the address must match Android's format, for
            // example uppercase and colon-separated like "00:11:22:AA:BB:CC".
            if (d.getAddress().equals(deviceAddress)){
                device = d;
                break;
            }
        }

        if (device == null){
            JSONObject ret = new JSONObject();
            ret.put("code", "-3");
            ret.put("msg", "未找到该蓝牙设备");
            jsCallback.invokeAndKeepAlive(ret);
            return;
        }

        // 设置默认连接设备
        bleManager.connectBleDevice(device);

        // Success is reported as soon as connectBleDevice is called, without waiting for a
        // connection result.
        JSONObject ret = new JSONObject();
        ret.put("code", "1");
        ret.put("msg", "init ok");
        ret.put("status", "onInitCompleted");
        this.jsCallback.invokeAndKeepAlive(ret);
    }

    /**
     * This only logs connection changes. init registers it on each new OTAManager and unregisters
     * it before releasing the old one.
     */
    private BtEventCallback btEventCallback = new BtEventCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            JL_Log.w(tag, "BtEventCallback onConnection: " + BluetoothUtil.printBtDeviceInfo(device) + ", status:" + status);
        }
    };

    /**
     * This logs BLE connection changes; deInit unregisters it from the BleManager.
     */
    private BleEventCallback bleEventCallback = new BleEventCallback() {
        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            super.onBleConnection(device, status);
            JL_Log.w(tag, "BleEventCallback onBleConnection: " + BluetoothUtil.printBtDeviceInfo(device) + ", status:" + status);
        }
    };


    /**
     * This needs otaManager from init. On success a mandatory upgrade is reported as status
     * onMandatoryUpgrade with no code. An error with subCode 0 is reported as code "1" with device
     * info, and any other subCode is passed through as the code.
     */
    @UniJSMethod(uiThread = false)
    public void queryMandatoryUpdate() {

        otaManager.queryMandatoryUpdate(new IActionCallback<TargetInfoResponse>() {
            @Override
            public void onSuccess(TargetInfoResponse message) {
                if (jsCallback == null){
                    return;
                }

                JSONObject ret = new JSONObject();
                ret.put("status", "onMandatoryUpgrade");
                ret.put("msg", "需要强制升级");
                ret.put("targetInfoResponse", message.toString());
                jsCallback.invokeAndKeepAlive(ret);
            }

            @Override
            public void onError(BaseError error) {
                if (jsCallback == null){
                    return;
                }

                int subCode = error.getSubCode();
                if (subCode == 0) {
                    // Reads the library's cached target info for the connected device to log and
                    // return its version code and name.
                    TargetInfoResponse deviceInfo = DeviceStatusManager.getInstance().getDeviceInfo(otaManager.getConnectedDevice());
                    JL_Log.i("OtaPresenter", String.format(Locale.getDefault(), "device version code : %d, version name : %s", deviceInfo.getVersionCode(), deviceInfo.getVersionName()));

                    JSONObject ret = new JSONObject();
                    ret.put("code", "1");
                    ret.put("msg",error.getMessage());
                    ret.put("deviceInfo", deviceInfo.toString());
                    jsCallback.invokeAndKeepAlive(ret);
                }else{
                    JSONObject ret = new JSONObject();
                    // The subCode is put as an int, so the page receives a number here, while the
                    // other results in this file carry string codes such as "1".
                    ret.put("code", subCode);
                    ret.put("msg",error.getMessage());
                    jsCallback.invokeAndKeepAlive(ret);
                }
            }
        });
    }



    @UniJSMethod(uiThread = false)
    public void startOTA(JSONObject options) {


        String file = options.getString("filePath");
        // The missing-path result is sent only while a page callback is stored.
        if (jsCallback != null && (file == null || file.isEmpty())){
            JSONObject ret = new JSONObject();
            ret.put("code", "-1");
            ret.put("msg", "缺少参数 filePath");
            jsCallback.invokeAndKeepAlive(ret);
            return;
        }

        // Uses the OTASecret created by createEncryptKey, so that method must have run before
        // startOTA.
        byte[] otaFileBuffer = otaSecret.decryptFirmwareFile(file); // 这里存放解密后的OTA固件数据

        // The decrypted bytes are set on the manager's Bluetooth option before startOTA is called
        // with the upgrade callback.
        otaManager.getBluetoothOption().setFirmwareFileData(otaFileBuffer);
        otaManager.startOTA(mOTAManagerCallback);
    }

    /**
     * Forwards each upgrade event as a JSON object whose status field names the event. Progress
     * carries the type in "i" and the value in "v", and errors carry msg, code, subCode and
     * OpCode.
     */
    private IUpgradeCallback mOTAManagerCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
            if (jsCallback == null){
                return;
            }

            JSONObject ret = new JSONObject();
            ret.put("status", "onStartOTA");
            jsCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onNeedReconnect(String address) {
            if (jsCallback == null){
                return;
            }

            JSONObject ret = new JSONObject();
            ret.put("status", "onNeedReconnect");
            // The address the library asks to reconnect to is passed in msg.
            ret.put("msg", address);
            jsCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onProgress(int type, float progress) {
            if (jsCallback == null){
                return;
            }

            JSONObject ret = new JSONObject();
            ret.put("status", "onProgress");
            ret.put("i", type);
            ret.put("v", progress);
            jsCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onStopOTA() {
            if (jsCallback == null){
                return;
            }

            JSONObject ret = new JSONObject();
            ret.put("status", "onStopOTA");
            jsCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onCancelOTA() {
            if (jsCallback == null){
                return;
            }

            JSONObject ret = new JSONObject();
            ret.put("status", "onCancelOTA");
            jsCallback.invokeAndKeepAlive(ret);
        }

        @Override
        public void onError(BaseError error) {
            if (jsCallback == null){
                return;
            }

            JSONObject ret = new JSONObject();
            ret.put("status", "onError");
            ret.put("msg", error.getMessage());
            ret.put("code", error.getCode());
            ret.put("subCode", error.getSubCode());
            ret.put("OpCode", error.getOpCode());
            jsCallback.invokeAndKeepAlive(ret);
        }
    };



    @UniJSMethod(uiThread = false)
    public void cancelOTA() {
        // Does nothing if init never created a manager.
        if (otaManager != null) {
            otaManager.cancelOTA();
        }
    }

    @UniJSMethod(uiThread = false)
    public void deInit() {
        if (bleManager != null) {
            // The BLE callback is removed before the manager is released.
            bleManager.unregisterBleEventCallback(bleEventCallback);
        }
        if (otaManager != null) {
            otaManager.release();
        }
        if (jsCallback != null){
            JSONObject ret = new JSONObject();
            ret.put("code", "1");
            ret.put("msg", "deInit ok");
            // Uses invoke instead of invokeAndKeepAlive because this is the last message. The
            // reference is then cleared so later library events are ignored.
            jsCallback.invoke(ret);
            jsCallback = null;
        }
    }


}
