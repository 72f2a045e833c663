/*
 * Checks the app's broadcast and boot handling. CLOSE_APP finishes MainActivity and the service
 * stops itself; a channel-block notice raises a toast only for the streaming channel; boot posts a
 * notification only when auto_start_on_boot is on. Each test gets its own AppHost through the
 * field, so no app state carries over between tests.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {
    private final AppHost host = new AppHost();

    @Test
    public void closeAppFinishesTheActivityAndStopsTheService() {
        MainActivity activity = host.start();
        // Aimed at the app's package and followed by idle(0) so the receiver runs before the
        // asserts.
        host.app.sendBroadcast(new Intent(StreamingService.CLOSE_APP).setPackage(host.app.getPackageName()));
        host.idle(0);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }

    @Test
    public void aBlockedStreamingChannelIsReportedOnlyForThatChannel() {
        host.start();
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // The streaming channel is created already blocked, so the later notice describes a real
        // state.
        manager.createNotificationChannel(new NotificationChannel(
                NotificationHelper.STREAMING_CHANNEL_ID, "Streaming", NotificationManager.IMPORTANCE_NONE));
        // The first notice names a different channel, so no toast may appear yet.
        Intent blocked = new Intent(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED)
                .putExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID, "other_channel");
        host.app.sendBroadcast(blocked);
        host.idle(0);
        assertNull(ShadowToast.getTextOfLatestToast());

        // The same intent is sent again; putExtra replaces the channel id with the streaming one.
        host.app.sendBroadcast(blocked.putExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID,
                NotificationHelper.STREAMING_CHANNEL_ID));
        host.idle(0);
        assertEquals(host.app.getString(R.string.channel_blocked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootPostsTheOpenAppNotificationOnlyWithTheSettingOn() {
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Called directly, without host.start; with auto_start_on_boot unset the setting counts as
        // off and nothing is posted.
        new BootReceiver().onReceive(host.app, boot);
        assertEquals(0, shadowOf(manager).size());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("auto_start_on_boot", true).commit();
        new BootReceiver().onReceive(host.app, boot);
        assertNotNull(shadowOf(manager).getNotification(BootReceiver.BOOT_NOTIFICATION_ID));
        // Even with the setting on, boot only posts the notification and starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
