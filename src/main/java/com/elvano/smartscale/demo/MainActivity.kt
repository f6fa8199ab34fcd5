/*
 * Hosts four tab pages (scale, camera, printer, scanner) and swaps one fragment at a time into a
 * single container when a tab is selected. The selected page index is saved and restored across
 * recreation, so the same page comes back after a configuration change. Key events go to the
 * shared hardware adapter first, but only while the scanner page is showing. The adapter is
 * released only when the activity is really finishing.
 */
package com.elvano.smartscale.demo

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter
import com.elvano.smartscale.demo.ui.CameraFragment
import com.elvano.smartscale.demo.ui.PrinterFragment
import com.elvano.smartscale.demo.ui.ScaleFragment
import com.elvano.smartscale.demo.ui.ScannerFragment

class MainActivity : AppCompatActivity() {
    /**
     * Lazily fetched from the application context, so the adapter is not tied to this activity
     * instance.
     */
    private val sdk: HardwareSdkAdapter by lazy {
        HardwareSdkAdapter.get(applicationContext)
    }
    /**
     * Tab position of the page on screen; 3 means the scanner page.
     */
    private var activePage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A fresh start has no saved bundle and opens page 0.
        activePage = savedInstanceState?.getInt(KEY_ACTIVE_PAGE) ?: 0
        val tabs = findViewById<TabLayout>(R.id.tabs)
        listOf(
            R.string.tab_scale to R.drawable.ic_scale,
            R.string.tab_camera to R.drawable.ic_camera,
            R.string.tab_printer to R.drawable.ic_printer,
            R.string.tab_scanner to R.drawable.ic_scanner
        ).forEach { (title, icon) ->
            tabs.addTab(tabs.newTab().setText(title).setIcon(icon))
        }
        // The listener is attached after the tabs are added, so selecting the default first tab
        // during setup sends no callback here.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showPage(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // Calling select() on a tab that is already selected would not call onTabSelected, so that
        // case shows the page directly. Any other saved page is selected here, and the listener
        // then calls showPage.
        if (tabs.selectedTabPosition == activePage) {
            showPage(activePage)
        } else {
            tabs.getTabAt(activePage)?.select()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Off the scanner page, for example on page 0, the event skips the adapter and goes
        // straight to default dispatch.
        return if (activePage == SCANNER_PAGE && sdk.handleKeyEvent(event)) true
        else super.dispatchKeyEvent(event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_ACTIVE_PAGE, activePage)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // A rotation also destroys the activity, but isFinishing is false then, so the shared
        // adapter stays alive.
        if (isFinishing) sdk.release()
        super.onDestroy()
    }

    private fun showPage(position: Int) {
        activePage = position
        val tag = "page-$position"
        // A fragment already known under the tag, such as "page-2", is reused. Any position other
        // than 1 to 3 falls back to the scale page.
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: when (position) {
            1 -> CameraFragment()
            2 -> PrinterFragment()
            SCANNER_PAGE -> ScannerFragment()
            else -> ScaleFragment()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .commit()
    }

    companion object {
        private const val KEY_ACTIVE_PAGE = "active_page"
        private const val SCANNER_PAGE = 3
    }
}
