/*
 * Robolectric tests that tap each main-screen button of MainActivity and check what changes in the
 * activity, in StreamingService and in the toasts. tap clicks a view of whichever activity is on
 * top and then idles the app, so posted work and activity starts finish before the checks.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.sysaza.androidipcamera.activities.MainActivity;
import com.github.sysaza.androidipcamera.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenControlsTest {
    private final AppHost host = new AppHost();

    private void tap(int id) {
        // The view is looked up on host.top() every time, so the tap goes to whichever activity is
        // in front.
        host.top().findViewById(id).performClick();
        host.idle(0);
    }

    @Test
    public void settingsOpensTheSettingsScreen() {
        host.start();
        tap(R.id.settingsButton);
        assertTrue(host.top() instanceof SettingsActivity);
    }

    @Test
    public void streamingTogglesTheServiceAndThePreview() {
        MainActivity activity = host.start();
        StreamingService service = host.service.get();
        // While the app is not streaming, the preview has a surface provider.
        assertNotNull(service.getPreviewSurfaceProvider());

        // The first tap starts streaming, removes the preview's surface provider and disables
        // settings, and the second tap restores all three.
        tap(R.id.streamButton);
        assertTrue(service.isStreaming());
        assertNull(service.getPreviewSurfaceProvider());
        assertFalse(activity.findViewById(R.id.settingsButton).isEnabled());

        tap(R.id.streamButton);
        assertFalse(service.isStreaming());
        assertNotNull(service.getPreviewSurfaceProvider());
        assertTrue(activity.findViewById(R.id.settingsButton).isEnabled());
    }

    @Test
    public void exitFinishesTheActivity() {
        MainActivity activity = host.start();
        tap(R.id.exitButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hidePreviewDetachesAndAttachesThePreview() {
        MainActivity activity = host.start();
        // Hiding the preview marks it paused and clears the surface provider, and a second tap
        // sets a provider again.
        tap(R.id.hidePreviewButton);
        assertTrue(activity.getPreviewPaused());
        assertNull(host.service.get().getPreviewSurfaceProvider());
        tap(R.id.hidePreviewButton);
        assertNotNull(host.service.get().getPreviewSurfaceProvider());
    }

    @Test
    public void aLinkWithNoBrowserShowsTheToast() {
        host.start();
        // With no browser available, both link buttons end in the same toast. The toast record is
        // reset before each tap, so each button has to show the toast itself.
        for (int id : new int[] {R.id.sponsorButton, R.id.homepageButton}) {
            ShadowToast.reset();
            tap(id);
            assertEquals("No web browser found", ShadowToast.getTextOfLatestToast());
        }
    }
}
