/*
 * Exercises the scale tab of MainActivity against a Python scale simulator on a pseudo-terminal.
 * Results are read only from the views and from what the simulator reports receiving. Each test
 * gets a fresh simulator from the field initialiser and builds the activity with start. Most tests
 * then link up through connect, and tearDown closes both again.
 */
package com.elvano.smartscale.demo

import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.robolectric.RuntimeEnvironment
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter
import com.elvano.smartscale.demo.ui.ScaleFragment
import com.google.android.material.tabs.TabLayout
import org.robolectric.util.ReflectionHelpers
import com.elvano.smartscale.stubs.ScaleSimulator
import com.elvano.smartscale.stubs.UsbStandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScaleTest {
    /**
     * A new one is created for every test before start runs, so the directory property is already
     * set when the activity is built.
     */
    private val simulator = ScaleSimulator("P00")
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var root: View

    private fun start(): View {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        root = controller.get().window.decorView
        return root
    }

    /**
     * Refresh has to come first so the endpoint spinner has an entry. The assertion message is
     * read before polling starts, so a failure shows the status right after the click.
     */
    private fun connect() {
        root.click(R.id.refresh_button)
        root.click(R.id.connect_button)
        assertTrue(root.text(R.id.connection_status), idleUntil { root.text(R.id.connection_status) == "连接状态：连接成功" })
    }

    @After
    fun tearDown() {
        controller.get().finish()
        controller.destroy()
        simulator.close()
    }

    @Test
    fun refreshListsNativeEndpointsAndTypedPathsAreCheckedAgainstThePattern() {
        start()
        root.click(R.id.refresh_button)
        val spinner = root.findViewById<Spinner>(R.id.endpoint_spinner)
        assertEquals("ttyUSB0", spinner.selectedItem)
        assertEquals("刷新：成功", root.text(R.id.connection_status))
        val adapter = HardwareSdkAdapter.get(root.context)
        val typed = { path: String -> adapter.openSerial(HardwareSdkAdapter.SerialConfig(path, 9600, 8, "1", "NONE", "NONE", "AUTO")).code }
        assertEquals("OK", typed(simulator.path))
        // The file scale0 exists in the watched folder yet is refused, and ttyUSB7 below has a
        // tty-style name but no file. Both give SERIAL_ENDPOINT_NOT_FOUND, while the simulator's
        // own path opens.
        File(simulator.folder, "scale0").writeText("")
        assertEquals("SERIAL_ENDPOINT_NOT_FOUND", typed(File(simulator.folder, "scale0").path))
        assertEquals("SERIAL_ENDPOINT_NOT_FOUND", typed(File(simulator.folder, "ttyUSB7").path))
    }

    @Test
    fun connectShowsEffectiveConfigReconnectsDisconnectsAndReportsErrors() {
        simulator.load(1.0, true)
        start()
        connect()
        assertEquals("实际配置：${simulator.path} / 9600-8-1.0 / NONE / NONE / AUTO", root.text(R.id.effective_config))
        assertEquals("连接成功", root.text(R.id.connection_badge))
        root.click(R.id.reconnect_button)
        assertTrue(idleUntil { root.text(R.id.connection_status) == "连接状态：连接成功" })
        root.click(R.id.disconnect_button)
        assertEquals("连接状态：未连接", root.text(R.id.connection_status))

        // Stop-bits entry 1 makes the connect fail as unsupported. It is set back to entry 0 so
        // that only the deleted tty explains the next failure.
        root.findViewById<Spinner>(R.id.stop_bits_spinner).setSelection(1)
        root.click(R.id.connect_button)
        assertEquals("连接状态：连接失败，通信参数不受支持", root.text(R.id.connection_status))
        assertEquals("连接失败", root.text(R.id.connection_badge))
        root.findViewById<Spinner>(R.id.stop_bits_spinner).setSelection(0)
        File(simulator.path).delete()
        root.click(R.id.connect_button)
        assertEquals("连接状态：连接失败，串口设备不存在", root.text(R.id.connection_status))
    }

    @Test
    fun usbEndpointAsksPermissionFirstThenReportsDenial() {
        val app = RuntimeEnvironment.getApplication()
        UsbStandIns.cdcSerial(app)
        start()
        root.click(R.id.refresh_button)
        val spinner = root.findViewById<Spinner>(R.id.endpoint_spinner)
        assertEquals("USB Serial", spinner.getItemAtPosition(1))
        spinner.setSelection(1)
        root.click(R.id.connect_button)
        assertEquals("连接状态：正在请求 USB 设备权限", root.text(R.id.connection_status))
        // Imitates the system's answer to the permission request by broadcasting the SDK's
        // permission action with EXTRA_PERMISSION_GRANTED false.
        app.sendBroadcast(Intent("com.elvano.smartscale.sdk.USB_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        assertTrue(idleUntil { root.text(R.id.connection_status) == "连接状态：连接失败，USB 设备权限被拒绝" })

        root.click(R.id.connect_button)
        // No answer is sent this time, so the test waits up to 40 seconds for the SDK to give up
        // on the request by itself.
        assertTrue(idleUntil(seconds = 40) { root.text(R.id.connection_status) == "连接状态：连接失败，USB 设备授权超时" })
    }

    @Test
    fun showsRawFramesAndWeightsThatFollowTheScaleWithPauseAndClear() {
        simulator.load(1.234, true)
        start()
        connect()
        assertTrue(idleUntil { root.text(R.id.log_text).contains(" RX ") && root.text(R.id.log_text).contains("53 54 2C 47 53") })
        assertTrue(idleUntil { root.text(R.id.weight_text) == "1.234 kg" })
        assertEquals("协议：P00  状态：稳定  类型：毛重", root.text(R.id.weight_status))

        root.click(R.id.weight_mode)
        assertTrue(idleUntil { root.text(R.id.log_text).contains("1.234 kg 稳定 毛重 P00") })
        simulator.load(2.5, false)
        assertTrue(idleUntil { root.text(R.id.weight_text) == "2.5 kg" })
        assertTrue(root.text(R.id.weight_status).contains("不稳定"))

        root.click(R.id.pause_button)
        val frozen = root.text(R.id.log_text)
        // The real sleep gives the simulator and the reader time to produce frames, and idleFor
        // then runs the looper for the same span. A paused log must not change.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(frozen, root.text(R.id.log_text))
        root.click(R.id.pause_button)
        assertTrue(idleUntil { root.text(R.id.log_text) != frozen })

        val before = root.text(R.id.log_text).lines().filter { it.isNotBlank() }
        root.click(R.id.clear_button)
        val after = root.text(R.id.log_text).lines()
        assertTrue(before.isNotEmpty() && before.none { it in after })

        // Reads the ViewTreeObserver's private draw-listener list by reflection. A class name
        // starting with ScaleFragment's also matches its nested and anonymous classes.
        val draws = { ReflectionHelpers.getField<List<*>?>(root.viewTreeObserver, "mOnDrawListeners").orEmpty() }
        assertTrue(draws().any { it!!.javaClass.name.startsWith(ScaleFragment::class.java.name) })
        controller.get().findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(draws().none { it!!.javaClass.name.startsWith(ScaleFragment::class.java.name) })
    }

    @Test
    fun eachChosenProtocolParsesItsOwnFrames() {
        start()
        // Each pair gives a protocol and its expected stability. Index i picks spinner entry i + 2
        // and a load of 0.75 + i, so P03 (i = 2) uses entry 4 and expects 2.75 kg, unstable.
        listOf("P01" to "稳定", "P02" to "不稳定", "P03" to "不稳定", "XS" to "稳定").forEachIndexed { i, (protocol, stable) ->
            ScaleSimulator(protocol).use { scale ->
                scale.load(0.75 + i, stable == "稳定")
                root.findViewById<Spinner>(R.id.protocol_spinner).setSelection(i + 2)
                connect()
                assertTrue(idleUntil { root.text(R.id.weight_text) == "${0.75 + i} kg" })
                assertEquals("协议：$protocol  状态：$stable  类型：毛重", root.text(R.id.weight_status))
                root.click(R.id.disconnect_button)
            }
        }
    }

    @Test
    fun tareAndZeroCommandsReachTheScaleAndChangeTheReadings() {
        simulator.load(3.0, true)
        start()
        connect()
        assertTrue(idleUntil { root.text(R.id.weight_text) == "3.0 kg" })
        root.click(R.id.tare_button)
        assertEquals("操作：成功", root.text(R.id.connection_status))
        // nextReceived waits up to five seconds and gives null on timeout, which fails the
        // comparison. The expected value is the hex of what the tare button sent.
        assertEquals("540d0a", simulator.nextReceived())
        // Tare drops the reading to zero with the type net. Zero after loading 4.0 also gives 0.0,
        // but with the type back at gross.
        assertTrue(idleUntil { root.text(R.id.weight_text) == "0.0 kg" && root.text(R.id.weight_status).contains("净重") })
        simulator.load(4.0, true)
        root.click(R.id.zero_button)
        assertEquals("5a0d0a", simulator.nextReceived())
        assertTrue(idleUntil { root.text(R.id.weight_text) == "0.0 kg" && root.text(R.id.weight_status).contains("毛重") })
    }

    @Test
    fun typedHexCommandIsSentRawAndBadHexShowsTheParserError() {
        start()
        connect()
        root.findViewById<EditText>(R.id.hex_command_input).setText("41 42 0d")
        root.click(R.id.send_hex_button)
        assertEquals("HEX 发送：成功", root.text(R.id.connection_status))
        assertEquals("41420d", simulator.nextReceived())
        assertTrue(idleUntil { root.text(R.id.log_text).contains(" TX 3B 41 42 0D") })

        val adapter = HardwareSdkAdapter.get(root.context)
        // A non-hex digit and an odd number of digits both give HEX_INVALID, while blank input
        // gives HEX_EMPTY.
        assertEquals("HEX_INVALID", adapter.sendHexCommand("4G").code)
        assertEquals("HEX_INVALID", adapter.sendHexCommand("414").code)
        assertEquals("HEX_EMPTY", adapter.sendHexCommand("  ").code)
        root.findViewById<EditText>(R.id.hex_command_input).setText("zz")
        root.click(R.id.send_hex_button)
        assertEquals("HEX 发送：失败", root.text(R.id.connection_status))
        // The earlier bytes were already taken by nextReceived, so an empty queue shows that
        // neither the direct calls nor the bad UI input reached the scale.
        assertFalse(simulator.received.isNotEmpty())
    }
}
