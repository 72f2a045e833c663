/*
 * Forwards a camera-restart broadcast from the system to the activity's streaming service.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.github.sysaza.androidipcamera.activities.MainActivity

/**
 * A BroadcastReceiver for handling camera restart actions.
 *
 * Restarts the camera through the streaming service if the activity is in a valid state,
 * passing the preview surface only when the service is not streaming.
 *
 * @property activity The MainActivity instance, used to access the streaming service and UI components.
 */
class CameraRestartReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, or any other action, fails this exact string match and is ignored.
        if (intent?.action == "com.github.sysaza.androidipcamera.RESTART_CAMERA") {
            // Broadcasts arriving while permissions are missing, the activity is hidden, or it is
            // closing are dropped without restarting.
            if (!activity.allPermissionsGranted() || !activity.visible || activity.closing) return

            // If streamingService is null, both branches do nothing through the safe calls.
            if (activity.streamingService?.isStreaming == true) {
                activity.streamingService?.startCamera(null)
            } else {
                activity.streamingService?.startCamera(activity.viewBinding.viewFinder.surfaceProvider)
            }
        }
    }
}
