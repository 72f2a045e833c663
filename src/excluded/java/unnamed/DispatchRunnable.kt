// Library-only kinds of unnamed.DispatchRunnable (src/main/java/unnamed/DispatchRunnable.kt): R8-renamed
// AndroidX/CameraX lambdas that no public API spells.
            0 -> AudioSource.d(target as AudioSource, argument as BufferProvider)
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

            8 -> {
                val cameraX = target as CameraX
                // The argument order is reversed here: the completer comes first, then the CameraX
                // instance.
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

            13 -> {
                val surface = target as DeferrableSurface
                // The argument order is reversed here: the string comes first, then the surface.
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

            18 -> ExtensionEmbeddingBackend.SplitListenerWrapper.a(
                target as ExtensionEmbeddingBackend.SplitListenerWrapper,
                argument as ArrayList<*>
            )

            19 -> ImageAnalysis.b(
                target as SafeCloseImageReaderProxy,
                argument as SafeCloseImageReaderProxy
            )

            20 -> LiveDataObservable.c(
                target as LiveDataObservable<*>,
                argument as CallbackToFutureAdapter.Completer<*>
            )

            21 -> LocationManagerCompat.a(
                target as Consumer<*>,
                argument as Location
            )

            22 -> MetadataImageReader.a(
                target as MetadataImageReader,
                argument as ImageReaderProxy.OnImageAvailableListener
            )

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
                val executor = target as Executor
                Recorder.c(
                    argument as Runnable,
                    executor
                )
            }
