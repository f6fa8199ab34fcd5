/*
 * A single Robolectric walk through MainActivity's lifecycle. It checks the four tab labels and
 * icons and that the scale page shows first. It then selects tab 3, recreates the activity, and
 * expects the scanner tab and page to still be selected. Finally it finishes and destroys the
 * activity and checks that the SDK adapter fetched earlier answers SDK_RELEASED.
 */
package com.elvano.smartscale.demo

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elvano.smartscale.demo.ui.CameraFragment
import com.elvano.smartscale.demo.ui.ScaleFragment
import com.elvano.smartscale.demo.ui.ScannerFragment
import com.elvano.smartscale.sdk.SdkResult
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Whatever fragment currently sits in the container, or null if there is none.
     */
    private fun current(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun showsFourTabsSwapsPagesKeepsTabOnRotationAndReleasesOnFinish() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("电子秤", "摄像头", "打印机", "扫码枪"), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue((0 until 4).all { tabs.getTabAt(it)!!.icon != null })
        assertTrue(current(activity) is ScaleFragment)

        tabs.getTabAt(3)!!.select()
        // Idling the main looper lets the fragment transaction commit before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(current(activity) is ScannerFragment)

        // Rebuilds the activity as a configuration change such as rotation would.
        controller.recreate()
        val recreated = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, recreated.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
        assertTrue(current(recreated) is ScannerFragment)

        // Fetched before finish so it can still be called once the activity is destroyed.
        val adapter = com.elvano.smartscale.demo.sdk.HardwareSdkAdapter.get(recreated)
        recreated.finish()
        controller.destroy()
        assertEquals("SDK_RELEASED", adapter.listScannerDevices().code)
    }
}
