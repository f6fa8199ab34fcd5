/*
 * Serial scale connection over a native tty (/dev/ttyUSB*, /dev/ttyACM*, /dev/ttyS*) or a USB
 * CDC-ACM device. open applies the config (stty for a tty, SET_LINE_CODING for USB), then a reader
 * thread reports every received chunk as a RawSerialEvent and every frame of the chosen protocol
 * (see ScaleProtocols) as a WeightEvent. The folder scanned for ttys is the system property
 * smartscale.serial.dir, /dev by default.
 */
package com.elvano.smartscale.sdk

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Owns at most one Port at a time. Listeners are invoked on the producing thread: RX and weight
 * events on the reader thread, TX events on the sendRaw caller, and state changes on the caller of
 * open or close, or on the reader thread after a read failure.
 */
class SerialController(private val context: Context) {
    private val usbManager = context.getSystemService(UsbManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var rawListener: ((RawSerialEvent) -> Unit)? = null
    private var weightListener: ((WeightEvent) -> Unit)? = null
    private var stateListener: ((SerialState) -> Unit)? = null
    /**
     * Set by open, cleared by close or by the reader after a read failure; the reader compares
     * against it to tell whether its port is still current.
     */
    private var port: Port? = null

    @Volatile
    var state = SerialState(SerialConnectionState.DISCONNECTED)
        private set

    fun setRawListener(listener: ((RawSerialEvent) -> Unit)?) { rawListener = listener }
    fun setWeightListener(listener: ((WeightEvent) -> Unit)?) { weightListener = listener }
    fun setStateListener(listener: ((SerialState) -> Unit)?) { stateListener = listener }

    fun listEndpoints(): SdkResult<List<SerialEndpoint>> = try {
        // A missing folder makes listFiles return null, giving an empty tty list. Ttys come first,
        // sorted by name, followed by the USB devices.
        val native = File(System.getProperty(DIR_PROPERTY, "/dev")).listFiles().orEmpty()
            .filter { TTY_NAME.matches(it.name) }.sortedBy { it.name }
            .map { SerialEndpoint(it.path, it.name, SerialTransport.NATIVE, it.path) }
        SdkResult.success(native + usbDevices().map { usbEndpoint(it) })
    } catch (e: Exception) {
        SdkResult.failure("SERIAL_ENUM_FAILED", e.message ?: "无法列出串口")
    }

    @Synchronized
    fun open(config: SerialConfig): SdkResult<SerialState> {
        // Closes any previous port first, which publishes DISCONNECTED, so listeners may see
        // DISCONNECTED then CONNECTING or ERROR from one call.
        close()
        // A matching USB endpoint wins; otherwise endpointId is taken as a tty path whose file
        // name must match TTY_NAME and exist.
        val usb = usbDevices().firstOrNull { usbEndpoint(it).id == config.endpointId }
        val tty = File(config.endpointId)
        if (usb == null && !(TTY_NAME.matches(tty.name) && tty.exists())) {
            return fail("SERIAL_ENDPOINT_NOT_FOUND", "串口设备不存在：${config.endpointId}")
        }
        // 1.5 stop bits are refused on a tty because stty offers only one or two; flow control is
        // refused over USB because UsbPort never applies it. A rate such as 14400 is refused on
        // both.
        if (config.baudRate !in BAUD_RATES || config.dataBits !in 5..8 || config.stopBits !in STOP_BITS ||
            (usb == null && config.stopBits == 1.5f) || (usb != null && config.flowControl != SerialFlowControl.NONE)
        ) return fail("SERIAL_CONFIG_UNSUPPORTED", "通信参数不受支持")
        // Returns without publishing ERROR, so the caller can run requestUsbPermission and call
        // open again.
        if (usb != null && !usbManager.hasPermission(usb)) {
            return SdkResult.failure("USB_PERMISSION_REQUIRED", "需要 USB 设备权限")
        }
        // CONNECTING is published before the port is built because TtyPort waits on stty.
        publish(SerialState(SerialConnectionState.CONNECTING, message = "正在连接"))
        val opened = try {
            if (usb != null) UsbPort(usb, config) else TtyPort(tty, config)
        } catch (e: Exception) {
            return fail("SERIAL_OPEN_FAILED", e.message ?: "无法打开串口")
        }
        port = opened
        // One daemon reader per open, given the Port itself rather than the field so it can detect
        // later that it was replaced.
        Thread({ read(opened, config.protocol) }, "serial-reader").apply { isDaemon = true }.start()
        return SdkResult.success(publish(SerialState(SerialConnectionState.CONNECTED, message = "串口已打开", effectiveConfig = config)))
    }

    /**
     * The callback fires exactly once: whichever comes first of the permission broadcast or the 30
     * s timeout. Both run on the main thread, so the plain done flag is enough.
     */
    fun requestUsbPermission(endpointId: String, callback: (SdkResult<Unit>) -> Unit) {
        val device = usbDevices().firstOrNull { usbEndpoint(it).id == endpointId }
            ?: return callback(SdkResult.failure("SERIAL_ENDPOINT_NOT_FOUND", "串口设备不存在：$endpointId"))
        if (usbManager.hasPermission(device)) return callback(SdkResult.success())
        var done = false
        // lateinit because finish refers to the receiver before the object below is assigned.
        lateinit var receiver: BroadcastReceiver
        fun finish(result: SdkResult<Unit>) {
            if (done) return
            done = true
            runCatching { context.unregisterReceiver(receiver) }
            callback(result)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = finish(
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) SdkResult.success()
                else SdkResult.failure("USB_PERMISSION_DENIED", "USB 设备权限被拒绝")
            )
        }
        registerReceiver(context, receiver, ACTION_USB_PERMISSION)
        // Stays posted after an earlier answer, but finish ignores it once done is set.
        mainHandler.postDelayed({ finish(SdkResult.failure("USB_PERMISSION_TIMEOUT", "USB 设备授权超时")) }, PERMISSION_TIMEOUT_MS)
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // If requestPermission throws, the timeout still delivers USB_PERMISSION_TIMEOUT to the
        // callback.
        runCatching {
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
        }
    }

    @Synchronized
    fun close(): SdkResult<Unit> {
        // running goes false before closing, so a read error caused by the close is not reported
        // as SERIAL_READ_FAILED.
        port?.let { it.running = false; runCatching { it.close() } }
        // A second close, with no port and state already DISCONNECTED, notifies nobody; an ERROR
        // state is moved to DISCONNECTED.
        if (port != null || state.state != SerialConnectionState.DISCONNECTED) {
            port = null
            publish(SerialState(SerialConnectionState.DISCONNECTED, message = "串口已断开"))
        }
        return SdkResult.success()
    }

    /** true sends the protocol's zero command, false its tare command. */
    fun command(zero: Boolean): SdkResult<Unit> {
        val open = port ?: return notConnected()
        // Until a frame has been detected, detected is still AUTO, and the P00 commands "Z\r\n"
        // and "T\r\n" are sent.
        return sendRaw(ScaleProtocols.command(open.detected.takeIf { it != SerialProtocol.AUTO } ?: SerialProtocol.P00, zero))
    }

    fun sendRaw(bytes: ByteArray): SdkResult<Unit> {
        val open = port ?: return notConnected()
        return try {
            open.write(bytes)
            // The TX event is reported only after write returned without throwing.
            rawListener?.invoke(RawSerialEvent(System.currentTimeMillis(), SerialDirection.TX, bytes, bytes.toHex(), SystemClock.elapsedRealtimeNanos()))
            SdkResult.success()
        } catch (e: Exception) {
            SdkResult.failure("SERIAL_WRITE_FAILED", e.message ?: "串口写入失败")
        }
    }

    /**
     * Listeners are cleared after close so the final DISCONNECTED still reaches the state
     * listener.
     */
    fun release() {
        close()
        rawListener = null
        weightListener = null
        stateListener = null
    }

    private fun read(open: Port, protocol: SerialProtocol) {
        // The buffer lives across chunks so a frame split over two reads is joined; decode removes
        // the frames it consumed.
        val buffer = StringBuilder()
        val chunk = ByteArray(512)
        // With AUTO, decode changes detected once a frame is found, after which decode no longer
        // searches and the protocol stays fixed.
        open.detected = protocol
        while (open.running) {
            val n = try { open.read(chunk) } catch (e: Exception) {
                // Reports only if the port is still running and still current, under the same lock
                // as open and close, so a port already replaced or closed stays silent.
                if (open.running) synchronized(this) { if (port === open) { port = null; runCatching { open.close() }
                    fail<Unit>("SERIAL_READ_FAILED", e.message ?: "串口读取失败") } }
                return
            }
            // A tty returns 0 when nothing is waiting, and a USB read returns a negative value on
            // its 100 ms timeout; the 2 ms sleep keeps the loop from spinning.
            if (n <= 0) { SystemClock.sleep(2); continue }
            // Taken once per chunk, so every frame decoded from this chunk shares the same
            // received time.
            val received = SystemClock.elapsedRealtimeNanos()
            val bytes = chunk.copyOf(n)
            rawListener?.invoke(RawSerialEvent(System.currentTimeMillis(), SerialDirection.RX, bytes, bytes.toHex(), received))
            // ISO_8859_1 maps each byte to a single char 0..255, so binary XS frames survive and
            // can be turned back into the same bytes.
            buffer.append(String(bytes, Charsets.ISO_8859_1))
            open.detected = ScaleProtocols.decode(buffer, open.detected) { p, w ->
                weightListener?.invoke(WeightEvent(System.currentTimeMillis(), p, w.weightKg, w.unit, w.stable, w.tare,
                    w.error == null, w.error, received, SystemClock.elapsedRealtimeNanos()))
            }
        }
    }

    /**
     * Publishes ERROR with the same code and message it returns.
     */
    private fun <T> fail(code: String, message: String): SdkResult<T> {
        publish(SerialState(SerialConnectionState.ERROR, code, message))
        return SdkResult.failure(code, message)
    }

    private fun notConnected(): SdkResult<Unit> = SdkResult.failure("SERIAL_NOT_CONNECTED", "串口未连接")

    private fun publish(value: SerialState): SerialState {
        state = value
        stateListener?.invoke(value)
        return value
    }

    /**
     * Any device with a CDC data interface counts, sorted by deviceName to give a stable order.
     */
    private fun usbDevices(): List<UsbDevice> = usbManager.deviceList.values
        .filter { d -> (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_CDC_DATA } }
        .sortedBy { it.deviceName }

    /**
     * The id "usb:" plus deviceName is what open and requestUsbPermission match against.
     */
    private fun usbEndpoint(device: UsbDevice) = SerialEndpoint(
        "usb:${device.deviceName}", device.productName ?: "USB 串口", SerialTransport.USB, device.deviceName,
        device.vendorId, device.productId, 0
    )

    /**
     * running and detected are volatile because the controller thread writes running and reads
     * detected while the reader thread does the reverse.
     */
    private abstract class Port {
        @Volatile var running = true
        @Volatile var detected = SerialProtocol.AUTO
        abstract fun read(buffer: ByteArray): Int
        abstract fun write(bytes: ByteArray)
        abstract fun close()
    }

    /** A tty set up with stty, read without blocking so close ends the reader at once. */
    private class TtyPort(file: File, config: SerialConfig) : Port() {
        private val input: FileInputStream
        private val output: FileOutputStream

        /**
         * For 9600 baud, 8 data bits, no parity, one stop bit and no flow control this runs "stty
         * -F <path> 9600 cs8 -cstopb raw -echo clocal -parenb -crtscts -ixon -ixoff".
         */
        init {
            val parity = when (config.parity) {
                SerialParity.NONE -> listOf("-parenb")
                SerialParity.ODD -> listOf("parenb", "parodd", "-cmspar")
                SerialParity.EVEN -> listOf("parenb", "-parodd", "-cmspar")
                // With cmspar, parodd selects mark parity and -parodd selects space parity.
                SerialParity.MARK -> listOf("parenb", "parodd", "cmspar")
                SerialParity.SPACE -> listOf("parenb", "-parodd", "cmspar")
            }
            val flow = when (config.flowControl) {
                SerialFlowControl.NONE -> listOf("-crtscts", "-ixon", "-ixoff")
                SerialFlowControl.RTS_CTS -> listOf("crtscts", "-ixon", "-ixoff")
                SerialFlowControl.XON_XOFF -> listOf("-crtscts", "ixon", "ixoff")
            }
            val stty = ProcessBuilder(listOf("stty", "-F", file.path, config.baudRate.toString(), "cs${config.dataBits}",
                if (config.stopBits == 2f) "cstopb" else "-cstopb", "raw", "-echo", "clocal") + parity + flow)
                .redirectErrorStream(true).start()
            // Reading the merged output to end of stream before waitFor keeps stty from blocking
            // on a full pipe; the text becomes the error message.
            val message = stty.inputStream.bufferedReader().readText()
            // A stty that does not finish within 5 s or exits non-zero throws, which open reports
            // as SERIAL_OPEN_FAILED with "stty: ...".
            if (!stty.waitFor(5, TimeUnit.SECONDS) || stty.exitValue() != 0) throw IllegalStateException("stty: $message")
            input = FileInputStream(file)
            output = FileOutputStream(file)
        }

        /**
         * Never blocks: it returns 0 unless bytes are already available.
         */
        override fun read(buffer: ByteArray): Int = if (input.available() > 0) input.read(buffer) else 0
        override fun write(bytes: ByteArray) { output.write(bytes); output.flush() }
        override fun close() { input.close(); output.close() }
    }

    /** A CDC-ACM device: line coding by control transfer, data over its bulk endpoints. */
    private inner class UsbPort(device: UsbDevice, config: SerialConfig) : Port() {
        /**
         * Inner so it can use the controller's usbManager. A missing data interface or bulk
         * endpoint throws from first, which open reports as SERIAL_OPEN_FAILED.
         */
        private val connection: UsbDeviceConnection = usbManager.openDevice(device) ?: throw IllegalStateException("无法打开 USB 设备")
        private val interfaces = (0 until device.interfaceCount).map(device::getInterface)
        private val data: UsbInterface = interfaces.first { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
        private val endpoints = (0 until data.endpointCount).map(data::getEndpoint).filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        private val bulkIn: UsbEndpoint = endpoints.first { it.direction == UsbConstants.USB_DIR_IN }
        private val bulkOut: UsbEndpoint = endpoints.first { it.direction == UsbConstants.USB_DIR_OUT }

        init {
            interfaces.forEach { connection.claimInterface(it, true) }
            // The control requests go to the communication interface if there is one, else
            // interface 0.
            val control = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }?.id ?: 0
            val baud = config.baudRate
            // CDC line coding: a 4-byte little-endian rate (9600 gives 80 25 00 00), then a
            // stop-bit code (0 = 1, 1 = 1.5, 2 = 2), the parity ordinal (NONE..SPACE map to 0..4
            // as CDC numbers them), and the data bits.
            val coding = byteArrayOf(baud.toByte(), (baud shr 8).toByte(), (baud shr 16).toByte(), (baud shr 24).toByte(),
                when (config.stopBits) { 1.5f -> 1; 2f -> 2; else -> 0 }, config.parity.ordinal.toByte(), config.dataBits.toByte())
            // 0x21 is a class request to an interface, host to device; value 0x03 in the next
            // request raises DTR and RTS.
            connection.controlTransfer(USB_REQUEST_OUT, SET_LINE_CODING, 0, control, coding, coding.size, USB_TIMEOUT_MS)
            connection.controlTransfer(USB_REQUEST_OUT, SET_CONTROL_LINE_STATE, 0x03, control, null, 0, USB_TIMEOUT_MS)
        }

        /**
         * The 100 ms timeout lets the reader loop recheck running regularly.
         */
        override fun read(buffer: ByteArray): Int = connection.bulkTransfer(bulkIn, buffer, buffer.size, USB_TIMEOUT_MS)
        override fun write(bytes: ByteArray) {
            // A negative result throws, which sendRaw reports as SERIAL_WRITE_FAILED.
            if (connection.bulkTransfer(bulkOut, bytes, bytes.size, USB_TIMEOUT_MS) < 0) throw IllegalStateException("USB 写入失败")
        }
        override fun close() { interfaces.forEach { connection.releaseInterface(it) }; connection.close() }
    }

    companion object {
        const val DIR_PROPERTY = "smartscale.serial.dir"
        private const val ACTION_USB_PERMISSION = "com.elvano.smartscale.sdk.USB_PERMISSION"
        private const val PERMISSION_TIMEOUT_MS = 30_000L
        private const val USB_TIMEOUT_MS = 100
        private const val USB_REQUEST_OUT = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        /**
         * Matches the whole file name, so "ttyUSB0" and "ttyS12" match but "ttyUSB" does not.
         */
        private val TTY_NAME = Regex("tty(?:USB|ACM|S)\\d+")
        private val BAUD_RATES = setOf(1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200)
        private val STOP_BITS = setOf(1f, 1.5f, 2f)

        /** Registers a receiver of the app's own broadcasts, not exported where the platform asks. */
        internal fun registerReceiver(context: Context, receiver: BroadcastReceiver, action: String) {
            // Also used by PrinterController; before API 33 the two-argument form is used.
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(receiver, IntentFilter(action))
        }
    }
}
