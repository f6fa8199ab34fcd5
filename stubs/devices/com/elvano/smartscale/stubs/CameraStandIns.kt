/*
 * Stand-in for the phone's cameras: adds a camera to Robolectric's ShadowCameraManager with the
 * characteristics CameraX reads when it initialises (a LIMITED-level 1280x720 camera without flash).
 */
package com.elvano.smartscale.stubs

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.graphics.ImageFormat
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object CameraStandIns {
    // The stream map takes internal formats; JPEG output is listed under the HAL's BLOB format.
    private const val HAL_PIXEL_FORMAT_BLOB = 0x21

    fun add(context: Context, id: String, lensFacing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, lensFacing)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, Size(1280, 720)).addOutputSize(ImageFormat.PRIVATE, Size(320, 240)).addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720))
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(1280, 720)).build())
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }
}
