/*
 * Provides one entry point over the serial scale, camera, printer, barcode scanner and scanner
 * device list, each built on the application context. Every operation first checks the released
 * flag. Calls that return a result give an SDK_RELEASED failure, and callback-style calls pass
 * that failure to the callback. Key events go through the device filter before reaching the
 * barcode scanner. release shuts every component down once.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.view.KeyEvent
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

class SmartScaleHardwareSdk(context: Context) {
    /**
     * The controllers get the application context, not the one passed in, so they hold no
     * reference to that caller's context.
     */
    private val appContext = context.applicationContext
    private val serial = SerialController(appContext)
    private val camera = CameraController(appContext)
    private val printer = PrinterController(appContext)
    private val scanner = BarcodeScanner()
    private val scannerDevices = ScannerDeviceEnumerator(appContext)
    /**
     * Set only by release and never cleared. After it, every call fails except version and the
     * state getters.
     */
    private val released = AtomicBoolean(false)

    val version: String get() = VERSION

    fun listSerialEndpoints(): SdkResult<List<SerialEndpoint>> =
        available { serial.listEndpoints() }

    fun openSerial(config: SerialConfig): SdkResult<SerialState> =
        available { serial.open(config) }

    fun requestUsbSerialPermission(endpointId: String, callback: (SdkResult<Unit>) -> Unit) {
        // On a released SDK the callback runs synchronously on the calling thread.
        if (released.get()) callback(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        else serial.requestUsbPermission(endpointId, callback)
    }

    fun closeSerial(): SdkResult<Unit> =
        available { serial.close() }

    fun setRawDataListener(listener: ((RawSerialEvent) -> Unit)?): SdkResult<Unit> =
        if (released.get()) SdkResult.failure("SDK_RELEASED", "SDK has been released")
        else { serial.setRawListener(listener); SdkResult.success() }

    fun setWeightListener(listener: ((WeightEvent) -> Unit)?): SdkResult<Unit> =
        if (released.get()) SdkResult.failure("SDK_RELEASED", "SDK has been released")
        else { serial.setWeightListener(listener); SdkResult.success() }

    fun setSerialStateListener(listener: ((SerialState) -> Unit)?): SdkResult<Unit> =
        if (released.get()) SdkResult.failure("SDK_RELEASED", "SDK has been released")
        else { serial.setStateListener(listener); SdkResult.success() }

    /**
     * zero and tare share serial.command: true selects zero, false tare.
     */
    fun zero(): SdkResult<Unit> = available { serial.command(true) }

    fun tare(): SdkResult<Unit> = available { serial.command(false) }

    fun sendRaw(bytes: ByteArray): SdkResult<Unit> = available { serial.sendRaw(bytes) }

    /**
     * The state getters skip the released check and still answer after release.
     */
    fun getSerialState(): SerialState = serial.state

    fun listCameras(): SdkResult<List<CameraDeviceInfo>> =
        available { camera.list() }

    fun startPreview(
        cameraId: String,
        previewTarget: PreviewView,
        lifecycleOwner: LifecycleOwner,
        callback: (SdkResult<CameraState>) -> Unit
    ) {
        if (released.get()) callback(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        else camera.start(cameraId, previewTarget, lifecycleOwner, callback)
    }

    fun stopPreview(): SdkResult<CameraState> =
        available { camera.stop() }

    fun getCameraState(): CameraState = camera.state

    fun listPrinters(): SdkResult<List<PrinterDeviceInfo>> =
        available { printer.list() }

    fun connectPrinter(deviceId: String, callback: (SdkResult<PrinterState>) -> Unit) {
        if (released.get()) callback(SdkResult.failure("SDK_RELEASED", "SDK has been released"))
        else printer.connect(deviceId, callback)
    }

    fun disconnectPrinter(): SdkResult<Unit> = available { printer.disconnect() }

    fun printTestPage(): SdkResult<Unit> = available { printer.printTestPage() }

    fun getPrinterState(): PrinterState = printer.state

    /**
     * Short-circuits: after release, or for a device the enumerator does not accept, returns false
     * without touching the buffer, leaving the event unconsumed.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean =
        !released.get() && scannerDevices.accepts(event.device) && scanner.handleKeyEvent(event)

    fun listScannerDevices(): SdkResult<List<ScannerDeviceInfo>> =
        available { scannerDevices.list() }

    fun setBarcodeListener(listener: ((BarcodeEvent) -> Unit)?): SdkResult<Unit> =
        if (released.get()) SdkResult.failure("SDK_RELEASED","SDK has been released") else { scanner.setListener(listener); SdkResult.success() }

    fun setScannerDevicesChangedListener(
        listener: ((ScannerDevicesChangedEvent) -> Unit)?
    ): SdkResult<Unit> =
        if (released.get()) SdkResult.failure("SDK_RELEASED","SDK has been released")
        else { scannerDevices.setListener(listener); SdkResult.success() }

    /**
     * Clears any partly scanned characters so the next Enter does not report them.
     */
    fun resetScanner(): SdkResult<Unit> =
        if (released.get()) SdkResult.failure("SDK_RELEASED","SDK has been released") else { scanner.reset(); SdkResult.success() }

    fun release() {
        // compareAndSet lets exactly one caller proceed. Repeated or concurrent calls return at
        // once.
        if (!released.compareAndSet(false, true)) return
        // Components shut down in this order. The scanner loses both its buffer and its listener
        // because BarcodeScanner has no release of its own.
        serial.release(); camera.release(); printer.release(); scanner.reset(); scanner.setListener(null); scannerDevices.release()
    }

    /**
     * Runs block only while the SDK is not released, and otherwise returns the SDK_RELEASED
     * failure without calling it.
     */
    private inline fun <T> available(block: () -> SdkResult<T>): SdkResult<T> =
        if (released.get()) SdkResult.failure("SDK_RELEASED", "SDK has been released") else block()

    companion object { const val VERSION = "1.0.0" }
}
