package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService
import com.github.sysaza.androidipcamera.activities.MainActivity

import java.text.DateFormat
import java.util.Date

/**
 * The service's motion monitor: frames reach its detector (at most five a second, throttled by
 * lastFrameMillis in the callers) while something needs motion, and each start or end of motion
 * is handed to what reacts to it.
 */
class MotionMonitor(private val service: StreamingService) {
    val detector = MotionDetector(service) { onMotion(it) }

    @Volatile
    var lastFrameMillis = 0L

    /** Motion is looked for while it notifies or records (StreamUtils) or lights the torch. */
    fun isEnabled(): Boolean =
        StreamUtils.shouldNotifyOnMotion(service) ||
            PreferenceManager.getDefaultSharedPreferences(service).getString("night_torch_mode", null) == "motion"

    private fun onMotion(moving: Boolean) {
        service.log(if (moving) "Motion detected" else "Motion ended")
        if (moving && StreamUtils.shouldNotifyOnMotion(service)) notifyMotion()
        service.onMotionChanged(moving)
    }

    private fun notifyMotion() {
        val manager = service.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, service.getString(R.string.motion_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            service, 0, Intent(service, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(service.getString(R.string.motion_detected))
                .setContentText(DateFormat.getTimeInstance().format(Date()))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }

    companion object {
        const val CHANNEL_ID = "motion_channel"
        const val NOTIFICATION_ID = 3
    }
}
