/*
 * Lists cameras and runs one CameraX preview at a time, tracking progress in state. list and start
 * fetch the process-wide ProcessCameraProvider and store it in provider, which stop and release
 * later unbind. start finishes asynchronously on the main executor and reports through its
 * callback. stop and release run on the main thread through onMain, so a caller on another thread
 * blocks up to five seconds. Failures come back as SdkResult failures with error codes instead of
 * being thrown.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class CameraController(private val context: Context) {
    private var provider: ProcessCameraProvider? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    var state = CameraState.IDLE
        private set

    fun list(): SdkResult<List<CameraDeviceInfo>> = try {
        val p = synchronizedProvider()
        provider = p
        // Lens facing maps to BACK, FRONT, or EXTERNAL for any other value. The Camera2 id serves
        // as the id and in the name, so id "0" becomes "Camera 0". Every camera reports only
        // PREVIEW.
        SdkResult.success(p.availableCameraInfos.map { info -> val lensFacing=when(info.lensFacing){CameraSelector.LENS_FACING_BACK->"BACK";CameraSelector.LENS_FACING_FRONT->"FRONT";else->"EXTERNAL"};val id=Camera2CameraInfo.from(info).cameraId;CameraDeviceInfo(id,"Camera $id",lensFacing,listOf("PREVIEW")) })
    } catch (e: Throwable) { SdkResult.failure("CAMERA_ENUM_FAILED", e.message ?: "Unable to enumerate cameras") }

    /**
     * Blocks on the provider future. Ids are compared as sets, so order does not matter. The old
     * provider gets up to five seconds to shut down before a fresh instance is fetched, and a
     * timeout there surfaces as CAMERA_ENUM_FAILED in list.
     */
    private fun synchronizedProvider(): ProcessCameraProvider {
        var current = ProcessCameraProvider.getInstance(context).get()
        val systemIds = context.getSystemService(CameraManager::class.java).cameraIdList.toSet()
        val cachedIds = current.availableCameraInfos.map { Camera2CameraInfo.from(it).cameraId }.toSet()
        // Rebuild the CameraX provider when its cameras differ from those the system reports,
        // unless a preview is opening or running, which a shutdown would stop.
        if (systemIds != cachedIds && state != CameraState.OPENING && state != CameraState.PREVIEWING) { current.shutdown().get(5, TimeUnit.SECONDS); current = ProcessCameraProvider.getInstance(context).get() }
        return current
    }

    /**
     * state becomes OPENING at once. The callback later receives PREVIEWING or ERROR on the main
     * executor.
     */
    fun start(cameraId: String, target: PreviewView, owner: LifecycleOwner, callback: (SdkResult<CameraState>) -> Unit) {
        state = CameraState.OPENING
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({ try {
            val p = future.get(); provider = p
            // The id is checked again because the camera may have gone away since list was called.
            if (p.availableCameraInfos.none { Camera2CameraInfo.from(it).cameraId == cameraId }) throw IllegalStateException("Camera ID is no longer available")
            // unbindAll drops any earlier binding, so only this preview stays bound.
            p.unbindAll(); val preview=Preview.Builder().build().apply{setSurfaceProvider(target.surfaceProvider)}
            // The filter narrows the candidates to the one camera with the requested id, and the
            // preview follows the owner's lifecycle.
            p.bindToLifecycle(owner, CameraSelector.Builder().addCameraFilter { list -> list.filter { Camera2CameraInfo.from(it).cameraId == cameraId } }.build(), preview)
            state = CameraState.PREVIEWING; callback(SdkResult.success(state))
        } catch (e: Throwable) { state = CameraState.ERROR; callback(SdkResult.failure("CAMERA_PREVIEW_FAILED", e.message ?: "Unable to start camera preview")) } }, ContextCompat.getMainExecutor(context))
    }

    fun stop(): SdkResult<CameraState> = onMain {
        try { provider?.unbindAll(); state = CameraState.STOPPED; SdkResult.success(state) } catch (e: Throwable) { state = CameraState.ERROR; SdkResult.failure("CAMERA_STOP_FAILED", e.message ?: "Unable to stop camera") }
    }

    fun release() {
        // Unbind errors are ignored, so release always ends with provider cleared and state IDLE.
        onMain { runCatching { provider?.unbindAll() }; provider = null; state = CameraState.IDLE; SdkResult.success(CameraState.IDLE) }
    }

    /**
     * Runs block directly on the main looper. Otherwise it posts a FutureTask to the main handler
     * and waits five seconds, and a timeout or exception sets ERROR and returns
     * CAMERA_THREAD_FAILED.
     */
    private fun onMain(block: () -> SdkResult<CameraState>): SdkResult<CameraState> {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        return try { FutureTask(Callable { block() }).also { mainHandler.post(it) }.get(5, TimeUnit.SECONDS) } catch (e: Throwable) { state = CameraState.ERROR; SdkResult.failure("CAMERA_THREAD_FAILED", e.message ?: "Camera main-thread operation failed") }
    }
}
