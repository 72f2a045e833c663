/*
 * Checks the rules inside small helpers against fixed inputs. The helpers cover parsing of HTTP
 * Range headers, the credential check before opening a tunnel, reading the recording mode from
 * preferences, and building the H.264 encoder settings from the bitrate and keyframe preferences.
 * range() turns each parse result into short text so that every case can be compared with
 * assertEquals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    private static String range(String header, long size) {
        // parseRangeHeader is reached through the Companion object of CryptoUtils.
        CryptoUtils result = CryptoUtils.Companion.parseRangeHeader(header, size);
        if (result instanceof PartialRange) {
            // Both bounds are inclusive: "bytes=2-5" on a 10-byte file gives 2-5, which is four
            // bytes.
            return ((PartialRange) result).getRange().getFirst() + "-" + ((PartialRange) result).getRange().getLast();
        }
        // Any result type other than the three checked here maps to "?", so it fails every
        // expected value.
        return result == RangeUnsatisfiable.INSTANCE ? "416" : result == RangeInvalid.INSTANCE ? "invalid" : "?";
    }

    @Test
    public void rangeHeaderParsing() {
        assertEquals("0-999", range("bytes=0-", 1000));
        assertEquals("500-999", range("bytes=500-", 1000));
        // A suffix range counts from the end: the last 200 of 1000 bytes are 800-999.
        assertEquals("800-999", range("bytes=-200", 1000));
        // A suffix longer than the file is cut down to the whole file.
        assertEquals("0-999", range("bytes=-5000", 1000));
        // An end past the file is cut to the last byte, 999.
        assertEquals("900-999", range("bytes=900-2000", 1000));
        // A start equal to the size, or an empty suffix, cannot be served at all: 416.
        assertEquals("416", range("bytes=1000-", 1000));
        assertEquals("416", range("bytes=-0", 1000));
        assertEquals("invalid", range(null, 1000));
        assertEquals("invalid", range("items=0-1", 1000));
        // Lists of ranges, start greater than end, and non-numeric bounds are rejected as invalid
        // rather than 416.
        assertEquals("invalid", range("bytes=0-1,5-9", 1000));
        assertEquals("invalid", range("bytes=9-3", 1000));
        assertEquals("invalid", range("bytes=a-", 1000));
    }

    @Test
    public void openTunnelNeedsAuthAndCredentials() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("enable_auth", false).commit();
        // A non-null result is an error. It is returned while auth is off and while the password
        // is missing.
        assertNotNull(CameraRecordingUtils.validateOpenTunnelAuth(context));
        prefs.edit().putBoolean("enable_auth", true).commit();
        SecureStore store = new SecureStore(context);
        store.write("secure_username", "admin");
        assertNotNull(CameraRecordingUtils.validateOpenTunnelAuth(context));
        store.write("secure_password", "  ");
        // A password of only whitespace counts as missing.
        assertNotNull(CameraRecordingUtils.validateOpenTunnelAuth(context));
        store.write("secure_password", "Secret123");
        assertNull(CameraRecordingUtils.validateOpenTunnelAuth(context));
    }

    @Test
    public void recordingModeReading() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing set the mode is "off"; the older motion_detection_enabled flag alone gives
        // "motion".
        assertEquals("off", StreamUtils.getRecordingMode(context));
        prefs.edit().putBoolean("motion_detection_enabled", true).commit();
        assertEquals("motion", StreamUtils.getRecordingMode(context));
        prefs.edit().putString("recording_mode", "unknown").commit();
        // An unknown recording_mode does not override that flag, so the result stays "motion".
        assertEquals("motion", StreamUtils.getRecordingMode(context));
        prefs.edit().putString("recording_mode", " Record ").commit();
        // The value is trimmed and matched without regard to case, and "record" gives
        // "continuous".
        assertEquals("continuous", StreamUtils.getRecordingMode(context));
        prefs.edit().putString("recording_mode", "demand").commit();
        assertEquals("off", StreamUtils.getRecordingMode(context));
        prefs.edit().putString("recording_mode", "nvr").commit();
        // "nvr" gives "always_on" and does not notify on motion; "notify" does.
        assertEquals("always_on", StreamUtils.getRecordingMode(context));
        assertEquals(false, StreamUtils.shouldNotifyOnMotion(context));
        prefs.edit().putString("recording_mode", "notify").commit();
        assertEquals(true, StreamUtils.shouldNotifyOnMotion(context));
    }

    @Test
    public void bitrateAndKeyframeSettings() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        VideoLimits caps = StreamUtils.getH264EncoderCaps();
        // A second call returns the same instance, so the capabilities are looked up once and
        // cached.
        assertSame(caps, StreamUtils.getH264EncoderCaps());

        EncoderConfig auto = CameraRecordingUtils.encoderConfig(prefs, 640, 480, 30);
        // Automatic bitrate is width × height × fps × 0.2 clamped to the encoder range: 640 × 480
        // × 30 × 0.2 = 1,843,200.
        long expectedAuto = Math.max(caps.getMinBitrate(), Math.min(caps.getMaxBitrate(), Math.round(640.0 * 480 * 30 * 0.2)));
        assertEquals(new EncoderConfig((int) expectedAuto, 2, 1), auto);

        prefs.edit().putString("stream_bitrate", "2000").putString("stream_bitrate_mode", " VBR ")
                .putString("stream_keyframe_interval", "500").commit();
        EncoderConfig set = CameraRecordingUtils.encoderConfig(prefs, 640, 480, 30);
        // "2000" is read in kbps, so 2,000,000 is the value clamped to the encoder range.
        assertEquals(Math.max(caps.getMinBitrate(), Math.min(caps.getMaxBitrate(), 2_000_000)), set.getBitrate());
        // " VBR " is trimmed and gives mode 1, and a keyframe interval of 500 comes back as 120.
        assertEquals(1, set.getBitrateMode());
        assertEquals(120, set.getKeyframeInterval());

        prefs.edit().putString("stream_bitrate", "9000").putString("stream_bitrate_mode", "cbr")
                .putString("stream_keyframe_interval", "x").commit();
        // With this set of values (bitrate 9000, mode cbr, interval "x") the whole config falls
        // back to the automatic one.
        assertEquals(auto, CameraRecordingUtils.encoderConfig(prefs, 640, 480, 30));
    }
}
