/*
 * USB printers (devices with a printer-class interface): connect asks for permission when needed,
 * claims the interface and its bulk OUT endpoint; printTestPage sends an ESC/POS text page.
 */
package com.elvano.smartscale.sdk

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds at most one open printer; connection, printerInterface and bulkOut are set together by
 * open and cleared together by disconnect, so printTestPage can only find all of them set or all
 * of them null.
 */
class PrinterController(private val context: Context) {
    private val usbManager = context.getSystemService(UsbManager::class.java)
    private var connection: UsbDeviceConnection? = null
    private var printerInterface: UsbInterface? = null
    private var bulkOut: UsbEndpoint? = null

    /**
     * Volatile because connect, open, disconnect and the permission receiver write it, possibly on
     * different threads from its readers.
     */
    @Volatile
    var state = PrinterState.DISCONNECTED
        private set

    /**
     * When productName is null the label falls back to the decimal ids, for example "USB 打印机
     * 1234:5678"; the id is the USB deviceName.
     */
    fun list(): SdkResult<List<PrinterDeviceInfo>> = SdkResult.success(
        printers().map { PrinterDeviceInfo(it.deviceName, it.productName ?: "USB 打印机 ${it.vendorId}:${it.productId}") }
    )

    /**
     * The callback runs exactly where the result is known: at once for an unknown id or a
     * permission already held, otherwise later from the permission broadcast.
     */
    fun connect(deviceId: String, callback: (SdkResult<PrinterState>) -> Unit) {
        val device = printers().firstOrNull { it.deviceName == deviceId }
            ?: return callback(SdkResult.failure("PRINTER_NOT_FOUND", "未找到打印机：$deviceId"))
        // An unknown deviceId returns before this line, so the current connection survives a
        // failed lookup.
        disconnect()
        state = PrinterState.CONNECTING
        if (usbManager.hasPermission(device)) return callback(open(device))
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Unregistering first makes the receiver handle a single answer; runCatching
                // ignores the error if it was already removed.
                runCatching { context.unregisterReceiver(this) }
                callback(if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open(device)
                    else { state = PrinterState.ERROR; SdkResult.failure("PRINTER_PERMISSION_DENIED", "USB 打印机权限被拒绝") })
            }
        }
        // Uses SerialController's helper so the receiver is registered not exported on API 33 and
        // later.
        SerialController.registerReceiver(context, receiver, ACTION_PERMISSION)
        // setPackage keeps the broadcast inside this app, and FLAG_MUTABLE lets the system add
        // EXTRA_PERMISSION_GRANTED to it.
        val intent = Intent(ACTION_PERMISSION).setPackage(context.packageName)
        runCatching { usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_MUTABLE)) }
    }

    @Synchronized
    fun disconnect(): SdkResult<Unit> {
        // Releases the claimed interface before closing the connection; the fields are nulled even
        // when there was nothing to close, and the result is always success.
        connection?.let { c -> printerInterface?.let(c::releaseInterface); c.close() }
        connection = null
        printerInterface = null
        bulkOut = null
        state = PrinterState.DISCONNECTED
        return SdkResult.success()
    }

    /**
     * Synchronized with open and disconnect so a page is never sent over a connection that is
     * being closed.
     */
    @Synchronized
    fun printTestPage(): SdkResult<Unit> {
        val c = connection
        val out = bulkOut
        if (c == null || out == null || state != PrinterState.CONNECTED) return SdkResult.failure("PRINTER_NOT_CONNECTED", "打印机未连接")
        // Locale.US keeps the digits ASCII, so the US_ASCII encoding below cannot lose characters.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // The text is framed by ESC @ and GS V 1, the ESC/POS initialize and cut commands.
        val page = byteArrayOf(0x1B, 0x40) + "SmartScale TEST PAGE\n$time\n0123456789 ABCDEFGHIJ\n\n\n".toByteArray(Charsets.US_ASCII) +
            byteArrayOf(0x1D, 0x56, 0x01)
        var sent = 0
        while (sent < page.size) {
            // Sends from offset sent on each pass; if 40 of 60 bytes go out, the next call sends
            // offset 40, length 20. A result of 0 or less, including a 2000 ms timeout, stops with
            // PRINT_FAILED rather than looping.
            val n = c.bulkTransfer(out, page, sent, page.size - sent, TIMEOUT_MS)
            if (n <= 0) return SdkResult.failure("PRINT_FAILED", "测试页发送失败")
            sent += n
        }
        return SdkResult.success()
    }

    fun release() { disconnect() }

    @Synchronized
    private fun open(device: UsbDevice): SdkResult<PrinterState> {
        // first never throws here because printers() only lists devices that have a printer-class
        // interface.
        val iface = (0 until device.interfaceCount).map(device::getInterface).first { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        val out = (0 until iface.endpointCount).map(iface::getEndpoint)
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
        val c = usbManager.openDevice(device)
        // claimInterface with force true detaches a kernel driver if one holds the interface; on
        // any failure the opened connection is closed and state becomes ERROR.
        if (out == null || c == null || !c.claimInterface(iface, true)) {
            c?.close()
            state = PrinterState.ERROR
            return SdkResult.failure("PRINTER_CONNECT_FAILED", "无法打开 USB 打印机")
        }
        connection = c
        printerInterface = iface
        bulkOut = out
        state = PrinterState.CONNECTED
        return SdkResult.success(state)
    }

    /**
     * Sorted by deviceName so list order is stable; the same deviceName is the id that connect
     * looks up.
     */
    private fun printers(): List<UsbDevice> = usbManager.deviceList.values
        .filter { d -> (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER } }
        .sortedBy { it.deviceName }

    companion object {
        private const val ACTION_PERMISSION = "com.elvano.smartscale.sdk.PRINTER_PERMISSION"
        private const val TIMEOUT_MS = 2000
    }
}
