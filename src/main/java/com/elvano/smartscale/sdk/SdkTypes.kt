/*
 * Results and data types of the SDK: every call answers an SdkResult carrying ok, an error code,
 * a message and, on success, its data.
 */
package com.elvano.smartscale.sdk

/**
 * Success always carries code "OK" and an empty message; failure always leaves data null, so
 * callers check ok before data.
 */
data class SdkResult<T>(val ok: Boolean, val code: String, val message: String, val data: T? = null) {
    companion object {
        /**
         * Carries Unit as data, so ok is the only thing a caller needs to read.
         */
        fun success(): SdkResult<Unit> = SdkResult(true, "OK", "", Unit)
        fun <T> success(data: T): SdkResult<T> = SdkResult(true, "OK", "", data)
        fun <T> failure(code: String, message: String): SdkResult<T> = SdkResult(false, code, message)
    }
}

enum class SerialTransport { NATIVE, USB }

/**
 * For a tty, id and path are the file path such as "/dev/ttyUSB0"; for USB, id is "usb:" plus the
 * deviceName and path is the deviceName, with vendorId and productId filled in.
 */
data class SerialEndpoint(
    val id: String,
    val displayName: String,
    val transport: SerialTransport,
    val path: String,
    val vendorId: Int? = null,
    val productId: Int? = null,
    val portIndex: Int = 0
)

enum class SerialParity { NONE, ODD, EVEN, MARK, SPACE }

enum class SerialFlowControl { NONE, RTS_CTS, XON_XOFF }

/**
 * AUTO lets the serial reader pick the protocol from the first frame that arrives.
 */
enum class SerialProtocol { AUTO, P00, P01, P02, P03, XS }

/**
 * stopBits is a Float so 1.5 can be asked for; SerialController.open accepts 1.5 only over USB and
 * flow control other than NONE only over a tty.
 */
data class SerialConfig(
    val endpointId: String,
    val baudRate: Int,
    val dataBits: Int,
    val stopBits: Float,
    val parity: SerialParity,
    val flowControl: SerialFlowControl,
    val protocol: SerialProtocol
)

enum class SerialConnectionState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

/**
 * effectiveConfig is set only in the CONNECTED state that open publishes.
 */
data class SerialState(
    val state: SerialConnectionState,
    val errorCode: String? = null,
    val message: String = "",
    val effectiveConfig: SerialConfig? = null
)

enum class SerialDirection { RX, TX }

/**
 * timestamp is wall-clock milliseconds while receivedElapsedNanos is the monotonic
 * elapsedRealtimeNanos clock; hex is bytes.toHex().
 */
class RawSerialEvent(
    val timestamp: Long,
    val direction: SerialDirection,
    val bytes: ByteArray,
    val hex: String,
    val receivedElapsedNanos: Long
)

/**
 * valid is true exactly when error is null; weightKg is null on a failed parse, and stable and
 * tare are null for protocols without those flags. parsedElapsedNanos minus receivedElapsedNanos
 * gives the decode delay for the chunk.
 */
data class WeightEvent(
    val timestamp: Long,
    val protocol: SerialProtocol,
    val weightKg: Double?,
    val unit: String,
    val stable: Boolean?,
    val tare: Boolean?,
    val valid: Boolean,
    val error: String?,
    val receivedElapsedNanos: Long,
    val parsedElapsedNanos: Long
)

data class BarcodeEvent(val value: String, val length: Int, val timestamp: Long)

data class ScannerDeviceInfo(val id: Int, val name: String, val vendorId: Int, val productId: Int)

data class ScannerDevicesChangedEvent(val devices: List<ScannerDeviceInfo>)

data class CameraDeviceInfo(val id: String, val label: String, val lensFacing: String, val capabilities: List<String>)

enum class CameraState { IDLE, OPENING, PREVIEWING, STOPPED, ERROR }

data class PrinterDeviceInfo(val id: String, val displayName: String)

enum class PrinterState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

/** Turns hex text such as "5A 0D 0A" (spaces allowed) into the bytes to send. */
object HexCommandParser {
    fun parse(input: String): SdkResult<ByteArray> {
        // Whitespace is dropped anywhere, so "5A0D 0A" gives the same bytes as "5A 0D 0A".
        val digits = input.filterNot(Char::isWhitespace)
        if (digits.isEmpty()) return SdkResult.failure("HEX_EMPTY", "HEX 指令为空")
        // Rejects odd counts and any non-hex character; for example "5A 0" leaves three digits and
        // fails. Upper and lower case are both accepted.
        if (digits.length % 2 != 0 || digits.any { Character.digit(it, 16) < 0 }) {
            return SdkResult.failure("HEX_INVALID", "HEX 指令格式无效：$input")
        }
        // Each pair parses to 0..255 and toByte wraps it, so "FF" becomes the byte -1.
        return SdkResult.success(ByteArray(digits.length / 2) { digits.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
    }
}

/**
 * Lower-case pairs joined by spaces; %02x prints a negative byte as its unsigned value, so [0x5A,
 * -1] gives "5a ff".
 */
internal fun ByteArray.toHex(): String = joinToString(" ") { "%02x".format(it) }
