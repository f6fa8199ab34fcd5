/*
 * Robolectric tests of the demo's camera tab, run with cameras "0" (back) and "1" (front)
 * registered through CameraStandIns before each test. The first test grants the permission, checks
 * the spinner labels, starts the preview and confirms through CameraX's internal repository that a
 * camera is bound and active. It then stops the preview and checks that a refresh picks up a third
 * camera. The second test leaves the permission ungranted, answers the request with a denial, and
 * checks the error status.
 */
package com.elvano.smartscale.demo

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.widget.Spinner
import androidx.camera.lifecycle.ProcessCameraProvider
import com.elvano.smartscale.stubs.CameraStandIns
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun addCameras() {
        CameraStandIns.add(app, "0", CameraCharacteristics.LENS_FACING_BACK)
        CameraStandIns.add(app, "1", CameraCharacteristics.LENS_FACING_FRONT)
    }

    private fun cameraTab(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab 1 is 摄像头 in the tab order that MainActivityTest checks.
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idleUntil { true }
        return activity
    }

    @Test
    fun listsBothCamerasStartsAndStopsThePreview() {
        // Granted before the first click, so starting the preview needs no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val root = cameraTab().window.decorView
        root.click(R.id.camera_refresh)
        val adapter = root.findViewById<Spinner>(R.id.camera_spinner).adapter
        assertEquals(listOf("摄像头 0 / 后置", "摄像头 1 / 前置"), (0 until adapter.count).map { adapter.getItem(it) })
        assertEquals("状态：未启动", root.text(R.id.camera_status))
        root.click(R.id.preview_start)
        // Waits until the status leaves the starting text before expecting the previewing state.
        idleUntil { root.text(R.id.camera_status) != "状态：正在启动" }
        assertEquals("状态：预览中", root.text(R.id.camera_status))
        // A third camera appears while the preview runs; the reflection below checks that the
        // refresh leaves a bound camera active. The field and method names are CameraX internals.
        CameraStandIns.add(app, "2", CameraCharacteristics.LENS_FACING_EXTERNAL)
        root.click(R.id.camera_refresh)
        val bound = ReflectionHelpers.getField<Any>(ProcessCameraProvider.getInstance(app).get(), "mLifecycleCameraRepository")
        assertTrue(ReflectionHelpers.callInstanceMethod<Collection<Any>>(bound, "getLifecycleCameras").any { ReflectionHelpers.callInstanceMethod<Boolean>(it, "isActive") })
        root.click(R.id.preview_stop)
        assertEquals("状态：已停止", root.text(R.id.camera_status))
        // After stopping, a refresh lists all three cameras.
        root.click(R.id.camera_refresh)
        assertEquals(3, root.findViewById<Spinner>(R.id.camera_spinner).adapter.count)
    }

    @Test
    fun deniedCameraPermissionShowsThePermissionError() {
        val activity = cameraTab()
        val root = activity.window.decorView
        root.click(R.id.preview_start)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The result is fed to the activity directly, and the main looper is idled so the status
        // update runs before the assertion.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("状态：未授予摄像头权限", root.text(R.id.camera_status))
    }
}
