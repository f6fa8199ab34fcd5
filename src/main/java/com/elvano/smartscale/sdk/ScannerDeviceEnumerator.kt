/*
 * Lists the external keyboard-type input devices (barcode scanners that type their codes) and
 * tells a listener when one is added, removed or changed.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.InputDevice

class ScannerDeviceEnumerator(context: Context) {
    private val inputManager = context.getSystemService(InputManager::class.java)
    /**
     * At most one listener is registered with InputManager at a time; setListener swaps it.
     */
    private var deviceListener: InputManager.InputDeviceListener? = null

    fun list(): SdkResult<List<ScannerDeviceInfo>> = SdkResult.success(
        inputManager.inputDeviceIds.toList().mapNotNull { InputDevice.getDevice(it) }.filter(::isScanner)
            .map { ScannerDeviceInfo(it.id, it.name, it.vendorId, it.productId) }
    )

    fun accepts(device: InputDevice?): Boolean = device != null && isScanner(device)

    /**
     * Passing null only unregisters. Callbacks run on the main looper, and every add, remove or
     * change event delivers the whole current scanner list rather than the one device.
     */
    fun setListener(listener: ((ScannerDevicesChangedEvent) -> Unit)?) {
        deviceListener?.let(inputManager::unregisterInputDeviceListener)
        deviceListener = listener?.let {
            object : InputManager.InputDeviceListener {
                override fun onInputDeviceAdded(deviceId: Int) = changed()
                override fun onInputDeviceRemoved(deviceId: Int) = changed()
                override fun onInputDeviceChanged(deviceId: Int) = changed()
                private fun changed() = it(ScannerDevicesChangedEvent(list().data.orEmpty()))
            }.also { l -> inputManager.registerInputDeviceListener(l, Handler(Looper.getMainLooper())) }
        }
    }

    /**
     * Unregisters the InputManager listener through setListener(null).
     */
    fun release() = setListener(null)

    /**
     * Built-in keyboards fail isExternal and virtual devices fail the first test, so only physical
     * external keyboard sources count.
     */
    private fun isScanner(device: InputDevice) =
        !device.isVirtual && device.isExternal && device.supportsSource(InputDevice.SOURCE_KEYBOARD)
}
