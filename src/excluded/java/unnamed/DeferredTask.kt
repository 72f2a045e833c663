// Library-only members of unnamed.DeferredTask (src/main/java/unnamed/DeferredTask.kt): R8-renamed
// CameraX lambdas that no public API spells, and the constructor only they use. Its imports:
import android.util.Log

import androidx.camera.camera2.internal.Camera2CameraControlImpl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProcessor
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.Timebase
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.InternalImageProcessor
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.SurfaceProcessorNode
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.camera.video.internal.encoder.EncoderImpl
import androidx.concurrent.futures.CallbackToFutureAdapter

import unnamed.ListenableFuture

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

    /**
     * Keeps the executor in second and the callback in third, with kind 1; branch 1 reads them
     * back in that swapped order.
     */
    constructor(
        stream: BufferedAudioStream,
        callback: AudioStream.AudioStreamCallback,
        executor: Executor,
    ) : this(stream, executor, callback, 1)

    // Its library kinds:
            0 -> AudioSource.b(
                first as AudioSource,
                second as Executor,
                third as AudioSource.AudioSourceCallback
            )
            // Passes third before second, because the constructor above stores the executor
            // second.
            1 -> BufferedAudioStream.e(
                first as BufferedAudioStream,
                third as AudioStream.AudioStreamCallback,
                second as Executor
            )
            /**
             * Unlike kind 1, this kind passes the fields in the order they are stored: first as
             * the control, second as the executor and third as the capture callback. If any field
             * holds a value of another type, its cast throws ClassCastException before the call is
             * made.
             */
            3 -> Camera2CameraControlImpl.h(
                first as Camera2CameraControlImpl,
                second as Executor,
                third as CameraCaptureCallback
            )
            /**
             * Kinds 6 and 7 have the same shape: a processor followed by two Runnables. If second
             * and third were swapped when stored, both casts would still succeed, and the two
             * Runnables would simply be handed over in the other order.
             */
            6 -> DefaultSurfaceProcessor.m(
                first as DefaultSurfaceProcessor,
                second as Runnable,
                third as Runnable
            )
            /**
             * Only the receiver's type separates this branch from kind 6, so a
             * DefaultSurfaceProcessor stored under kind 7 fails at the first cast.
             */
            7 -> DualSurfaceProcessor.a(
                first as DualSurfaceProcessor,
                second as Runnable,
                third as Runnable
            )
            /**
             * The star-projected cast checks only that second is an ArrayList, and its elements
             * are not inspected here.
             */
            8 -> EncoderImpl.o(
                first as EncoderImpl,
                second as ArrayList<*>,
                third as Runnable
            )
            /**
             * Like kind 3, this branch takes the executor from second and the callback from third,
             * and passes them straight through in that order.
             */
            9 -> ImageCapture.d(
                first as ImageCapture,
                second as Executor,
                third as ImageCapture.OnImageCapturedCallback
            )
            /**
             * As with kind 8, the cast to Completer<*> checks only the class, so the completer's
             * type argument is not checked at this point.
             */
            10 -> InternalImageProcessor.b(
                first as InternalImageProcessor,
                second as ImageProcessor.Request,
                third as CallbackToFutureAdapter.Completer<*>
            )
            /**
             * Recorder, SurfaceRequest and Timebase are three unrelated types, so any mix-up among
             * the stored fields fails at a cast rather than inside the call.
             */
            13 -> Recorder.e(
                first as Recorder,
                second as SurfaceRequest,
                third as Timebase
            )
            /**
             * Map.Entry<*, *> checks only that third is an entry, and leaves both its key and
             * value types unchecked here.
             */
            14 -> SurfaceProcessorNode.a(
                first as SurfaceProcessorNode,
                second as SurfaceEdge,
                third as Map.Entry<*, *>
            )
            else -> VideoCapture.e(
                first as AtomicBoolean,
                second as SessionConfig.Builder,
                third as CameraCaptureCallback
            )
