package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.hardware.Camera;

import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.stubs.StandInLightSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AutoNightMode;
import unnamed.Camera1Controller;
import unnamed.CameraRecordingUtils;

@RunWith(RobolectricTestRunner.class)
public class NightModeTest {
    private final AppHost host = new AppHost();

    private Camera1Controller start(SharedPreferences.Editor settings) throws InterruptedException {
        // Committed before host.start so the service reads these settings as it comes up.
        settings.commit();
        host.start();
        Camera1Controller camera = (Camera1Controller) host.awaitCamera(null);
        // Runs queued main-thread work so settings applied after the camera opens are in place.
        host.idle(0);
        return camera;
    }

    private void lux(float value) {
        StandInLightSensor.setLux(value);
        host.idle(0);
    }

    /** Whether the camera's flash is in torch mode (Camera1's torch). */
    private static boolean torch(Camera1Controller camera) {
        // Reads the live parameters of the controller's Camera1 object, so the result reflects
        // what the app last set.
        return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.camera.getParameters().getFlashMode());
    }

    @Test
    public void autoNightTurnsOnBelowTheThresholdAndOffAboveIt() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Camera1Controller camera = start(prefs.edit().putBoolean("auto_night_enabled", true)
                .putInt("auto_night_lux_threshold", 10).putBoolean("night_mode", true)
                .putBoolean("night_mode_follow", true).putBoolean("night_grayscale_follow", true)
                .putString("night_torch_mode", "always"));
        StreamingService service = host.service.get();
        // The stand-in reports daylight (300 lux) when the service starts listening.
        assertEquals(Boolean.FALSE, AutoNightMode.nightState);
        assertFalse(CameraRecordingUtils.isNightModeActive(service));
        assertFalse(torch(camera));

        // 3 lux is below the threshold of 10, so night begins.
        lux(3);
        assertEquals(Boolean.TRUE, AutoNightMode.nightState);
        assertTrue(CameraRecordingUtils.isNightModeActive(service));
        assertTrue(CameraRecordingUtils.isNightGrayscale(service));
        assertTrue(torch(camera));
        assertEquals(Camera.Parameters.SCENE_MODE_NIGHT, camera.camera.getParameters().getSceneMode());
        lux(10); // at the threshold the state stays
        assertEquals(Boolean.TRUE, AutoNightMode.nightState);

        // 50 lux is above 10, so night ends and the settings that follow it turn off as well.
        lux(50);
        assertEquals(Boolean.FALSE, AutoNightMode.nightState);
        assertFalse(CameraRecordingUtils.isNightModeActive(service));
        assertFalse(CameraRecordingUtils.isNightGrayscale(service));
        assertFalse(torch(camera));

        // Without follow, night mode and grayscale keep their own settings in daylight.
        prefs.edit().putBoolean("night_mode_follow", false).putBoolean("night_grayscale_follow", false)
                .putBoolean("night_grayscale", true).commit();
        host.idle(0);
        // With follow off, the night_mode set at start keeps night mode on although the sensor
        // reports day, and night_grayscale now turns grayscale on by itself.
        assertTrue(CameraRecordingUtils.isNightModeActive(service));
        assertTrue(CameraRecordingUtils.isNightGrayscale(service));
        // With night mode on and torch mode 'always', the torch is lit in daylight as well.
        assertTrue(torch(camera));
    }

    @Test
    public void theMotionTorchLightsOnlyWhileMotionLasts() throws Exception {
        Camera1Controller camera = start(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("night_mode", true).putString("night_torch_mode", "motion"));
        assertFalse(torch(camera));
        // In 'motion' torch mode, motion starting lights the torch; the idle lets the service
        // apply it.
        host.service.get().onMotionChanged(true);
        host.idle(0);
        assertTrue(torch(camera));
        // Motion ending puts the torch out again.
        host.service.get().onMotionChanged(false);
        host.idle(0);
        assertFalse(torch(camera));
    }
}
