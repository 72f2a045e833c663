/*
 * Keeps the streaming notification channel under one fixed id. createStreamingChannel registers it
 * at low importance and returns the NotificationManager for posting, while getStreamingChannel
 * returns null until that channel exists.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import com.github.sysaza.androidipcamera.R

object NotificationHelper {
    const val STREAMING_CHANNEL_ID = "streaming_service_channel"

    @JvmStatic
    fun getStreamingChannel(manager: NotificationManager): NotificationChannel? =
        manager.getNotificationChannel(STREAMING_CHANNEL_ID)

    /** Creates the streaming channel, or leaves it as the user set it if it exists. */
    fun createStreamingChannel(context: Context): NotificationManager {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                STREAMING_CHANNEL_ID,
                context.getString(R.string.streaming_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // Handing back the manager spares the caller a second system-service lookup before it
        // posts.
        return manager
    }
}
