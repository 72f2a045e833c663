package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager

object NotificationHelper {
    const val STREAMING_CHANNEL_ID = "streaming_service_channel"

    @JvmStatic
    fun getStreamingChannel(manager: NotificationManager): NotificationChannel? =
        manager.getNotificationChannel(STREAMING_CHANNEL_ID)
}
