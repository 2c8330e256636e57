/*
 * Bridges a string-callback API to a Bluetooth OTA upgrade SDK, one device session at a time. init
 * stores the caller's callback, starts a session, replaces any earlier BleManager and connects; a
 * later connection event runs a mandatory-update query whose result marks the device ready and
 * emits onOtaReady. startOTA needs that ready flag, decrypts the firmware file through OTASecret
 * and hands the bytes to the manager, whose upgrade callbacks are forwarded as JSON events. Every
 * event goes through mapToJsonString and carries the active session id. deInit releases the
 * manager and zeroes the session state so late SDK results are ignored.
 */
package uts.sdk.modules.utsJieliOta

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import com.jieli.jl_bt_ota.util.CommonUtil
import io.dcloud.uts.toString_number_nullable
import org.json.JSONObject

class OTAModule {
    companion object {
        private const val MY_TAG = "OTAModule"
    }

    private var bleManager: BleManager? = null
    /**
     * Set by init and reused for every asynchronous event; while it is null (before init, after
     * deInit) notifyCallback builds the JSON but delivers nothing.
     */
    private var jsCallback: ((String) -> Unit)? = null
    /**
     * Attached to outgoing events; set together with initSession in init and zeroed in deInit.
     */
    private var activeSessionId: Long = 0L
    /**
     * Snapshot key for notifyOtaReadyAfterSync: a query result is applied only while this still
     * equals the value captured when the query started.
     */
    private var initSession: Long = 0L
    /**
     * Reset by init and deInit; once set it gates startOTA and stops later connection events in
     * the same session from re-running the ready sequence.
     */
    private var isOtaReadyNotified = false
    /**
     * Shared between createEncryptKey, which replaces it, and startOTA, which reuses it or creates
     * one on demand.
     */
    private var otaSecret: OTASecret? = null

    private fun notifyCallback(data: Map<String, Any?>) {
        try {
            // Example: with a session id of 42, {"status":"onStopOTA"} becomes
            // {"status":"onStopOTA","sessionId":42}; after deInit the id is 0 and the map is sent
            // unchanged.
            val payload = if (activeSessionId > 0L) {
                data + ("sessionId" to activeSessionId)
            } else {
                data
            }
            val jsonStr = mapToJsonString(payload)
            jsCallback?.invoke(jsonStr)
        } catch (e: Exception) {
            OtaLog.e(MY_TAG,"notifyCallback error: ${e.message}", e)
        }
    }

    private fun ensureOtaSecret(keyStr: String?) {
        // Keeps an existing instance, so a key made by createEncryptKey stays in use when startOTA
        // gets no keyStr.
        if (otaSecret == null) {
            otaSecret = OTASecret()
        }
        // Only a non-empty keyStr replaces the key; otherwise whatever key the instance already
        // holds is kept.
        if (!keyStr.isNullOrEmpty()) {
            otaSecret!!.restoreKey(keyStr)
        }
    }

    // Minimal JSON serializer for flat maps; strings are quoted and escaped by org.json
    private fun mapToJsonString(map: Map<String, Any?>): String {
        val sb = StringBuilder("{")
        map.entries.forEachIndexed { index, entry ->
            if (index > 0) sb.append(",")
            sb.append("\"").append(entry.key).append("\":")
            // Example: mapOf("code" to "1", "v" to 0.5f, "msg" to null) gives
            // {"code":"1","v":0.5,"msg":null}; only string values go through JSONObject.quote.
            when (val v = entry.value) {
                null -> sb.append("null")
                is String -> sb.append(JSONObject.quote(v))
                is Number -> sb.append(v)
                is Boolean -> sb.append(v)
                else -> sb.append(JSONObject.quote(v.toString_number_nullable(10)))
            }
        }
        sb.append("}")
        return sb.toString()
    }

    /**
     * Registered with each new BleManager in init and unregistered before that manager is released
     * in init or deInit.
     */
    private val btEventCallback = object : BtEventCallback() {
        override fun onConnection(device: BluetoothDevice, status: Int) {
            super.onConnection(device, status)
            when (status) {
                0 -> {
                    // For status 0, only a log line is written, and only while the manager reports
                    // an upgrade in progress; no event is emitted.
                    if (bleManager?.isOTA == true) {
                        OtaLog.i(MY_TAG, "OTA 中断开，等待回连")
                    }
                }
                1 -> {
                    // Status 1 starts the ready check only once per init; status 2 is forwarded as
                    // onError with the raw status as code.
                    if (bleManager != null && !isOtaReadyNotified) {
                        notifyOtaReadyAfterSync()
                    }
                }
                2 -> {
                    OtaLog.w(MY_TAG,"SDK连接失败 ${device.address}")
                    notifyCallback(mapOf(
                        "status" to "onError",
                        "msg" to "OTA蓝牙连接失败",
                        "code" to status
                    ))
                }
            }
        }
    }

    private val upgradeCallback = object : IUpgradeCallback {
        override fun onStartOTA() {
            OtaLog.i(MY_TAG,"onStartOTA 固件阶段开始")
            notifyCallback(mapOf("status" to "onStartOTA"))
        }

        override fun onNeedReconnect(addr: String, isNewReconnectWay: Boolean) {
            OtaLog.i(MY_TAG,"onNeedReconnect $addr adv=$isNewReconnectWay")
            notifyCallback(mapOf("status" to "onNeedReconnect", "msg" to addr))
            // The reconnect is attempted after the event is sent, so the caller sees
            // onNeedReconnect even if scheduling throws; that exception is only logged.
            try {
                bleManager?.reconnectDevice(addr, isNewReconnectWay)
            } catch (e: Exception) {
                OtaLog.w(MY_TAG,"回连调度失败: ${e.message}")
            }
        }

        override fun onProgress(type: Int, progress: Float) {
            OtaLog.progress(MY_TAG, type, progress)
            // The SDK's progress type and value are sent as "i" and "v", e.g.
            // {"status":"onProgress","i":1,"v":37.5}.
            notifyCallback(mapOf("status" to "onProgress", "i" to type, "v" to progress))
        }

        override fun onStopOTA() {
            // Clears the progress logging state so the next upgrade's progress starts fresh.
            OtaLog.resetProgress()
            OtaLog.i(MY_TAG,"onStopOTA 升级完成")
            notifyCallback(mapOf("status" to "onStopOTA"))
        }

        override fun onCancelOTA() {
            OtaLog.i(MY_TAG,"onCancelOTA")
            notifyCallback(mapOf("status" to "onCancelOTA"))
        }

        override fun onError(baseError: BaseError) {
            OtaLog.e(MY_TAG,
                "onError code=${baseError.code} sub=${baseError.subCode} op=${baseError.opCode} ${baseError.message}")
            notifyCallback(mapOf(
                "status" to "onError",
                "msg" to baseError.message,
                "code" to baseError.code,
                "subCode" to baseError.subCode,
                "opCode" to baseError.opCode
            ))
        }
    }

    private fun notifyOtaReadyAfterSync() {
        val manager = bleManager
        // Session and manager are captured before the asynchronous query. Both callbacks compare
        // them with the current values, so a result that arrives after a later init or a deInit
        // (which zeroes initSession and clears bleManager) is dropped.
        val session = initSession
        if (manager == null) {
            notifyCallback(mapOf("status" to "onError", "msg" to "BleManager未初始化"))
            return
        }
        manager.queryMandatoryUpdate(object : IActionCallback<TargetInfoResponse> {
            override fun onSuccess(targetInfoResponse: TargetInfoResponse) {
                // Ignore results belonging to an earlier init session or manager
                if (session == initSession && bleManager == manager) {
                    isOtaReadyNotified = true
                    OtaLog.i(MY_TAG,"设备信息同步完成，onOtaReady")
                    notifyCallback(mapOf(
                        "status" to "onOtaReady",
                        "code" to "1",
                        "msg" to "ota ready"
                    ))
                }
            }

            override fun onError(baseError: BaseError) {
                if (session == initSession && bleManager == manager) {
                    // Sub code 0 means no mandatory update is required
                    if (baseError.subCode == 0) {
                        isOtaReadyNotified = true
                        OtaLog.i(MY_TAG,"无需强制升级，onOtaReady")
                        notifyCallback(mapOf(
                            "status" to "onOtaReady",
                            "code" to "1",
                            "msg" to "ota ready"
                        ))
                    } else {
                        OtaLog.w(MY_TAG,"queryMandatoryUpdate: ${baseError.message}")
                        notifyCallback(mapOf(
                            "status" to "onError",
                            "msg" to (baseError.message ?: "同步设备信息失败"),
                            "code" to baseError.code,
                            "subCode" to baseError.subCode
                        ))
                    }
                }
            }
        })
    }

    private fun stateCodeDesc(code: Int?): String {
        return when (code) {
            null -> "未知(null)"
            0 -> "断开连接"
            1 -> "连接成功"
            2 -> "连接失败"
            3 -> "连接中"
            4 -> "已连接(已弃用)"
            0 -> "成功状态"
            1 -> "失败状态"
            2 -> "未知命令"
            3 -> "繁忙状态"
            4 -> "没有资源"
            5 -> "CRC校验错误"
            6 -> "全部数据CRC错误"
            7 -> "参数错误"
            8 -> "回复数据超出限制"
            else -> "未知状态($code)"
        }
    }

    /**
     * Always creates a fresh OTASecret, discarding any earlier key, and returns the generated key
     * material, the stored key string and the public key version in one JSON reply.
     */
    fun createEncryptKey(callback: (String) -> Unit) {
        try {
            otaSecret = OTASecret()
            val encryptKey = otaSecret!!.createHexStringKey()
            callback(mapToJsonString(mapOf(
                "code" to "1",
                "msg" to "createEncryptKey ok",
                "encryptKey" to encryptKey,
                "key" to otaSecret!!.keyStr,
                "pubKeyVer" to OTASecret.pubKeyVer
            )))
        } catch (e: Exception) {
            OtaLog.e(MY_TAG,"createEncryptKey error: ${e.message}", e)
            callback(mapToJsonString(mapOf("code" to "-1", "msg" to "创建密钥失败: ${e.message}")))
        }
    }

    /**
     * The given callback receives the immediate reply and also becomes the channel for all later
     * events of this session.
     */
    fun init(options: Map<String, Any?>, callback: (String) -> Unit) {
        val deviceAddress = options["deviceAddress"] as? String
        if (deviceAddress.isNullOrEmpty()) {
            callback(mapToJsonString(mapOf("code" to "-1", "msg" to "缺少参数 deviceAddress")))
            return
        }
        val context = (options["context"] as? Context)?.applicationContext
        if (context == null) {
            callback(mapToJsonString(mapOf("code" to "-1", "msg" to "Context为空，请传入context参数")))
            return
        }
        try {
            CommonUtil.setMainContext(context)
            jsCallback = callback
            isOtaReadyNotified = false
            // Without a numeric sessionId the current time in milliseconds is used, which is
            // positive, so events are tagged.
            val sessionId = (options["sessionId"] as? Number)?.toLong() ?: System.currentTimeMillis()
            activeSessionId = sessionId
            initSession = sessionId
            // The previous manager is detached and released before a new one is created, so its
            // events no longer reach this module.
            bleManager?.unregisterBluetoothCallback(btEventCallback)
            bleManager?.release()
            bleManager = BleManager(context)
            OtaLog.i(MY_TAG,"init device=$deviceAddress session=$activeSessionId")
            bleManager?.registerBluetoothCallback(btEventCallback)
            val adapter = BluetoothCompat.getAdapter(context)
            // On code -2 the new manager and callback stay in place but no connection is started.
            if (adapter == null || !adapter.isEnabled) {
                callback(mapToJsonString(mapOf("code" to "-2", "msg" to "蓝牙未开启")))
                return
            }
            val bluetoothDevice = adapter.getRemoteDevice(deviceAddress)
            bleManager?.connectBluetoothDevice(bluetoothDevice)
            // This reply means only that the connection was started; readiness comes later as an
            // onOtaReady event.
            callback(mapToJsonString(mapOf(
                "code" to "1",
                "msg" to "init ok",
                "status" to "onInitCompleted",
                "sessionId" to activeSessionId
            )))
        } catch (e: Exception) {
            OtaLog.e(MY_TAG,"init error: ${e.message}", e)
            callback(mapToJsonString(mapOf("code" to "-1", "msg" to "初始化失败: ${e.message}")))
        }
    }

    /**
     * Unlike the internal ready check, replies go to this call's own callback and no session check
     * is made.
     */
    fun queryMandatoryUpdate(callback: (String) -> Unit) {
        if (bleManager == null) {
            callback(mapToJsonString(mapOf("code" to "-1", "msg" to "请先调用init方法")))
            return
        }
        bleManager?.queryMandatoryUpdate(object : IActionCallback<TargetInfoResponse> {
            override fun onSuccess(targetInfoResponse: TargetInfoResponse) {
                callback(mapToJsonString(mapOf(
                    "status" to "onMandatoryUpgrade",
                    "msg" to "需要强制升级",
                    "targetInfoResponse" to targetInfoResponse.toString()
                )))
            }

            override fun onError(baseError: BaseError) {
                // Sub code 0 is reported as success with code "0"; any other sub code is passed on
                // as onError.
                val result = if (baseError.subCode == 0) {
                    mapOf("code" to "0", "msg" to "无需升级", "status" to "noUpgradeNeeded")
                } else {
                    mapOf(
                        "status" to "onError",
                        "code" to baseError.code,
                        "subCode" to baseError.subCode,
                        "msg" to baseError.message
                    )
                }
                callback(mapToJsonString(result))
            }
        })
    }

    /**
     * Results go through the init callback as events, not through a return value; the checks run
     * in order: manager, readiness, file path, key, decryption.
     */
    fun startOTA(options: Map<String, Any?>) {
        val manager = bleManager
        if (manager == null) {
            notifyCallback(mapOf("status" to "onError", "msg" to "请先调用init方法", "code" to -1))
            return
        }
        if (!isOtaReadyNotified) {
            notifyCallback(mapOf("status" to "onError", "msg" to "设备未就绪，请等待蓝牙连接完成", "code" to -1))
            return
        }
        val filePath = options["filePath"] as? String
        if (filePath.isNullOrEmpty()) {
            notifyCallback(mapOf("status" to "onError", "msg" to "缺少参数 filePath", "code" to -1))
            return
        }
        val keyStr = options["keyStr"] as? String
        try {
            OtaLog.resetProgress()
            OtaLog.i(MY_TAG,"startOTA")
            ensureOtaSecret(keyStr)
            // Fails early when neither the options nor an earlier createEncryptKey supplied a key.
            if (otaSecret?.keyStr.isNullOrEmpty()) {
                notifyCallback(mapOf("status" to "onError", "msg" to "解密固件文件失败", "code" to -1))
                return
            }
            val firmwareData = otaSecret!!.decryptFirmwareFile(filePath)
            if (firmwareData == null) {
                notifyCallback(mapOf("status" to "onError", "msg" to "解密固件文件失败", "code" to -1))
                return
            }
            // The decrypted bytes are placed on the manager's options before startOTA so the SDK
            // upgrades from memory rather than from the file path.
            manager.bluetoothOption?.firmwareFileData = firmwareData
            manager.startOTA(upgradeCallback)
        } catch (e: Exception) {
            OtaLog.e(MY_TAG,"startOTA error: ${e.message}", e)
            notifyCallback(mapOf("status" to "onError", "msg" to "开始OTA失败: ${e.message}", "code" to -1))
        }
    }

    fun reconnectOTA(macAddress: String) {
        if (bleManager == null) {
            notifyCallback(mapOf("status" to "onError", "msg" to "请先调用init方法", "code" to -1))
            return
        }
        OtaLog.i(MY_TAG,"reconnectOTA $macAddress")
        // Manual reconnects always pass true for the reconnect-way flag, unlike onNeedReconnect,
        // which passes on the SDK's value.
        bleManager?.reconnectDevice(macAddress, true)
    }

    fun cancelOTA() {
        // Does nothing when init has not been called or deInit already ran.
        bleManager?.cancelOTA()
    }

    fun deInit(callback: (String) -> Unit) {
        try {
            bleManager?.unregisterBluetoothCallback(btEventCallback)
            bleManager?.release()
            bleManager = null
            jsCallback = null
            isOtaReadyNotified = false
            // Zeroing the session makes pending ready-check results mismatch their captured
            // session, and without a callback later events are dropped.
            initSession = 0L
            activeSessionId = 0L
            callback(mapToJsonString(mapOf("code" to "1", "msg" to "deInit ok")))
        } catch (e: Exception) {
            OtaLog.e(MY_TAG,"deInit error: ${e.message}", e)
            callback(mapToJsonString(mapOf("code" to "-1", "msg" to "反初始化失败: ${e.message}")))
        }
    }
}
