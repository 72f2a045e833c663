package unnamed

import com.github.sysaza.androidipcamera.activities.MainActivity

/**
 * The service's callbacks into the main screen, run on its main thread. Kind 0 (frameCallback)
 * refreshes what the screen shows of the stream; kind 1 (stateCallback) gets whether the service
 * streams, and enables the controls only while it does not.
 */
class CameraCallback(private val activity: MainActivity, private val kind: Byte) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        activity.runOnUiThread {
            if (kind == 1.toByte()) activity.updateControls(value != true)
            activity.refreshUi()
        }
    }
}
