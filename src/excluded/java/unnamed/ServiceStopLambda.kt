/*
 * Stops the service's streaming, then, only if it still reports running, sets its state to 2 and,
 * with notifyOnStop, updates the status notifier.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

class ServiceStopLambda(@JvmField val service: StreamingService, @JvmField val notifyOnStop: Boolean) {
    suspend operator fun invoke() {
        service.stopStreaming()
        if (service.isServiceRunning) {
            StreamingService.updateState(service, 2)
            if (notifyOnStop) {
                service.statusNotifier?.update(true)
            }
        }
    }
}
