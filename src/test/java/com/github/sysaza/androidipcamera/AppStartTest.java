/*
 * Starts the app through AppHost and checks that MainActivity has its main controls, is bound to
 * the very service the host tracks, and that this service went to the foreground with notification
 * id 1 on the streaming_service_channel.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.github.sysaza.androidipcamera.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityBindsTheServiceThatRunsInTheForeground() {
        AppHost host = new AppHost();
        MainActivity activity = host.start();

        // Each listed id must resolve to a view in the started activity; a layout that drops one
        // fails here.
        for (int id : new int[] {R.id.exitButton, R.id.hidePreviewButton, R.id.ipAddressText,
                R.id.noClientMessage, R.id.settingsButton, R.id.topRightButtonBar, R.id.viewFinder}) {
            assertNotNull(activity.findViewById(id));
        }
        assertTrue(activity.getServiceBound());
        // assertSame demands the same service instance, not merely an equal one.
        assertSame(host.service.get(), activity.getStreamingService());
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("streaming_service_channel", notification.getChannelId());
        assertEquals(1, shadowOf(host.service.get()).getLastForegroundNotificationId());
    }
}
