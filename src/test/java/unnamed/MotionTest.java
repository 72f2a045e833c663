/*
 * Checks motion detection on 96×72 grey frames. Each frame holds a 24×24 block, and moving the
 * block or changing its luma is the change the detector sees. Frames go straight to the detector
 * of the running service with rising timestamps in ms. The tests then check the listener calls,
 * the detector's motion flag, and the notification posted by the motion monitor under the
 * sensitivity and notification preferences.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    private static final int W = 96;
    private static final int H = 72;
    private final AppHost host = new AppHost();

    /** A grey frame with a square block of the given luma at x. */
    private static LumaPlane frame(int blockX, int luma) {
        byte[] bytes = new byte[W * H];
        // The background luma is 100, so a block at 100 does not stand out from it.
        Arrays.fill(bytes, (byte) 100);
        for (int y = 16; y < 40; y++) {
            // The block covers rows 16–39 and 24 columns from blockX, so blockX must be at most 72
            // to stay inside the width.
            for (int x = blockX; x < blockX + 24; x++) bytes[y * W + x] = (byte) luma;
        }
        return new LumaPlane(bytes, 0);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    @Test
    public void aMovedBlockIsMotionAndStillFramesAreNot() {
        host.start();
        List<Boolean> changes = new ArrayList<>();
        // The listener returns Unit because it implements a Kotlin function type.
        host.service.get().getMotionListeners().add(moving -> { changes.add(moving); return kotlin.Unit.INSTANCE; });
        MotionDetector detector = host.service.get().getMotionMonitor().getDetector();
        detector.processFrame(frame(8, 200), W, H, W, 1, 0);
        detector.processFrame(frame(8, 200), W, H, W, 1, 200);
        // Two identical frames produce no change.
        assertTrue(changes.isEmpty());
        // The block moves from columns 8–31 to 56–79; the two areas do not overlap, so two regions
        // change and motion is reported.
        detector.processFrame(frame(56, 200), W, H, W, 1, 400);
        assertEquals(List.of(true), changes);
        // An unchanged frame once MOTION_HOLD_MS has passed ends the motion, and false is
        // reported.
        detector.processFrame(frame(56, 200), W, H, W, 1, 400 + MotionDetector.MOTION_HOLD_MS);
        assertEquals(List.of(true, false), changes);
    }

    @Test
    public void sensitivitySetsHowLargeAChangeIsMotion() {
        host.start();
        MotionDetector detector = host.service.get().getMotionMonitor().getDetector();
        prefs().edit().putString("motion_sensitivity", "1").commit();
        detector.processFrame(frame(8, 100), W, H, W, 1, 0);
        // At sensitivity 1 a block change of 20 luma levels (100 to 120) is not motion.
        detector.processFrame(frame(8, 120), W, H, W, 1, 200);
        assertFalse(detector.getMotion());
        prefs().edit().putString("motion_sensitivity", "10").commit();
        // At sensitivity 10 the same 20-level change, now from 120 back to 100, is motion.
        detector.processFrame(frame(8, 100), W, H, W, 1, 400);
        assertTrue(detector.getMotion());
    }

    @Test
    public void motionIsNotifiedOnlyWhenNotifyOnMotionIsOn() {
        host.start();
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        MotionMonitor monitor = host.service.get().getMotionMonitor();
        prefs().edit().putString("recording_mode", "continuous").putBoolean("notify_on_motion", false).commit();
        // Continuous recording with notify_on_motion off leaves the monitor disabled, so motion
        // posts nothing.
        assertFalse(monitor.isEnabled());
        monitor.getDetector().processFrame(frame(8, 200), W, H, W, 1, 0);
        monitor.getDetector().processFrame(frame(56, 200), W, H, W, 1, 200);
        assertNull(shadowOf(manager).getNotification(MotionMonitor.NOTIFICATION_ID));

        prefs().edit().putBoolean("notify_on_motion", true).commit();
        assertTrue(monitor.isEnabled());
        // Moving the block back after the hold time creates a new motion, which posts the
        // notification now that the monitor is enabled.
        monitor.getDetector().processFrame(frame(56, 200), W, H, W, 1, 200 + MotionDetector.MOTION_HOLD_MS);
        monitor.getDetector().processFrame(frame(8, 200), W, H, W, 1, 400 + MotionDetector.MOTION_HOLD_MS);
        assertNotNull(shadowOf(manager).getNotification(MotionMonitor.NOTIFICATION_ID));
    }
}
