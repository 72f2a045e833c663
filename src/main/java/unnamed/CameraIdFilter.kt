package unnamed

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraFilter
import androidx.camera.core.CameraInfo

/**
 * kind picks the rule. argument must be a String camera ID for kinds 0 to 2, and a
 * CameraInfoInternal otherwise. Only kinds 1 and 2 are handled here; any other kind throws.
 */
class CameraIdFilter(@JvmField val kind: Byte, @JvmField val argument: Any) : CameraFilter {
    override fun filter(availableCameraInfo: List<CameraInfo>): List<CameraInfo> {
        return when (kind.toInt()) {
            // Keeps only the cameras whose Camera2 ID equals argument. An unmatched ID yields an
            // empty list.
            1 -> availableCameraInfo.filter { Camera2CameraInfo.from(it).cameraId == argument as String }
            2 -> availableCameraInfo.filter { Camera2CameraInfo.from(it).cameraId == argument as String }
            else -> throw IllegalArgumentException("CameraIdFilter kind $kind")
        }
    }
}
