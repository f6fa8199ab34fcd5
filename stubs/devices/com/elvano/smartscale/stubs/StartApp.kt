/*
 * Starts the app on its host here: MainActivity under Robolectric, with the scale simulator on a
 * native tty and a stand-in USB printer and two stand-in cameras attached, then prints what the first screen shows.
 * Run it with the README's start command (surefire leaves it out of the test run).
 */
package com.elvano.smartscale.stubs

import android.hardware.camera2.CameraCharacteristics
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.elvano.smartscale.demo.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class StartApp {
    @Test
    fun start() = ScaleSimulator("P00").use { scale ->
        scale.load(1.25, true)
        UsbStandIns.printer(RuntimeEnvironment.getApplication())
        CameraStandIns.add(RuntimeEnvironment.getApplication(), "0", CameraCharacteristics.LENS_FACING_BACK)
        CameraStandIns.add(RuntimeEnvironment.getApplication(), "1", CameraCharacteristics.LENS_FACING_FRONT)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(com.elvano.smartscale.demo.R.id.tabs)
        println("== ${activity.title}: tabs " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is Spinner -> println("[${view.selectedItem ?: ""} ▾]")
            is TextView -> if (view.text.isNotBlank()) println(view.text)
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
