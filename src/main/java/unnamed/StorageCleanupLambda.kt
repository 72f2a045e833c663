/*
 * Runs one storage cleanup pass by calling CameraRecordingUtils.deleteOldestRecordings with the
 * service, retainCount and a StorageTaskLambda; the two kind branches differ only in that lambda's
 * byte and in whether the deletion count is logged.
 */
package unnamed

import android.util.Log
import com.github.sysaza.androidipcamera.StreamingService
import kotlinx.coroutines.CoroutineScope

/** Runs the storage cleanup of old recordings. */
class StorageCleanupLambda(
    @JvmField val kind: Byte,
    @JvmField val retainCount: Int,
    @JvmField val service: StreamingService,
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        // Kind 0 takes the first branch and every other value takes the else branch, so no kind is
        // rejected.
        when (kind.toInt()) {
            0 -> {
                try {
                    CameraRecordingUtils.deleteOldestRecordings(
                        service,
                        retainCount,
                        StorageTaskLambda(service, 19.toByte())
                    )
                } catch (e: Exception) {
                    // Failures are caught and only logged, so the call still returns Unit.
                    Log.w("StreamingService", "Storage cleanup failed: ${e.message}")
                }
                return Unit
            }
            else -> {
                try {
                    val deleted = CameraRecordingUtils.deleteOldestRecordings(
                        service,
                        retainCount,
                        StorageTaskLambda(service, 20.toByte())
                    )
                    // A count of zero or less stays silent; deleting 3 logs "Storage cleanup
                    // deleted 3 old recording(s)".
                    if (deleted > 0) {
                        service.logCallback?.invoke("Storage cleanup deleted $deleted old recording(s)")
                    }
                } catch (e: Exception) {
                    Log.w("StreamingService", "Storage cleanup failed: ${e.message}")
                }
                return Unit
            }
        }
    }
}
