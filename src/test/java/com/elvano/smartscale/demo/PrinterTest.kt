/*
 * Walks the printer tab of MainActivity through its whole cycle under Robolectric.
 * RecordingUsbManager shadows UsbManager so the bytes written to the attached printer can be read
 * back. The one test first checks the unconnected state and its error. It then connects, prints
 * the test page and inspects its bytes, and finally disconnects, reading each result from the
 * activity's views.
 */
package com.elvano.smartscale.demo

import com.elvano.smartscale.stubs.RecordingUsbManager
import com.elvano.smartscale.stubs.UsbStandIns
import org.robolectric.annotation.Config
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class PrinterTest {
    @Test
    fun listsConnectsPrintsTheTestPageAndDisconnects() {
        val app = RuntimeEnvironment.getApplication()
        // Attached before the activity is built and with permission already granted, so connecting
        // asks for nothing.
        val device = UsbStandIns.printer(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        idleUntil { true }
        root.click(R.id.printer_refresh)
        assertEquals("连接状态：未连接", root.text(R.id.printer_status))

        root.click(R.id.print_test)
        assertEquals("命令结果：PRINTER_NOT_CONNECTED - 打印机未连接", root.text(R.id.print_result))

        root.click(R.id.printer_connect)
        // Connecting finishes asynchronously, so the status is polled for up to five seconds.
        assertTrue(idleUntil { root.text(R.id.printer_status) == "连接状态：连接成功" })
        assertEquals("打印链路已就绪", root.text(R.id.printer_signal_title))

        root.click(R.id.print_test)
        assertEquals("命令结果：OK - 测试页指令已发送，请查看打印结果", root.text(R.id.print_result))
        val page = RecordingUsbManager.received(device)
        assertEquals(listOf<Byte>(0x1B, 0x40), page.take(2))
        assertTrue(String(page, Charsets.US_ASCII).contains("SmartScale TEST PAGE"))

        root.click(R.id.printer_disconnect)
        assertEquals("连接状态：未连接", root.text(R.id.printer_status))
        activity.finish()
        controller.destroy()
    }
}
