/*
 * Produces one of three results from its argument, selected by the kind byte. Kind 4 reads the
 * motion sensitivity setting for a MotionDetector. Kind 1 reports whether the camera chosen for a
 * CameraBinding has a flash. Every other kind logs a fallback message and clears the input surface
 * of a VideoEncoder. Each branch casts arg to the type it needs, so a mismatched kind and argument
 * fails with a ClassCastException.
 */
package unnamed

import android.content.Context
import android.util.Log

class TaskSupplier(val kind: Byte, val arg: Any?) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind.toInt()) {
            4 -> {
                val detector = arg as MotionDetector
                // The setting is stored as a string; a missing key yields "5", and text that does
                // not parse, such as "abc", also falls back to 5.
                return androidx.preference.PreferenceManager.getDefaultSharedPreferences(
                    detector.context
                ).getString("motion_sensitivity", "5")?.toIntOrNull() ?: 5
            }
            1 -> {
                val binding = arg as CameraBinding
                return try {
                    val camManager =
                        binding.context.getSystemService(
                            Context.CAMERA_SERVICE
                        ) as android.hardware.camera2.CameraManager
                    val lensFacing =
                        if (binding.useFrontCamera) android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
                        else android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
                    // The stored cameraId is used only if the device still lists it; otherwise the
                    // first listed camera whose lens faces the requested way is chosen, or none.
                    val cid = binding.cameraId?.takeIf { camManager.cameraIdList.contains(it) }
                        ?: camManager.cameraIdList.firstOrNull { id ->
                            val characteristics = camManager.getCameraCharacteristics(
                                id
                            )
                            val facing = characteristics.get(
                                android.hardware.camera2.CameraCharacteristics.LENS_FACING
                            )
                            facing == lensFacing
                        }
                    // A missing FLASH_INFO_AVAILABLE value and a missing camera both give false,
                    // since only an explicit true counts.
                    if (cid != null) camManager.getCameraCharacteristics(cid).get(
                        android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE
                    ) == true else false
                } catch (e: Exception) {
                    // Reports a flash when the camera cannot be queried
                    true
                }
            }
            else -> {
                val encoder = arg as VideoEncoder?
                Log.i(
                    "StreamingService",
                    "CameraX SurfaceProvider fallback triggered: switching H.264 to software YUV mode"
                )
                // With a null encoder the safe call skips this, and the branch still returns Unit.
                encoder?.setInputSurface(null)
                return Unit
            }
        }
    }
}
