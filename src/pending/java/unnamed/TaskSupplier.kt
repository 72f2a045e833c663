// The kinds of unnamed.TaskSupplier (src/main/java/unnamed/TaskSupplier.kt) whose jobs are not
// joined yet: 1 (whether the CameraX camera has a flash) and the default (the YUV fallback of the
// H.264 encoder); they go back into its when with their jobs.
            1 -> {
                val binding = arg as CameraBinding
                return try {
                    val camManager =
                        binding.context.getSystemService(
                            Context.CAMERA_SERVICE
                        ) as android.hardware.camera2.CameraManager
                    val lensFacing =
                        if (binding.frontFacing) android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
                        else android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
                    // A stored cameraId is used only while it is still listed; otherwise the first
                    // camera with the wanted lens facing is used, and none gives false.
                    val cid = binding.cameraId?.takeIf { camManager.cameraIdList.contains(it) }
                        ?: camManager.cameraIdList.firstOrNull { id ->
                            val c = camManager.getCameraCharacteristics(
                                id
                            )
                            val f = c.get(
                                android.hardware.camera2.CameraCharacteristics.LENS_FACING
                            )
                            f == lensFacing
                        }
                    // Comparing with true turns a missing FLASH_INFO_AVAILABLE value into false.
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
                // With no encoder there is nothing to detach.
                encoder?.setInputSurface(null)
                return Unit
            }
