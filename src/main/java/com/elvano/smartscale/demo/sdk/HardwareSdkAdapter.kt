/*
 * Wraps one SmartScaleHardwareSdk in a process-wide singleton and turns its results and callbacks
 * into the adapter's own data classes, which mostly hold plain strings. In init, the SDK callbacks
 * for raw serial frames, weights, serial state, barcodes and scanner device changes are each
 * mapped. Raw, weight and barcode events are also kept in bounded histories, and every mapped
 * event is then passed to the registered listeners. The serial, camera, printer and scanner
 * methods forward to the SDK and convert its result, putting in a default message when the SDK's
 * message is blank. release tears down the SDK, listeners and histories, and clears the singleton
 * so that get builds a fresh adapter.
 */
package com.elvano.smartscale.demo.sdk

import android.content.Context
import android.view.KeyEvent

import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

import com.elvano.smartscale.sdk.HexCommandParser
import com.elvano.smartscale.sdk.SdkResult
import com.elvano.smartscale.sdk.SerialFlowControl
import com.elvano.smartscale.sdk.SerialParity
import com.elvano.smartscale.sdk.SerialProtocol
import com.elvano.smartscale.sdk.SmartScaleHardwareSdk

import java.util.concurrent.CopyOnWriteArraySet

import kotlin.collections.ArrayDeque

/**
 * The constructor is private, so the only way to make an adapter is through get in the companion.
 */
class HardwareSdkAdapter private constructor(context: Context) {
    /**
     * Outcome of an adapter call. The conversions that carry no payload, such as toResult and the
     * USB permission callback, leave data null.
     */
    data class Result<T>(
        val ok: Boolean,
        val code: String,
        val message: String,
        val data: T? = null
    )

    /**
     * Fields are parsed in openSerial. stopBits must parse with toFloat, and parity, flowControl
     * and protocol must match the SDK enum constant names exactly, since valueOf is
     * case-sensitive.
     */
    data class SerialConfig(
        val endpointId: String,
        val baudRate: Int,
        val dataBits: Int,
        val stopBits: String,
        val parity: String,
        val flowControl: String,
        val protocol: String
    )

    data class RawEvent(
        val timestamp: Long,
        val direction: String,
        val bytes: Int,
        val hex: String,
        val receivedElapsedNanos: Long
    )

    /**
     * weightKg is the SDK weight as text, or "--" when the SDK gave none. stable and tare are
     * false when the SDK left them null.
     */
    data class WeightEvent(
        val timestamp: Long,
        val protocol: String,
        val weightKg: String,
        val unit: String,
        val stable: Boolean,
        val tare: Boolean,
        val valid: Boolean,
        val error: String,
        val receivedElapsedNanos: Long,
        val parsedElapsedNanos: Long
    )

    data class SerialStateEvent(
        val state: String,
        val errorCode: String,
        val message: String
    )

    data class SerialEndpoint(
        val id: String,
        val name: String,
        val transport: String,
        val detail: String
    )

    data class CameraInfo(val id: String, val label: String, val lensFacing: String)
    data class PrinterInfo(val id: String, val name: String)
    data class ScannerInfo(val id: Int, val name: String, val vendorId: Int, val productId: Int)
    data class BarcodeEvent(val value: String, val length: Int, val timestamp: Long)

    /**
     * Built from the application context, so the singleton does not hold on to the Context passed
     * to get.
     */
    private val sdk = SmartScaleHardwareSdk(context.applicationContext)
    /**
     * Copy-on-write sets let listeners be added or removed while an SDK callback is iterating.
     * Each dispatch walks a snapshot, and adding the same lambda instance twice has no effect, so
     * it still fires once.
     */
    private val rawListeners = CopyOnWriteArraySet<(RawEvent) -> Unit>()
    private val weightListeners = CopyOnWriteArraySet<(WeightEvent) -> Unit>()
    private val serialStateListeners = CopyOnWriteArraySet<(SerialStateEvent) -> Unit>()
    private val barcodeListeners = CopyOnWriteArraySet<(BarcodeEvent) -> Unit>()
    private val scannerDevicesChangedListeners = CopyOnWriteArraySet<(List<ScannerInfo>) -> Unit>()
    /**
     * ArrayDeque is not thread-safe, so every read, write and clear below locks on the deque
     * itself.
     */
    private val rawHistory = ArrayDeque<RawEvent>()
    private val weightHistory = ArrayDeque<WeightEvent>()
    private val barcodeHistory = ArrayDeque<BarcodeEvent>()

    init {
        // The event is stored in history before listeners run, so a listener that calls
        // rawHistory() already sees it.
        sdk.setRawDataListener { event ->
            val mapped = RawEvent(
                timestamp = event.timestamp,
                direction = event.direction.name,
                bytes = event.bytes.size,
                hex = event.hex,
                receivedElapsedNanos = event.receivedElapsedNanos
            )
            remember(rawHistory, mapped, RAW_HISTORY_LIMIT)
            rawListeners.forEach { it(mapped) }
        }
        sdk.setWeightListener { event ->
            val mapped = WeightEvent(
                timestamp = event.timestamp,
                protocol = event.protocol.name,
                weightKg = event.weightKg?.toString() ?: "--",
                unit = event.unit,
                stable = event.stable == true,
                tare = event.tare == true,
                valid = event.valid,
                error = event.error.orEmpty(),
                receivedElapsedNanos = event.receivedElapsedNanos,
                parsedElapsedNanos = event.parsedElapsedNanos
            )
            remember(weightHistory, mapped, WEIGHT_HISTORY_LIMIT)
            weightListeners.forEach { it(mapped) }
        }
        // Serial state changes are only forwarded and are not kept in any history.
        sdk.setSerialStateListener { state ->
            val mapped = SerialStateEvent(
                state = state.state.name,
                errorCode = state.errorCode.orEmpty(),
                message = state.message
            )
            serialStateListeners.forEach { it(mapped) }
        }
        sdk.setBarcodeListener { event ->
            val mapped = BarcodeEvent(event.value, event.length, event.timestamp)
            remember(barcodeHistory, mapped, BARCODE_HISTORY_LIMIT)
            barcodeListeners.forEach { it(mapped) }
        }
        // Device-change events are mapped to a new list and forwarded without being stored.
        sdk.setScannerDevicesChangedListener { event ->
            val mapped = event.devices.map {
                ScannerInfo(it.id, it.name, it.vendorId, it.productId)
            }
            scannerDevicesChangedListeners.forEach { it(mapped) }
        }
    }

    /**
     * Each add or remove returns the set's answer: false if the listener was already registered or
     * was not there. Removing needs the same lambda instance that was added.
     */
    fun addRawListener(listener: (RawEvent) -> Unit): Boolean = rawListeners.add(listener)
    fun removeRawListener(listener: (RawEvent) -> Unit): Boolean = rawListeners.remove(listener)
    fun addWeightListener(listener: (WeightEvent) -> Unit): Boolean = weightListeners.add(listener)
    fun removeWeightListener(listener: (WeightEvent) -> Unit): Boolean = weightListeners.remove(listener)
    fun addSerialStateListener(listener: (SerialStateEvent) -> Unit): Boolean = serialStateListeners.add(listener)
    fun removeSerialStateListener(listener: (SerialStateEvent) -> Unit): Boolean = serialStateListeners.remove(listener)
    fun addBarcodeListener(listener: (BarcodeEvent) -> Unit): Boolean = barcodeListeners.add(listener)
    fun removeBarcodeListener(listener: (BarcodeEvent) -> Unit): Boolean = barcodeListeners.remove(listener)
    fun addScannerDevicesChangedListener(listener: (List<ScannerInfo>) -> Unit): Boolean = scannerDevicesChangedListeners.add(listener)
    fun removeScannerDevicesChangedListener(listener: (List<ScannerInfo>) -> Unit): Boolean = scannerDevicesChangedListeners.remove(listener)
    /**
     * Returns a copy taken under the lock, so callers can iterate it while new events arrive.
     */
    fun rawHistory(): List<RawEvent> = synchronized(rawHistory) { rawHistory.toList() }
    fun weightHistory(): List<WeightEvent> = synchronized(weightHistory) { weightHistory.toList() }
    fun barcodeHistory(): List<BarcodeEvent> = synchronized(barcodeHistory) { barcodeHistory.toList() }
    /**
     * Barcode history is left alone here; resetScanner and release are what clear it.
     */
    fun clearSerialHistory() {
        synchronized(rawHistory) { rawHistory.clear() }
        synchronized(weightHistory) { weightHistory.clear() }
    }
    fun listSerialEndpoints(): Result<List<SerialEndpoint>> = sdk.listSerialEndpoints().let { result ->
        Result(
            ok = result.ok,
            code = result.code,
            message = result.message,
            data = result.data?.map {
                // detail joins the fields that are present. For example, path "/dev/ttyS1",
                // vendorId 1234, no productId and portIndex 0 give "/dev/ttyS1 / VID=1234 /
                // PORT=0". A blank path is dropped.
                SerialEndpoint(
                    id = it.id,
                    name = it.displayName,
                    transport = it.transport.name,
                    detail = listOfNotNull(
                        it.path.takeIf(String::isNotBlank),
                        it.vendorId?.let { id -> "VID=$id" },
                        it.productId?.let { id -> "PID=$id" },
                        "PORT=${it.portIndex}"
                    ).joinToString(" / ")
                )
            }
        )
    }

    fun openSerial(config: SerialConfig): Result<String> {
        // runCatching catches the parse failures from toFloat and valueOf. The return inside
        // getOrElse leaves openSerial directly with INVALID_SERIAL_CONFIG, and the exception
        // message is used when it has one.
        val sdkConfig = runCatching {
            com.elvano.smartscale.sdk.SerialConfig(
                endpointId = config.endpointId,
                baudRate = config.baudRate,
                dataBits = config.dataBits,
                stopBits = config.stopBits.toFloat(),
                parity = SerialParity.valueOf(config.parity),
                flowControl = SerialFlowControl.valueOf(config.flowControl),
                protocol = SerialProtocol.valueOf(config.protocol)
            )
        }.getOrElse { return Result(false, "INVALID_SERIAL_CONFIG", it.message ?: "串口配置无效") }
        val sdkResult = sdk.openSerial(sdkConfig)
        // Summarizes the configuration the SDK reports as applied, as "endpoint /
        // baud-dataBits-stopBits / parity / flowControl / protocol". It is null when the SDK
        // returned no data.
        val effective = sdkResult.data?.effectiveConfig?.let {
            "${it.endpointId} / ${it.baudRate}-${it.dataBits}-${it.stopBits} / ${it.parity} / ${it.flowControl} / ${it.protocol}"
        }
        // ok and code come straight from the SDK. Only a blank message is replaced, with a default
        // that depends on ok.
        return Result(
            ok = sdkResult.ok,
            code = sdkResult.code,
            message = sdkResult.message.ifBlank { if (sdkResult.ok) "串口已打开" else "打开失败" },
            data = effective
        )
    }

    /**
     * The SDK answers asynchronously, and only ok, code and message are passed on to the callback.
     */
    fun requestUsbSerialPermission(endpointId: String, callback: (Result<Unit>) -> Unit) {
        sdk.requestUsbSerialPermission(endpointId) { result ->
            callback(Result(result.ok, result.code, result.message))
        }
    }

    fun closeSerial(): Result<Unit> = sdk.closeSerial().toResult("串口已断开")
    fun tare(): Result<Unit> = sdk.tare().toResult("去皮命令已发送")
    fun zero(): Result<Unit> = sdk.zero().toResult("置零命令已发送")

    fun sendHexCommand(input: String): Result<Unit> {
        // A parse failure is returned with the parser's own code and message, and nothing is sent.
        val parsed = HexCommandParser.parse(input)
        if (!parsed.ok) return Result(false, parsed.code, parsed.message)
        // Relies on the parser setting data whenever ok is true.
        return sdk.sendRaw(parsed.data!!).toResult("HEX 指令已发送")
    }

    /**
     * Always reports ok and gives the SDK state only as its toString text; currentSerialState
     * gives the same state as structured fields.
     */
    fun serialState(): Result<String> = Result(true, "OK", "", sdk.getSerialState().toString())
    fun currentSerialState(): SerialStateEvent {
        val state = sdk.getSerialState()
        return SerialStateEvent(state.state.name, state.errorCode.orEmpty(), state.message)
    }

    fun listCameras(): Result<List<CameraInfo>> = sdk.listCameras().let { result ->
        Result(
            ok = result.ok,
            code = result.code,
            message = result.message,
            data = result.data?.map { CameraInfo(it.id, it.label, it.lensFacing) }
        )
    }

    fun startPreview(
        cameraId: String,
        target: PreviewView,
        owner: LifecycleOwner,
        callback: (Result<String>) -> Unit
    ) {
        // The result data is reduced to its name, which also stands in for the message when the
        // SDK message is blank.
        sdk.startPreview(cameraId, target, owner) { result ->
            callback(Result(result.ok, result.code, result.message.ifBlank { result.data?.name.orEmpty() }, result.data?.name))
        }
    }

    fun stopPreview(): Result<Unit> = sdk.stopPreview().toResult("预览已停止")
    fun cameraState(): Result<String> = Result(true, "OK", "", sdk.getCameraState().name)
    fun listPrinters(): Result<List<PrinterInfo>> = sdk.listPrinters().let { result ->
        Result(result.ok, result.code, result.message, result.data?.map { PrinterInfo(it.id, it.displayName) })
    }
    fun connectPrinter(id: String, callback: (Result<String>) -> Unit) {
        // Same mapping as startPreview: the name of the result data doubles as the fallback
        // message.
        sdk.connectPrinter(id) { result ->
            callback(Result(result.ok, result.code, result.message.ifBlank { result.data?.name.orEmpty() }, result.data?.name))
        }
    }
    fun disconnectPrinter(): Result<Unit> = sdk.disconnectPrinter().toResult("打印机已断开")
    fun printTestPage(): Result<Unit> = sdk.printTestPage().toResult("测试页指令已发送，请查看打印结果")
    fun printerState(): Result<String> = Result(true, "OK", "", sdk.getPrinterState().name)
    fun listScannerDevices(): Result<List<ScannerInfo>> = sdk.listScannerDevices().let { result ->
        Result(result.ok, result.code, result.message, result.data?.map { ScannerInfo(it.id, it.name, it.vendorId, it.productId) })
    }
    /**
     * Returns the SDK's answer, which callers can use to tell whether it took the key event.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean = sdk.handleKeyEvent(event)
    fun resetScanner(): Result<Unit> {
        // Local barcode history is cleared before the SDK call, so it stays empty even if the SDK
        // reset fails.
        synchronized(barcodeHistory) { barcodeHistory.clear() }
        return sdk.resetScanner().toResult("扫码结果已清空")
    }

    fun release() {
        // The SDK is released before listeners and histories are cleared. The adapter should not
        // be used afterwards; get makes a new one instead.
        sdk.release()
        rawListeners.clear()
        weightListeners.clear()
        serialStateListeners.clear()
        barcodeListeners.clear()
        scannerDevicesChangedListeners.clear()
        synchronized(rawHistory) { rawHistory.clear() }
        synchronized(weightHistory) { weightHistory.clear() }
        synchronized(barcodeHistory) { barcodeHistory.clear() }
        // Clears the singleton only if it is still this adapter, so releasing an older adapter
        // cannot drop a newer one.
        synchronized(Companion) { if (instance === this) instance = null }
    }

    /**
     * Appends and then trims from the front, keeping the newest limit entries. With limit 500, the
     * 501st event evicts the oldest one.
     */
    private fun <T> remember(queue: ArrayDeque<T>, value: T, limit: Int) {
        synchronized(queue) {
            queue.addLast(value)
            while (queue.size > limit) queue.removeFirst()
        }
    }

    /**
     * Drops any SDK data, keeping ok and code and using defaultMessage when the SDK message is
     * blank.
     */
    private fun <T> SdkResult<T>.toResult(defaultMessage: String): Result<Unit> =
        Result(ok = ok, code = code, message = message.ifBlank { defaultMessage })

    companion object {
        private const val RAW_HISTORY_LIMIT = 500
        private const val WEIGHT_HISTORY_LIMIT = 500
        private const val BARCODE_HISTORY_LIMIT = 200

        // Volatile so that the unlocked first read in get sees an adapter set by another thread.
        @Volatile
        private var instance: HardwareSdkAdapter? = null

        fun get(context: Context): HardwareSdkAdapter {
            // Double-checked locking: after the first call, only the lock-free read runs. The
            // context is used only when an adapter is actually built, and later calls ignore it.
            return instance ?: synchronized(this) {
                instance ?: HardwareSdkAdapter(context).also { instance = it }
            }
        }
    }
}
