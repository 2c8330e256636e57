/*
 * Queues Bluetooth reconnect requests and works through them one at a time. For the request at the
 * head, it first checks devices the system already reports as connected; otherwise it runs a
 * low-latency BLE scan until a device matches, either by its own address or, in advertisement
 * mode, by the old address parsed from its OTA advertisement. A match stops the scan, dequeues the
 * request, records the found address and posts a connect to BleManager after 500 ms, then starts
 * the next request. Each scan ends after 20 s, and a request is dropped after three scans spaced 3
 * s apart. The queue, advertisement cache and scanning flag are shared with scan callbacks and
 * guarded by the instance lock.
 */
package uts.sdk.modules.utsJieliOta

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jieli.jl_bt_ota.constant.JL_Constant
import com.jieli.jl_bt_ota.model.BleScanMessage
import com.jieli.jl_bt_ota.util.BluetoothUtil
import com.jieli.jl_bt_ota.util.ParseDataUtil
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue

/**
 * 重连助手类
 * 支持两种重连模式：广播地址匹配模式和直接连接模式
 */
class ReConnectHelper(
    private val context: Context,
    private val bleManager: BleManager
) {
    private val TAG = "ReConnect"

    private val SCAN_TIMEOUT = 20000L      // 扫描超时时间
    /**
     * Counts scans including the first, because attempts is compared against MAX_ATTEMPTS - 1:
     * with 3, a request is scanned at attempts 0, 1 and 2 and then dropped.
     */
    private val MAX_ATTEMPTS = 3           // 最大尝试次数
    private val RETRY_DELAY = 3000L        // 重试延迟

    /**
     * connectAddress is filled with the address actually connected, which can differ from address
     * in its last byte or its separators. attempts is changed in place while the object sits at
     * the head of the queue.
     */
    data class ReconnectParam(
        val address: String?,
        val isUseAdv: Boolean,
        var connectAddress: String? = null,
        var attempts: Int = 0
    )

    private val queue: Queue<ReconnectParam> = LinkedList()   // 待重连队列
    /**
     * Keyed by scanned device address and filled from every parsed advertisement, matching or not,
     * so a system-connected device can still match on its advertised old address. Only release
     * empties it.
     */
    private val advCache: HashMap<String, BleScanMessage> = HashMap()  // 广播缓存

    private val adapter: BluetoothAdapter? = BluetoothCompat.getAdapter(context)
    /**
     * Scan timeouts, retries and connect calls all run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by startScanFor and cleared by stopScan; while it is false, putParam starts processing
     * immediately.
     */
    private var scanning = false
    private var scanTimeoutRunnable: Runnable? = null

    /**
     * 放入重连参数，开始重连流程
     */
    @Synchronized
    fun putParam(param: ReconnectParam): Boolean {
        val addr = param.address
        // Null or empty addresses are rejected with false and nothing is queued.
        if (addr.isNullOrEmpty()) return false

        // Only the head entry is processed; new entries wait behind it.
        queue.offer(param)
        OtaLog.d(TAG, "入队 ${param.address} adv=${param.isUseAdv}")
        if (!scanning) processNext()
        return true
    }

    /**
     * 比较地址是否匹配（兼容无冒号变体和蓝牙芯片侧加减地址场景）
     * 函数参数：蓝牙地址1、蓝牙地址2
     * 返回值：是否地址匹配，如果一个地址为 "AA:BB:CC:DD:EE:FF"，另一个地址为 "AABBCCDDEEFF" 或 "AA:BB:CC:DD:EE:01" 也判定为相同设备
     */
    @Synchronized
    fun isMatchAddress(addr: String?, matchAddress: String?): Boolean {
        if (addr == null || matchAddress == null) return false

        val normalized1 = normalize(addr)
        val normalized2 = normalize(matchAddress)

        // 完整匹配（包括带冒号和不带冒号的情况）
        if (normalized1 == normalized2) return true

        // 加减地址匹配：从开头匹配10个字符（仅最后一个字节可以不同）
        if (normalized1.length != normalized2.length || normalized1.length < 10) return false
        // Example: "AA:BB:CC:DD:EE:FF" and "aabbccddee01" normalize to AABBCCDDEEFF and
        // AABBCCDDEE01, have equal length, and share the prefix AABBCCDDEE, so they match; any
        // last byte is accepted.
        val prefix1 = normalized1.substring(0, normalized1.length - 2)
        val prefix2 = normalized2.substring(0, normalized2.length - 2)
        return prefix1.equals(prefix2, ignoreCase = true)
    }

    /**
     * 去掉地址中的分隔符并转为大写
     */
    private fun normalize(addr: String): String {
        return addr.replace(":", "").replace("-", "").uppercase()
    }

    /**
     * 处理队列中的下一个重连任务
     */
    @Synchronized
    private fun processNext() {
        if (scanning) return
        // An empty queue ends the chain and leaves scanning false.
        val param = queue.peek() ?: run {
            OtaLog.d(TAG, "队列为空")
            return
        }
        // This check runs before every scan, including retries.
        if (trySystemConnectedDevice(param)) return
        startScanFor(param)
    }

    /**
     * 尝试从系统已连接设备列表中找到匹配的设备
     */
    private fun trySystemConnectedDevice(param: ReconnectParam): Boolean {
        // An exception or a null list counts as no connected devices, so a scan follows.
        val systemDevices = try {
            BluetoothUtil.getSystemConnectedBtDeviceList(context)
        } catch (e: Exception) {
            OtaLog.w(TAG, "获取系统已连接设备失败: ${e.message}")
            null
        } ?: return false

        for (device in systemDevices) {
            val msg = advCache[device.address]
            if (matchesReconnectTarget(device, msg, param)) {
                OtaLog.i(TAG, "系统已连接设备匹配 ${device.address}")
                stopScan()
                queue.poll()
                param.connectAddress = device.address
                scheduleConnect(device)
                // Each match shortens the queue, so this recursion ends.
                processNext()
                return true
            }
        }
        return false
    }

    /**
     * 开始扫描目标设备
     */
    @Synchronized
    private fun startScanFor(param: ReconnectParam) {
        // A missing adapter or scanner drops the request without retrying and moves on.
        val bluetoothAdapter = adapter ?: run {
            OtaLog.w(TAG, "BluetoothAdapter null")
            queue.poll()
            processNext()
            return
        }
        val scanner: BluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner ?: run {
            OtaLog.w(TAG, "BluetoothLeScanner null")
            queue.poll()
            processNext()
            return
        }

        OtaLog.i(TAG, "扫描 ${param.address} adv=${param.isUseAdv} try=${param.attempts + 1}/$MAX_ATTEMPTS")
        scanning = true
        // With a null filter list every advertisement is delivered, and matching is done in code.
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)

        // Keeps at most one pending timeout.
        scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        val timeoutRunnable = Runnable { onScanTimeout() }
        scanTimeoutRunnable = timeoutRunnable
        handler.postDelayed(timeoutRunnable, SCAN_TIMEOUT)
    }

    /**
     * 扫描超时处理
     */
    @Synchronized
    private fun onScanTimeout() {
        stopScan()
        val param = queue.peek() ?: return processNext()
        OtaLog.w(TAG, "扫描超时 ${param.address}")
        // Example: the first timeout raises attempts from 0 to 1 and retries; after the third scan
        // attempts is 2, which is not below 2, so the request is dropped.
        if (param.attempts < MAX_ATTEMPTS - 1) {
            param.attempts++
            OtaLog.i(TAG, "重试 ${param.address} in ${RETRY_DELAY}ms (${param.attempts +1}/$MAX_ATTEMPTS)")
            handler.postDelayed({ processNext() }, RETRY_DELAY)
        } else {
            OtaLog.w(TAG, "放弃回连 ${param.address}")
            queue.poll()
            processNext()
        }
    }

    /**
     * 停止扫描
     */
    @Synchronized
    private fun stopScan() {
        scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        scanTimeoutRunnable = null
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            OtaLog.w(TAG, "停止扫描: ${e.message}")
        }
        scanning = false
    }

    /**
     * 扫描回调
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { handleScanResult(it) }
        }
    }

    /**
     * 处理扫描结果
     */
    private fun handleScanResult(result: ScanResult) {
        val device = result.device ?: return
        // The head is read under the lock, but parsing and matching happen outside it.
        val param = synchronized(this) { queue.peek() } ?: return
        val adv = result.scanRecord?.let { parseOtaFromAdv(it.bytes) }
        adv?.let { synchronized(this) { advCache[device.address] = it } }
        if (matchesReconnectTarget(device, adv, param)) {
            synchronized(this) {
                // Confirms the same request is still at the head, so a result racing with a
                // timeout or an earlier match neither dequeues another request nor connects twice.
                if (queue.peek() !== param) return
                OtaLog.i(TAG, "匹配 ${device.address} target=${param.address} adv=${adv}")
                stopScan(); queue.poll()
                param.connectAddress = device.address
                scheduleConnect(device)
                processNext()
            }
        }
    }

    /**
     * 从广播数据中解析OTA信息
     */
    private fun parseOtaFromAdv(advData: ByteArray?): BleScanMessage? {
        // Records of two bytes or fewer are skipped. A parse failure yields null, leaving only the
        // device's own address to match.
        return if (advData != null && advData.size > 2) {
            try {
                ParseDataUtil.parseOTAFlagFilterWithBroad(advData, JL_Constant.OTA_IDENTIFY)
            } catch (e: Exception) {
                null
            }
        } else null
    }

    /**
     * 检查设备是否匹配重连目标
     */
    private fun matchesReconnectTarget(device: BluetoothDevice, advMsg: BleScanMessage?, param: ReconnectParam): Boolean {
        // 广播地址模式：如果启用了广播模式且有有效的广播旧地址，使用广播地址匹配
        val useBroadcastMode = param.isUseAdv && advMsg != null && advMsg.isOTA()
        // Requires isUseAdv and an OTA-flagged message; an absent or non-matching old address
        // falls back to the device address.
        if (useBroadcastMode) {
            val oldBleAddress = advMsg!!.oldBleAddress
            // 如果广播中的旧地址有效，使用广播地址进行匹配
            if (!oldBleAddress.isNullOrEmpty() && isMatchAddress(param.address, oldBleAddress)) {
                return true
            }
        }
        // 直接模式（或广播无旧地址）：用设备自身地址匹配
        // get address：蓝牙的Mac地址
        return isMatchAddress(param.address, device.getAddress())
    }

    /**
     * 调度连接到设备
     */
    private fun scheduleConnect(device: BluetoothDevice) {
        // Connects 500 ms after the scan was stopped; a thrown failure is only logged and the
        // request is not requeued.
        handler.postDelayed({
            try {
                bleManager.connectBluetoothDevice(device)
            } catch (e: Exception) {
                OtaLog.w(TAG, "连接失败: ${e.message}")
            }
        }, 500)
    }

    /**
     * 释放资源
     */
    @Synchronized
    fun release() {
        stopScan()
        queue.clear()
        advCache.clear()
        // Also cancels pending retries and delayed connects.
        handler.removeCallbacksAndMessages(null)
    }
}
