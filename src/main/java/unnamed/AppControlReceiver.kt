/*
 * Handles broadcasts for either a MainActivity or a StreamingService, chosen by kind. Kind 0
 * closes the activity's task when the close-app action arrives. Any other kind watches for the
 * streaming notification channel being blocked and tells the service.
 */
package unnamed

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build

import com.github.sysaza.androidipcamera.StreamingService
import com.github.sysaza.androidipcamera.activities.MainActivity

class AppControlReceiver(
    private val owner: ContextWrapper,
    private val kind: Byte
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Only kind 0 treats owner as MainActivity. Any other kind casts it to StreamingService,
        // which throws ClassCastException if it is not one.
        if (kind == 0.toByte()) {
            if (intent?.action == StreamingService.CLOSE_APP) {
                (owner as MainActivity).finishAndRemoveTask()
            }
            return
        }

        val service = owner as StreamingService
        // The channel block-state action and its extras exist only from API 28, so older devices
        // ignore every broadcast here.
        if (Build.VERSION.SDK_INT >= 28) {
            val isBlockStateChange = intent?.action == NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED
            if (isBlockStateChange && intent?.getStringExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID) == NotificationHelper.STREAMING_CHANNEL_ID) {
                val notificationManager = service.getSystemService(NotificationManager::class.java)
                val channel = NotificationHelper.getStreamingChannel(notificationManager)
                // The same action fires on both blocking and unblocking, so the live importance is
                // re-read. Only IMPORTANCE_NONE counts as blocked.
                if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    service.onNotificationChannelBlocked()
                }
            }
        }
    }
}
