/*
 * Checks the settings screen that SettingsActivity builds: every expected preference is present
 * with the right first summaries, login fields are validated and stored only in the SecureStore,
 * and a changed port reaches the main screen. panel builds the activity and returns its
 * SettingsPanel fragment. type mimics the edit dialog by saving a value only when the change
 * listener accepts it.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.activities.MainActivity;
import com.github.sysaza.androidipcamera.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.SecureStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Every key the screen must contain, the status entry included; a missing key fails with that
     * key as the message.
     */
    private static final String[] KEYS = {"status", "server_port", "rtsp_enabled", "rtsp_port",
            "listen_interface", "enable_auth", "auth_username", "auth_password", "tls_enabled",
            "tls_version", "certificate_path", "certificate_password", "camera_id", "stream_fps",
            "stream_bitrate", "stream_bitrate_mode", "stream_keyframe_interval", "audio_gain",
            "recording_mode", "recording_segment_minutes", "recording_storage_uri",
            "motion_sensitivity", "notify_on_motion", "night_mode", "night_grayscale",
            "night_grayscale_follow", "night_torch_mode", "auto_night_camera_ae_threshold",
            "osd_enabled", "osd_time", "osd_date", "osd_battery", "osd_wifi", "osd_temperature",
            "osd_camera_name_enabled", "osd_camera_name", "opentunnel_enabled", "opentunnel_api_url",
            "auto_start_on_boot"};

    /**
     * setup() takes the activity through its lifecycle so the fragment is attached at
     * android.R.id.content.
     */
    private static SettingsActivity.SettingsPanel panel() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsActivity.SettingsPanel)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What the settings dialog does with a typed value. */
    private static void type(EditTextPreference pref, String value) {
        // A rejected value is never written, which lets the test check that invalid input is not
        // saved.
        if (pref.callChangeListener(value)) pref.setText(value);
    }

    @Test
    public void settingsScreenShowsEveryPreferenceAndTheStatus() {
        SettingsActivity.SettingsPanel panel = panel();
        assertNotNull(panel.getListView());
        for (String key : KEYS) assertNotNull(key, panel.findPreference(key));
        assertEquals("Streaming: off\nLogin: not set",
                panel.findPreference("status").getSummary().toString());
        assertEquals("All interfaces", panel.findPreference("listen_interface").getSummary());
    }

    @Test
    public void credentialsAreCheckedAndKeptOnlyInTheSecureStore() {
        SettingsActivity.SettingsPanel panel = panel();
        EditTextPreference user = panel.findPreference("auth_username");
        EditTextPreference password = panel.findPreference("auth_password");
        SecureStore store = new SecureStore(panel.requireContext());

        // The space and the '!' break the username rule, so this shows a toast and stores nothing.
        type(user, "bad name!");
        assertEquals("Username must be 1-50 characters, letters/numbers/hyphens/underscores only",
                ShadowToast.getTextOfLatestToast());
        type(password, "Sh0rt");
        assertEquals("Password must be 8-128 characters with uppercase, lowercase, and number",
                ShadowToast.getTextOfLatestToast());
        // "Sh0rt" is too short and "password1" has no uppercase letter, so with the username this
        // makes three toasts and no stored login.
        type(password, "password1");
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(store.read("secure_username", null));
        assertNull(store.read("secure_password", null));

        // Valid values land in the SecureStore under the secure_ keys, and the password summary is
        // masked as "***".
        type(user, "cam_user-1");
        type(password, "Passw0rd1");
        assertEquals("cam_user-1", store.read("secure_username", null));
        assertEquals("Passw0rd1", store.read("secure_password", null));
        assertEquals("***", password.getSummary());
        // refreshStatus rebuilds the status summary from the stored login, so it now ends with
        // "Login: set".
        panel.refreshStatus();
        assertTrue(panel.findPreference("status").getSummary().toString().endsWith("Login: set"));
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(panel.requireContext());
        // Neither value may appear anywhere in the default SharedPreferences.
        assertFalse(plain.getAll().containsValue("cam_user-1"));
        assertFalse(plain.getAll().containsValue("Passw0rd1"));
    }

    @Test
    public void aChangedPortIsReadByTheMainScreen() {
        // The accepted port is saved through the preference itself, so a MainActivity started
        // afterwards shows an address ending in ":8081".
        type(panel().findPreference("server_port"), "8081");
        MainActivity main = new AppHost().start();
        String address = ((TextView) main.findViewById(R.id.ipAddressText)).getText().toString();
        assertTrue(address, address.endsWith(":8081"));
    }
}
