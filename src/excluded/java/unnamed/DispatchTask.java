// Library-only kinds of unnamed.DispatchTask (src/main/java/unnamed/DispatchTask.java): R8-renamed
// CameraX/AndroidX/kotlinx lambdas that no public API spells, and the LocationManagerCompat default.
import android.location.Location;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.SafeCloseImageReaderProxy;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CameraRepository;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.camera.video.internal.BufferProvider;
import androidx.camera.video.internal.audio.AudioSource;
import androidx.camera.video.internal.encoder.EncoderImpl;
import androidx.camera.view.CameraController;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;
import androidx.lifecycle.DispatchQueue;
import androidx.window.embedding.ExtensionEmbeddingBackend;
import java.util.ArrayList;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.android.HandlerContext;
            /**
             * Each case casts the stored target and argument to the pair of types its kind was
             * built with, passes both to one static method, and then returns, so no case falls
             * through to the next. A kind whose target or argument has any other type throws
             * ClassCastException at the cast, before the call is made.
             */
            case 0:
                AudioSource.d((AudioSource) this.target, (BufferProvider) this.argument);
                return;
            case 1:
                AudioSource.c((AudioSource.AudioSourceCallback) this.target, (Throwable) this.argument);
                return;
            case 2:
                /**
                 * Cases 2, 4, 11, 20 and 26 carry a CallbackToFutureAdapter.Completer, the handle
                 * that sets the result of a future made by that adapter.
                 */
                AudioSource.f((AudioSource) this.target, (CallbackToFutureAdapter.Completer) this.argument);
                return;
            case 3:
                AudioSource.i((AudioSource) this.target, (AudioSource.AudioSourceCallback) this.argument);
                return;
            case 4:
                Camera2CameraControlImpl.c((Camera2CameraControlImpl) this.target, (CallbackToFutureAdapter.Completer) this.argument);
                return;
            case 5:
                Camera2CameraControlImpl.e((Camera2CameraControlImpl) this.target, (CameraCaptureCallback) this.argument);
                return;
            case 8:
                CameraController.d((CameraController) this.target, (CameraSelector) this.argument);
                return;
            case 9:
                CameraRepository.a((CameraRepository) this.target, (CameraInternal) this.argument);
                return;
            /**
             * This kind passes its values in reverse order, argument first and target second, so
             * the CameraX instance is still the target and the completer is still the argument.
             */
            case 11: {
                CameraX camera = (CameraX) this.target;
                CameraX.b((CallbackToFutureAdapter.Completer) this.argument, camera);
                return;
            }
            case 13:
                ConstantObservable.a((ConstantObservable) this.target, (Observable.Observer) this.argument);
                return;
            case 14:
                DefaultSurfaceProcessor.l((DefaultSurfaceProcessor) this.target, (SurfaceRequest) this.argument);
                return;
            case 15:
                DefaultSurfaceProcessor.g((DefaultSurfaceProcessor) this.target, (SurfaceOutput) this.argument);
                return;
            case 16: {
                // The fully qualified type is the same DeferrableSurface class that is imported.
                // Here too the call takes the tag string first and the surface second.
                androidx.camera.core.impl.DeferrableSurface surface = (androidx.camera.core.impl.DeferrableSurface) this.target;
                String tag = (String) this.argument;
                DeferrableSurface.c(tag, surface);
                return;
            }
            case 17:
                DispatchQueue.a((DispatchQueue) this.target, (Runnable) this.argument);
                return;
            case 18:
                DualSurfaceProcessor.g((DualSurfaceProcessor) this.target, (SurfaceRequest) this.argument);
                return;
            case 19:
                DualSurfaceProcessor.f((DualSurfaceProcessor) this.target, (SurfaceOutput) this.argument);
                return;
            case 20:
                EncoderImpl.m((EncoderImpl) this.target, (CallbackToFutureAdapter.Completer) this.argument);
                return;
            case 21:
                ExtensionEmbeddingBackend.SplitListenerWrapper.a((ExtensionEmbeddingBackend.SplitListenerWrapper) this.target, (ArrayList) this.argument);
                return;
            case 22:
                FragmentStrictMode.a((FragmentStrictMode.Policy) this.target, (Violation) this.argument);
                return;
            /**
             * Unlike case 22, the target here is a String and not a policy, so the two strict-mode
             * kinds are built with different targets.
             */
            case 23:
                FragmentStrictMode.b((String) this.target, (Violation) this.argument);
                return;
            case 24:
                /**
                 * The continuation is the target and the HandlerContext is the argument.
                 */
                HandlerContext.c((CancellableContinuation) this.target, (HandlerContext) this.argument);
                return;
            case 25:
                /**
                 * Both values have the same type, so a swapped pair would still pass the casts.
                 * The order comes only from how the kind was built.
                 */
                ImageAnalysis.b((SafeCloseImageReaderProxy) this.target, (SafeCloseImageReaderProxy) this.argument);
                return;
            case 26:
                LiveDataObservable.c((LiveDataObservable) this.target, (CallbackToFutureAdapter.Completer) this.argument);
                return;
            /**
             * Any kind that matches no case above lands here and is cast to a Consumer and a
             * Location. A value meant for another kind throws ClassCastException here rather than
             * being skipped.
             */
            default:
                LocationManagerCompat.a((Consumer) this.target, (Location) this.argument);
                return;
