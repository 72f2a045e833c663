// Library-only kinds of unnamed.DispatchRunnable (src/main/java/unnamed/DispatchRunnable.kt): R8-renamed
// AndroidX/CameraX lambdas that no public API spells.
            0 -> AudioSource.d(target as AudioSource, argument as BufferProvider)
            /**
             * Each branch casts target and argument to the parameter types of one static library
             * method and forwards both. A value of the wrong type for the kind stops the call with
             * a ClassCastException before the method runs. Here the callback travels as target and
             * the Throwable as argument.
             */
            1 -> AudioSource.c(
                target as AudioSource.AudioSourceCallback,
                argument as Throwable
            )

            2 -> AudioSource.f(
                target as AudioSource,
                argument as CallbackToFutureAdapter.Completer<*>
            )

            3 -> AudioSource.i(
                target as AudioSource,
                argument as AudioSource.AudioSourceCallback
            )

            4 -> Camera2CameraControlImpl.c(
                target as Camera2CameraControlImpl,
                argument as CallbackToFutureAdapter.Completer<*>
            )

            5 -> Camera2CameraControlImpl.e(
                target as Camera2CameraControlImpl,
                argument as CameraCaptureCallback
            )

            6 -> CameraController.d(
                target as CameraController,
                argument as CameraSelector
            )

            7 -> CameraRepository.a(
                target as CameraRepository,
                argument as CameraInternal
            )

            /**
             * The forwarded order is reversed here: the Completer is passed first and the CameraX
             * instance second, yet target must still be the CameraX and argument the Completer.
             */
            8 -> {
                val cameraX = target as CameraX
                CameraX.b(
                    argument as CallbackToFutureAdapter.Completer<*>,
                    cameraX
                )
            }

            10 -> ConstantObservable.a(
                target as ConstantObservable<*>,
                argument as Observable.Observer<*>
            )

            11 -> DefaultSurfaceProcessor.l(
                target as DefaultSurfaceProcessor,
                argument as SurfaceRequest
            )

            12 -> DefaultSurfaceProcessor.g(
                target as DefaultSurfaceProcessor,
                argument as SurfaceOutput
            )

            /**
             * Same reversal as kind 8: the String argument is passed first and the
             * DeferrableSurface target second.
             */
            13 -> {
                val surface = target as DeferrableSurface
                DeferrableSurface.c(
                    argument as String,
                    surface
                )
            }

            14 -> DispatchQueue.a(
                target as DispatchQueue,
                argument as Runnable
            )

            15 -> DualSurfaceProcessor.g(
                target as DualSurfaceProcessor,
                argument as SurfaceRequest
            )

            16 -> DualSurfaceProcessor.f(
                target as DualSurfaceProcessor,
                argument as SurfaceOutput
            )

            17 -> EncoderImpl.m(
                target as EncoderImpl,
                argument as CallbackToFutureAdapter.Completer<*>
            )

            /**
             * The argument is checked only as an ArrayList; with the star projection, its elements
             * are not checked by this cast.
             */
            18 -> ExtensionEmbeddingBackend.SplitListenerWrapper.a(
                target as ExtensionEmbeddingBackend.SplitListenerWrapper,
                argument as ArrayList<*>
            )

            /**
             * Both values must be SafeCloseImageReaderProxy instances, with target passed first.
             */
            19 -> ImageAnalysis.b(
                target as SafeCloseImageReaderProxy,
                argument as SafeCloseImageReaderProxy
            )

            20 -> LiveDataObservable.c(
                target as LiveDataObservable<*>,
                argument as CallbackToFutureAdapter.Completer<*>
            )

            /**
             * Target is taken as a star-projected Consumer, so the cast checks only that it is a
             * Consumer, not what it accepts; argument must be a Location.
             */
            21 -> LocationManagerCompat.a(
                target as Consumer<*>,
                argument as Location
            )

            22 -> MetadataImageReader.a(
                target as MetadataImageReader,
                argument as ImageReaderProxy.OnImageAvailableListener
            )

            /**
             * Kinds 25 and 26 both call into Preview with different shapes: 25 takes a
             * SurfaceProvider and a SurfaceRequest, while 26 takes the Preview itself and a
             * CameraInternal.
             */
            25 -> Preview.c(
                target as Preview.SurfaceProvider,
                argument as SurfaceRequest
            )

            26 -> Preview.b(
                target as Preview,
                argument as CameraInternal
            )

            27 -> ProfileInstallerInitializer.a(
                target as ProfileInstallerInitializer,
                argument as Context
            )

            28 -> Recorder.g(
                target as Recorder,
                argument as VideoOutput.SourceState
            )

            else -> {
                // Every kind not matched above, 23 and 24 included, lands here. Target must
                // therefore be an Executor and argument a Runnable, and they are handed over in
                // reverse order, Runnable first.
                val executor = target as Executor
                Recorder.c(
                    argument as Runnable,
                    executor
                )
            }

// The CameraX kind 9, the twin of DispatchTask kind 12 (the same binding steps on other names of
// CameraBinding's members, without the session record, the capture callback and the preview frame
// rate); the app binds through DispatchTask kind 12. As it stood in src/pending:
// The camera kind 9 of unnamed.DispatchRunnable (src/main/java/unnamed/DispatchRunnable.kt), the
// CameraX binding, whose job is not joined yet; it goes back into its when with that job.
// Its imports:
import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.location.Location
import android.util.Log

import androidx.camera.camera2.internal.Camera2CameraControlImpl
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraX
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.MetadataImageReader
import androidx.camera.core.Preview
import androidx.camera.core.SafeCloseImageReaderProxy
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CameraRepository
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.Observable
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoOutput
import androidx.camera.video.internal.BufferProvider
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.encoder.EncoderImpl
import androidx.camera.view.CameraController
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.location.LocationManagerCompat
import androidx.core.util.Consumer
import androidx.lifecycle.DispatchQueue
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.window.embedding.ExtensionEmbeddingBackend

import java.util.concurrent.Executor

            /**
             * Builds and binds the camera use cases. Target supplies the ProcessCameraProvider
             * through get(), and argument is the CameraBinding that receives the provider, every
             * use case built, and the selector.
             */
            9 -> {
                val providerFuture = target as CameraProviderFuture
                val binding = argument as CameraBinding
                try {
                    // The provider is stored before any other step, so it stays on the binding
                    // even when a later step throws into the catch below.
                    binding.cameraProvider = providerFuture.get() as ProcessCameraProvider

                    // Converting to Double keeps the ratio fractional. 1920x1080 gives 1.78 and
                    // picks 16:9, while 640x480 gives 1.33 and picks 4:3. A zero height with a
                    // positive width gives Infinity and so also picks 16:9.
                    val isLandscape = binding.targetSize.width.toDouble() / binding.targetSize.height >= 1.5

                    // One selector is shared by the analysis use case and both previews, so all
                    // three ask for the same aspect ratio and target size; image capture is built
                    // without it.
                    val selector = ResolutionSelector.Builder()
                        .setAspectRatioStrategy(
                            AspectRatioStrategy(
                                if (isLandscape) AspectRatio.RATIO_16_9
                                else AspectRatio.RATIO_4_3, 1
                            )
                        )
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                binding.targetSize,
                                1
                            )
                        )
                        .setAllowedResolutionMode(1)
                        .build()

                    // Rotation 0 is ROTATION_0 and backpressure 0 is CameraX's keep-only-latest
                    // strategy. The builder is held in a variable because the Camera2 interop
                    // extenders below write options into it before build().
                    val analysisBuilder =
                        ImageAnalysis.Builder()
                            .setResolutionSelector(selector)
                            .setTargetRotation(0)
                            .setBackpressureStrategy(0)
                            .setOutputImageFormat(1)
                    // Each builder gets the physical camera id on its own, because an Extender
                    // affects only the builder it wraps; a null id sets nothing.
                    binding.physicalCameraId?.let { Camera2Interop.Extender(analysisBuilder).setPhysicalCameraId(it) }
                    // When aeFpsRange() returns null, no AE target FPS range option is set on the
                    // analysis builder.
                    binding.aeFpsRange()?.let { range ->
                        Camera2Interop.Extender(analysisBuilder)
                            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
                        Log.i("CameraXCapture", "AE fps range $range (auto within range)")
                    }
                    val analysis = analysisBuilder.build()
                    // Frames from the analysis use case go to a FrameAnalyzer of kind 6 built
                    // around this binding, run on the binding's analysisExecutor.
                    analysis.setAnalyzer(binding.analysisExecutor, FrameAnalyzer(6, binding))

                    binding.imageAnalysis = analysis

                    // Capture mode 1 is CameraX's minimize-latency mode. Like the other builders,
                    // it gets rotation 0 and the physical camera id when one is set.
                    val captureBuilder =
                        ImageCapture.Builder()
                            .setCaptureMode(1)
                            .setTargetRotation(0)
                    binding.physicalCameraId?.let { Camera2Interop.Extender(captureBuilder).setPhysicalCameraId(it) }
                    binding.imageCapture = captureBuilder.build()

                    // A preview use case is built only when a surface provider is set; without
                    // one, binding.preview is not assigned. The stream preview below follows the
                    // same steps into streamPreview.
                    binding.previewSurfaceProvider?.let { provider ->
                        val previewBuilder =
                            Preview.Builder()
                                .setResolutionSelector(selector)
                                .setTargetRotation(
                                    0
                                )
                        binding.physicalCameraId?.let { Camera2Interop.Extender(previewBuilder).setPhysicalCameraId(it) }
                        val preview = previewBuilder.build()
                        preview.setSurfaceProvider(provider)
                        binding.preview = preview
                    }
                    binding.streamSurfaceProvider?.let { provider ->
                        val previewBuilder =
                            Preview.Builder()
                                .setResolutionSelector(selector)
                                .setTargetRotation(
                                    0
                                )
                        binding.physicalCameraId?.let { Camera2Interop.Extender(previewBuilder).setPhysicalCameraId(it) }
                        val preview = previewBuilder.build()
                        preview.setSurfaceProvider(provider)
                        binding.streamPreview = preview
                    }

                    // A set filterCameraId takes precedence over the front/back flag: the selector
                    // then holds a CameraIdFilter of kind 1 with that id. The default front or
                    // back selector is used only when the id is null.
                    val targetCamId = binding.filterCameraId
                    val cameraSelector = if (targetCamId != null) {
                        CameraSelector.Builder()
                            .addCameraFilter(CameraIdFilter(1, targetCamId))
                            .build()
                    } else null

                    binding.cameraSelector = cameraSelector ?: if (binding.useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                    // bindUseCases runs only after the provider, every use case and the selector
                    // are stored on the binding, and isStarted becomes true only if it returns
                    // without throwing.
                    binding.bindUseCases()
                    binding.isStarted = true
                    Log.i(
                        "CameraXCapture",
                        "bound desired ${binding.targetSize.width}x${binding.targetSize.height} front=${binding.useFrontCamera} cameraId=${binding.cameraId ?: "default"}"
                    )
                } catch (e: Exception) {
                    // Any Exception in these steps is logged with the start: prefix and swallowed.
                    // isStarted is then not set, but fields assigned before the failure stay on
                    // the binding.
                    Logger.warn(
                        e,
                        StringBuilder("start: "),
                        "CameraXCapture"
                    )
                }
            }

