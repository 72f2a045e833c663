/*
 * Runs one camera or streaming action on the service, chosen by a type byte. The two secondary
 * constructors fix either the type or the resumed flag.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

// type selects the action to run; resumed is only read by type 2
public class StreamingCoroutine(private val service: StreamingService, private val type: Byte, private val resumed: Boolean) {
    /**
     * Pins type to 2, the only branch that reads resumed.
     */
    public constructor(service: StreamingService, resumed: Boolean) : this(service, 2, resumed)

    /**
     * Resumed defaults to false, which the type 2 branch ignores anyway.
     */
    public constructor(service: StreamingService, type: Byte) : this(service, type, false)

    public suspend fun run() {
        when(type.toInt()) {
            0 -> service.startCamera(true)
            1 -> {
                // The callback fires before the branch, whichever of the three paths follows.
                service.cameraCallback?.invoke()
                // An active session is stopped first; otherwise streaming only gets status 3, and
                // only an idle service restarts the camera.
                if (service.session?.isActive == true) service.stopSession()
                else if (service.isStreaming) service.updateStatus(3)
                else service.restartCamera()
            }
            // When not streaming, type 2 does nothing.
            2 -> if (service.isStreaming) {
                service.updateStatus(2)
                if (resumed) service.controller?.update(true)
            }
            else -> service.restartCamera()
        }
    }
}
