/*
 * Stand-in USB devices for Robolectric's ShadowUsbManager: a CDC-ACM serial adapter and a printer
 * with a bulk OUT endpoint. ShadowUsbDeviceConnection records what the app writes to a device.
 */
package com.elvano.smartscale.stubs

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDeviceConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

object UsbStandIns {
    fun cdcSerial(context: Context, name: String = "/dev/bus/usb/001/002", granted: Boolean = false): UsbDevice =
        attach(context, device(name, 0x2341, 0x0043, "USB Serial",
            usbInterface(0, UsbConstants.USB_CLASS_COMM),
            usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, bulk(0x81, UsbConstants.USB_DIR_IN), bulk(0x02, UsbConstants.USB_DIR_OUT))), granted)

    fun printer(context: Context, name: String = "/dev/bus/usb/001/003", granted: Boolean = true): UsbDevice =
        attach(context, device(name, 0x0416, 0x5011, "Receipt Printer",
            usbInterface(0, UsbConstants.USB_CLASS_PRINTER, bulk(0x01, UsbConstants.USB_DIR_OUT))), granted)

    private fun attach(context: Context, device: UsbDevice, granted: Boolean) = device.also {
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(it, granted)
    }

    private fun bulk(address: Int, direction: Int) = UsbEndpoint(address or direction, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)

    private fun usbInterface(id: Int, usbClass: Int, vararg endpoints: UsbEndpoint) =
        UsbInterface(id, 0, null, usbClass, 0, 0).apply { setEndpoints(arrayOf(*endpoints)) }

    private fun device(name: String, vendorId: Int, productId: Int, product: String, vararg interfaces: UsbInterface): UsbDevice {
        val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(*interfaces)) }
        return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", product, "1.0", arrayOf(configuration),
            "0001", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        })
    }
}

/** Robolectric's UsbManager stand-in, keeping each opened connection so a run can read what the app sent to it. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened[device.deviceName] = it }

    companion object {
        /**
         * Unlike UsbManager, which keeps no such record, every connection opened here stays in
         * this map for the whole run, keyed by device name. Reopening a device replaces its entry,
         * so received reads only the newest connection.
         */
        val opened = mutableMapOf<String, UsbDeviceConnection>()

        /** The bytes written so far to the device's last opened connection. */
        fun received(device: UsbDevice): ByteArray = shadowOf(opened.getValue(device.deviceName)).outgoingDataStream.let {
            ByteArray(it.available()).also { bytes -> it.read(bytes) }
        }
    }
}
