/*
 * Passes the stored index to the service's listener, and does nothing while no listener is set.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

class ListenerNotifier(
    private val service: StreamingService,
    private val index: Int
) {
    operator fun invoke() {
        service.listener?.onIndexChanged(index)
    }
}
