/*
 * Checks a username or password typed into a settings preference, with mode choosing which one,
 * and saves accepted values in SecureStore under secure_username or secure_password. On success it
 * updates the given preference's summary and calls the activity's onCredentialsChanged. Invalid
 * input gets a long toast. Every path returns false, so the preference framework never writes the
 * value itself.
 */
package unnamed;

import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.github.sysaza.androidipcamera.activities.SettingsActivity;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CredentialChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.SettingsActivityHelper activity;
    public final SecureStore secureStore;
    public final EditTextPreference summaryPreference;
    public final byte mode;

    public CredentialChangeListener(SettingsActivity.SettingsActivityHelper activity, SecureStore secureStore,
                                    EditTextPreference pref, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.secureStore = secureStore;
        this.summaryPreference = pref;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (mode) {
            case 0: // Username mode
                String newVal = newValue.toString();
                // An empty username skips the checks and is stored, which clears it. A non-empty
                // one must be at most 50 characters and match the character class in full.
                // Example: "cam_1" is stored, while "cam 1" is rejected because of the space.
                if (newVal.length() > 0 &&
                        (newVal.length() <= 0 || newVal.length() > 50 ||
                                !new Regex("^[a-zA-Z0-9_-]+$").matches(newVal))) {
                    Logger.showToast(activity,
                            "Username must be 1-50 characters, letters/numbers/hyphens/underscores only",
                            Toast.LENGTH_LONG);
                    return false;
                }
                secureStore.putString("secure_username", newVal);
                // The regex rejects spaces, so only the empty string can reach the "Not set"
                // branch.
                String displayVal = StringsKt.isBlank(newVal) ? "Not set" : newVal;
                summaryPreference.setSummary(displayVal);
                activity.onCredentialsChanged();
                return false; // Kept only in secureStore, never in the plain preferences

            default: // Password mode
                String passVal = newValue.toString();
                // An empty password is ignored: nothing is stored, no toast appears, and the
                // summary is left unchanged.
                if (passVal.length() != 0) {
                    // Needs 8 to 128 characters with at least one uppercase letter, one lowercase
                    // letter and one digit anywhere. Example: "Camera123" passes, while
                    // "camera123" fails because it has no uppercase letter.
                    boolean isValid = passVal.length() >= 8 && passVal.length() <= 128
                            && new Regex("[A-Z]").containsMatchIn(passVal)
                            && new Regex("[a-z]").containsMatchIn(passVal)
                            && new Regex("[0-9]").containsMatchIn(passVal);

                    if (isValid) {
                        secureStore.putString("secure_password", passVal);
                        // The summary shows a fixed mask, so the password and its length never
                        // appear in the UI.
                        summaryPreference.setSummary("***");
                        activity.onCredentialsChanged();
                    } else {
                        Logger.showToast(activity,
                                "Password must be 8-128 characters with uppercase, lowercase, and number",
                                Toast.LENGTH_LONG);
                    }
                }
                return false; // Explicitly return false for password changes
        }
    }
}
