/*
 * Handles taps on MainActivity controls; the action byte given at construction picks the
 * behaviour. Codes 0 and 3 open web pages, 1 opens settings, 2 toggles streaming and 4 switches
 * camera. Any other code runs the OpenTunnel flow. That flow checks in order a preference, the
 * auth settings and whether the native library is loaded. It then either launches a StreamingTask
 * on the bound service's lifecycleScope or starts StreamingService with an intent action.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.github.sysaza.androidipcamera.StreamingService
import com.github.sysaza.androidipcamera.activities.MainActivity
import com.github.sysaza.androidipcamera.activities.SettingsActivity
import com.github.sysaza.androidipcamera.opentunnel.OpenTunnelNative

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ClickAction(private val activity: MainActivity, private val action: Byte) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action.toInt()) {
            0 -> {
                try {
                    // With no app able to handle ACTION_VIEW, startActivity throws
                    // ActivityNotFoundException, and the catch turns it into a toast instead of a
                    // crash.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, "https://github.com/sponsors/example-maintainer".toUri()))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "No web browser found", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                activity.startActivity(
                    Intent(
                        activity,
                        SettingsActivity::class.java
                    )
                )
            }
            2 -> {
                activity.toggleStreaming()
            }
            3 -> {
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://app-homepage.example".toUri()
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "No web browser found", Toast.LENGTH_SHORT).show()
                }
            }
            4 -> {
                activity.switchCamera()
            }
            else -> {
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                // A missing preference counts as enabled because the default is true; when it is
                // false the tap does nothing.
                if (!prefs.getBoolean("opentunnel_enabled", true)) {
                    return
                }

                // Validate the OpenTunnel settings before allowing a connection
                val authError = CameraRecordingUtils.validateOpenTunnelAuth(activity)
                // An auth error stops the flow before any connection: the message is shown and
                // settings open so the user can correct it.
                if (authError != null) {
                    Toast.makeText(activity, authError, Toast.LENGTH_LONG).show()
                    activity.startActivity(Intent(activity, SettingsActivity::class.java))
                } else if (!OpenTunnelNative.isLoaded) {
                    // A null reason falls back to the fixed message below.
                    val reason = StreamUtils.getOpenTunnelLoadError()
                    Toast.makeText(
                        activity,
                        reason ?: "OpenTunnel is unavailable on this build",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Recorded before the status check, so it is saved on every tap that gets past
                    // validation and loading.
                    prefs.edit { putBoolean("opentunnel_setup_tapped", true) }
                    // Uses the bound service when there is one; if the flag is set but
                    // streamingService is null, the activity is passed instead.
                    val status = StreamUtils.getOpenTunnelStatus(
                        if (activity.serviceBound) activity.streamingService ?: activity else activity
                    )
                    // The intent action is used only when the service is not bound; the bound path
                    // runs StreamingTask kind 17 or 16 instead.
                    val action =
                        if (status.registered) "com.github.sysaza.androidipcamera.OPEN_TUNNEL_CONNECT"
                        else "com.github.sysaza.androidipcamera.OPEN_TUNNEL_REGISTER"

                    // If the service is bound, run the action on it directly.
                    // Otherwise start the service with the action intent.
                    val service = activity.streamingService
                    // Both the flag and a non-null service are needed; a set flag with a null
                    // service falls through to startService.
                    if (activity.serviceBound && service != null) {
                        if (status.registered) {
                            service.lifecycleScope.launch(
                                Dispatchers.IO,
                                block = StreamingTask(service, 17)
                            )
                        } else {
                            service.lifecycleScope.launch(
                                Dispatchers.IO,
                                block = StreamingTask(service, 16)
                            )
                        }
                    } else {
                        activity.startService(Intent(activity, StreamingService::class.java).setAction(action))
                    }
                    // launch returns at once, so the refresh may run before the StreamingTask has
                    // finished.
                    activity.refreshOpenTunnelStatus()
                }
            }
        }
    }
}
