// Library-only kinds of unnamed.CameraIdFilter (src/main/java/unnamed/CameraIdFilter.kt): R8-renamed
// CameraX lambdas that no public API spells. Their imports:
import androidx.camera.camera2.internal.concurrent.Camera2CameraCoordinator
import androidx.camera.core.impl.CameraInfoInternal
// Kind 0 and the default:
            0 -> Camera2CameraCoordinator.a(argument as String, availableCameraInfo)
            else -> CameraInfoInternal.a(argument as CameraInfoInternal, availableCameraInfo)
