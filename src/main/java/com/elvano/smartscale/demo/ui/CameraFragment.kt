/*
 * Lists cameras from the hardware adapter into a spinner and previews the selected one in the
 * preview view, asking for CAMERA permission first when needed. Preview stops on the stop button
 * and whenever the fragment stops. Every adapter result code goes through status(), which updates
 * the status text, the signal title, the empty-state overlay and two badges together. The cameras
 * list and the spinner items share indices, and root must be set in onCreateView before any helper
 * runs.
 */
package com.elvano.smartscale.demo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elvano.smartscale.demo.R
import com.elvano.smartscale.demo.sdk.HardwareSdkAdapter

class CameraFragment : Fragment() {
    private val sdk by lazy { HardwareSdkAdapter.get(requireContext()) }
    /**
     * Index i holds the camera shown at spinner position i. When the list is empty, the spinner
     * shows only a placeholder, so position 0 maps to no camera.
     */
    private val cameras = mutableListOf<HardwareSdkAdapter.CameraInfo>()
    /**
     * Registered while the fragment is being constructed, as the Activity Result API requires. A
     * denial goes through status() and shows as a failure because the code contains DENIED.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startPreview()
        else status("CAMERA_PERMISSION_DENIED")
    }
    /**
     * Assigned in onCreateView; setItems and status read their views from it.
     */
    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.fragment_camera, container, false).also { root = it }

    override fun onViewCreated(view: View, state: Bundle?) {
        // A placeholder is shown until the refresh() call at the end of this method replaces it.
        setItems(listOf("请刷新摄像头列表"))
        view.findViewById<Button>(R.id.camera_refresh).setOnClickListener { refresh() }
        view.findViewById<Button>(R.id.preview_start).setOnClickListener {
            val granted = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            // With permission already granted, preview starts at once. Otherwise the request
            // result arrives in the permission callback.
            if (granted) startPreview() else permission.launch(Manifest.permission.CAMERA)
        }
        view.findViewById<Button>(R.id.preview_stop).setOnClickListener {
            status(sdk.stopPreview().code)
        }
        refresh()
    }

    override fun onStop() {
        // The result is ignored here because the view may be leaving the screen.
        sdk.stopPreview()
        super.onStop()
    }

    private fun refresh() {
        val result = sdk.listCameras()
        cameras.clear()
        // A null data list is treated as no cameras.
        cameras.addAll(result.data.orEmpty())
        setItems(cameras.map { "${cameraName(it)} / ${lensFacingText(it.lensFacing)}" }.ifEmpty { listOf("未发现摄像头") })
        status(result.code)
    }

    private fun startPreview() {
        // Finds the camera by the spinner index. A placeholder row at position 0 with an empty
        // list gives null and reports NO_CAMERA.
        val position = root.findViewById<Spinner>(R.id.camera_spinner).selectedItemPosition
        val camera = cameras.getOrNull(position)
        if (camera == null) {
            status("NO_CAMERA")
            return
        }
        status("OPENING")
        // The callback is posted to the UI thread. If the fragment is no longer attached to an
        // activity, the update is dropped.
        sdk.startPreview(
            camera.id,
            root.findViewById(R.id.preview_view),
            viewLifecycleOwner
        ) { result ->
            activity?.runOnUiThread { status(result.code) }
        }
    }

    private fun setItems(items: List<String>) {
        root.findViewById<Spinner>(R.id.camera_spinner).adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            items
        )
    }

    private fun status(code: String) {
        // A code that is itself a state, such as "OPENING", becomes the shown state. Any other
        // code, such as "CAMERA_ENUM_FAILED", falls back to the adapter's current state.
        val currentState = sdk.cameraState().data.orEmpty()
        val state = if (code in CAMERA_STATES) code else currentState
        val isPreviewing = state == "PREVIEWING"
        // Matches by substring or prefix, so "NO_CAMERA" and "ERROR" both count as failures and
        // show error text instead of state text, and so does "SDK_RELEASED".
        val hasFailed = code.contains("FAILED") ||
            code.contains("ERROR") ||
            code.contains("DENIED") ||
            code.startsWith("NO_") ||
            code == "SDK_RELEASED"
        root.findViewById<TextView>(R.id.camera_status).text =
            "状态：${if (hasFailed) cameraErrorText(code) else cameraStateText(state)}"
        root.findViewById<TextView>(R.id.camera_signal_title).text = if (isPreviewing) {
            "实时画面正在输出"
        } else {
            "暂无预览画面"
        }
        root.findViewById<View>(R.id.camera_empty_state).visibility =
            if (isPreviewing) View.GONE else View.VISIBLE
        // Both badges get the same text, colour and background so they always agree.
        listOf(R.id.camera_badge, R.id.camera_control_badge).forEach { id ->
            root.findViewById<TextView>(id).also { badge ->
                badge.text = if (hasFailed) "预览失败" else cameraStateText(state)
                badge.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (hasFailed) R.color.danger else R.color.primary
                    )
                )
                badge.setBackgroundResource(
                    if (hasFailed) R.drawable.bg_error_notice else R.drawable.bg_status_ok
                )
            }
        }
    }

    private fun cameraName(camera: HardwareSdkAdapter.CameraInfo): String {
        // Replaces a leading "Camera" in any letter case with the prefix used below, so "camera 2"
        // keeps its "2". A blank label falls back to the camera id.
        val label = camera.label.replace(Regex("^Camera\\s*", RegexOption.IGNORE_CASE), "摄像头 ")
        return label.ifBlank { "摄像头 ${camera.id}" }
    }

    private fun lensFacingText(value: String): String {
        // Compared in upper case, so "back" and "Back" match the same branch.
        return when (value.uppercase()) {
            "FRONT" -> "前置"
            "BACK" -> "后置"
            "EXTERNAL" -> "外接"
            else -> "方向未知"
        }
    }

    private fun cameraStateText(value: String): String {
        // IDLE and any unknown state share the default text.
        return when (value.uppercase()) {
            "OPENING" -> "正在启动"
            "PREVIEWING" -> "预览中"
            "STOPPED" -> "已停止"
            "ERROR" -> "预览失败"
            else -> "未启动"
        }
    }

    private fun cameraErrorText(code: String): String {
        // Matched exactly; any unlisted failure code gets the generic preview-failure text.
        return when (code) {
            "CAMERA_PERMISSION_DENIED" -> "未授予摄像头权限"
            "CAMERA_ENUM_FAILED" -> "摄像头扫描失败"
            "NO_CAMERA" -> "请先刷新并选择摄像头"
            "CAMERA_STOP_FAILED" -> "停止摄像头预览失败"
            "CAMERA_THREAD_FAILED" -> "摄像头操作失败"
            "SDK_RELEASED" -> "摄像头服务已释放"
            else -> "摄像头预览失败"
        }
    }

    companion object {
        /**
         * Codes that status() uses directly as the displayed state.
         */
        private val CAMERA_STATES = setOf("IDLE", "OPENING", "PREVIEWING", "STOPPED", "ERROR")
    }
}
