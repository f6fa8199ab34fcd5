/*
 * Checks barcode scanning and SDK shutdown under Robolectric. The first test registers an external
 * and a built-in keyboard in the shadow InputManager and opens the scanner tab. It types a barcode
 * from each and checks that only the external one is listed and read. It then removes that device,
 * recreates the page and clears the history. The second test releases the adapter and checks that
 * actions fail with SDK_RELEASED while the state getters still answer.
 */
package com.elvano.smartscale.demo

import android.hardware.input.InputManager
import android.hardware.input.InputManagerGlobal
import org.robolectric.util.ReflectionHelpers
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.widget.ListView
import android.widget.Spinner
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    /**
     * Both devices share one vendor and product id and differ only in their id and whether they
     * are external.
     */
    private fun keyboard(id: Int, external: Boolean) = InputDevice.Builder().setId(id).setName("Scanner $id")
        .setVendorId(0x05e0).setProductId(0x1200).setExternal(external).setSources(InputDevice.SOURCE_KEYBOARD)
        .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD))
        .build()

    /** Robolectric's KeyEvent answers getDevice from its shadow, so the event is tied to the device there. */
    private fun key(device: Int, code: Int, action: Int = KeyEvent.ACTION_DOWN) = KeyEvent(0, 0, action, code, 0, 0, device, 0)
        .also { Shadow.extract<ShadowInputEvent>(it).setDevice(InputDevice.getDevice(device)) }

    /** The stand-in input manager sends no device-removed callback: send it as the platform does. */
    private fun removed(id: Int) {
        // Reaches InputManagerGlobal's private listener list by reflection and calls
        // onInputDeviceRemoved on each wrapped listener directly.
        val listeners: ArrayList<*> = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners")
        listeners.forEach { ReflectionHelpers.getField<InputManager.InputDeviceListener>(it, "mListener").onInputDeviceRemoved(id) }
    }

    @Test
    fun keysFromAnExternalScannerBecomeBarcodesDeviceListFollowsChangesAndClearEmpties() {
        val inputManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java))
        inputManager.addInputDevice(keyboard(7, external = true))
        inputManager.addInputDevice(keyboard(8, external = false))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        idleUntil { true }
        val devices = root.findViewById<Spinner>(R.id.scanner_device_spinner)
        // Only device 7 is listed, named with its vendor and product ids as four upper-case hex
        // digits. The built-in device 8 is left out, so the count is 1.
        assertEquals("Scanner 7  厂商编号=05E0  产品编号=1200", devices.selectedItem)
        assertEquals(1, devices.count)
        assertEquals("已检测到 1 个扫码设备，等待扫码", root.text(R.id.scanner_status))

        listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2).forEach {
            // Each key-down from the external scanner is consumed, so dispatchKeyEvent returns
            // true. The matching key-up is sent, but its result is not checked.
            assertTrue(activity.dispatchKeyEvent(key(7, it)))
            activity.dispatchKeyEvent(key(7, it, KeyEvent.ACTION_UP))
        }
        // Keys from the built-in keyboard are not taken by handleKeyEvent.
        assertFalse(HardwareSdkAdapter.get(activity).handleKeyEvent(key(8, KeyEvent.KEYCODE_3)))
        // Enter ends the barcode. The three keys, typed without shift, give lower-case a12, listed
        // with its length 3 in brackets.
        assertTrue(activity.dispatchKeyEvent(key(7, KeyEvent.KEYCODE_ENTER)))
        idleUntil { true }
        assertEquals("a12", root.text(R.id.latest_value))
        assertTrue(root.text(R.id.latest_meta).startsWith("长度：3  时间："))
        val list = root.findViewById<ListView>(R.id.scanner_list)
        assertEquals(1, list.adapter.count)
        assertTrue((list.adapter.getItem(0) as String).endsWith("[3]  a12"))

        inputManager.removeInputDevice(7)
        // The shadow only drops the device, so the removal callback is sent by hand before the
        // list is checked again.
        removed(7)
        idleUntil { true }
        assertEquals("未发现外接扫码设备", devices.selectedItem)
        assertEquals("未检测到外接扫码设备", root.text(R.id.scanner_status))

        val fragments = activity.supportFragmentManager
        val page = fragments.findFragmentByTag("page-3")!!
        // Detaching and reattaching the page rebuilds its views, and the scanned entry must still
        // be listed afterwards.
        fragments.beginTransaction().detach(page).commitNow()
        fragments.beginTransaction().attach(page).commitNow()
        assertEquals(1, root.findViewById<ListView>(R.id.scanner_list).adapter.count)
        // Clear empties the history and resets the latest value to --.
        root.click(R.id.scanner_clear)
        assertEquals(0, root.findViewById<ListView>(R.id.scanner_list).adapter.count)
        assertEquals("--", root.text(R.id.latest_value))
        activity.finish()
        controller.destroy()
    }

    @Test
    fun afterReleaseEveryCallFailsWithSdkReleasedButStateGettersAnswer() {
        val adapter = HardwareSdkAdapter.get(RuntimeEnvironment.getApplication())
        adapter.release()
        // A second release must not throw.
        adapter.release()
        val codes = listOf(adapter.listSerialEndpoints().code, adapter.closeSerial().code, adapter.tare().code,
            adapter.zero().code, adapter.sendHexCommand("41").code, adapter.listCameras().code, adapter.stopPreview().code,
            adapter.listPrinters().code, adapter.disconnectPrinter().code, adapter.printTestPage().code,
            adapter.listScannerDevices().code, adapter.resetScanner().code)
        assertTrue(codes.toString(), codes.all { it == "SDK_RELEASED" })
        var printer = ""
        // connectPrinter answers through its callback, and the code is already set when the call
        // returns.
        adapter.connectPrinter("x") { printer = it.code }
        assertEquals("SDK_RELEASED", printer)
        // The state getters still answer after release, reporting the disconnected or idle states.
        assertEquals("DISCONNECTED", adapter.currentSerialState().state)
        assertEquals("IDLE", adapter.cameraState().data)
        assertEquals("DISCONNECTED", adapter.printerState().data)
    }
}
