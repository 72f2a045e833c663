/*
 * Repeatedly checks the streaming notification channel from a coroutine and tells the service once
 * when that channel is blocked.
 */
package unnamed

import android.app.NotificationManager

import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ChannelImportanceWatcher(private val service: StreamingService) {

    // Polls the notification channel every 5 s and notifies the service once it has been disabled.
    suspend fun watch(scopeIn: CoroutineScope) {
        while (scopeIn.isActive) {
            val channel = NotificationHelper.getStreamingChannel(service.getSystemService(NotificationManager::class.java))
            // A null channel counts as not blocked, so polling just continues.
            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                service.onNotificationChannelBlocked()
                break
            }
            // Cancelling the scope also interrupts this delay, ending the loop.
            delay(5_000)
        }
    }
}
