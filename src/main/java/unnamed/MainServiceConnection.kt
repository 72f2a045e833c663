/*
 * Links the main activity to the bound streaming service. On connect, it stores the service on the
 * activity and installs the frame, state and log callbacks before calling initialize(). It then
 * refreshes the service's state and picks the preview target: the viewfinder when idle, or none
 * while a stream runs. While previewPaused is set, the preview is left as it is. On disconnect,
 * the activity's service reference and bound flag are cleared.
 */
package unnamed

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.github.sysaza.androidipcamera.activities.MainActivity

internal class MainServiceConnection(
    private val activity: MainActivity
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // The cast throws ClassCastException if the binder is not a StreamingBinder.
        val streamingService = (binder as StreamingBinder).service
        activity.streamingService = streamingService
        activity.serviceBound = true
        streamingService.frameCallback = CameraCallback(activity, 0)
        streamingService.stateCallback = CameraCallback(activity, 1)
        streamingService.logListener = ValueMapper(11)
        // The callbacks are assigned before initialize() runs.
        streamingService.initialize()

        activity.streamingService?.refreshState()
        // A null service or a null isStreaming counts as not streaming.
        val streaming = activity.streamingService?.isStreaming == true
        if (!activity.previewPaused) {
            if (streaming) {
                // The running stream keeps the camera; detach the on-screen preview.
                activity.streamingService?.setPreviewSurfaceProvider(null)
            } else {
                // Not streaming: attach the viewfinder as preview.
                activity.streamingService?.setPreviewSurfaceProvider(activity.viewBinding.viewFinder.surfaceProvider)
            }
        }
        // Gets the inverse of the streaming state, so it is true while idle.
        activity.updateControls(!streaming)
        activity.refreshUi()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        activity.serviceBound = false
        activity.streamingService = null
    }
}
