/*
 * Acts as both an EditTextPreference bind listener and a Preference summary provider, choosing
 * behaviour by the variant byte given at construction. It also holds static helpers that each
 * throw one exception type with a message concatenated from their arguments, letting callers raise
 * it in a single call. None of these helpers returns normally.
 */
package unnamed;

import android.os.Build;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.io.FileNotFoundException;
import java.security.GeneralSecurityException;
import java.util.NoSuchElementException;

public final class DispatchHelper implements EditTextPreference.OnBindEditTextListener, Preference.SummaryProvider {
    public final byte variant;

    public DispatchHelper(byte variant) {
        this.variant = variant;
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    public static void throwSpanCountError(int expected, int actual) {
        // The message is the fixed text with expected and then actual appended.
        throw new IllegalArgumentException(((("Provided int[]'s size must be more than or equal to span count. Expected:" + expected) + ", array size:") + actual));
    }

    public static void throwIllegalStateWithThrowable(Object first, Object second, Object third, Throwable cause) {
        // String concatenation turns each argument into text, so a null argument appears as null
        // in the message.
        throw new IllegalStateException(((("" + first) + second) + third), cause);
    }

    public static void throwIllegalStateWithPrefix(Object value, String prefix) {
        throw new IllegalStateException((prefix + value).toString());
    }

    /**
     * One of two helpers here that throw a checked exception, along with throwFileNotFound; the
     * message is prefix, value, then suffix.
     */
    public static void throwGeneralSecurity(Object value, String prefix, Object suffix) throws GeneralSecurityException {
        throw new GeneralSecurityException(new StringBuilder(prefix).append(value).append(suffix).toString());
    }

    public static void throwNoSuchElement(String message) {
        throw new NoSuchElementException(message);
    }

    public static void throwIllegalArgumentWithFloat(String prefix, float number, Object suffix) {
        throw new IllegalArgumentException(((prefix + number) + suffix).toString());
    }

    public static void throwIndexOutOfBounds(String prefix, int first, int second, Object middle) {
        // The parts go prefix, first, middle, second, then a closing parenthesis and period;
        // prefix a, 1, a dash and 2 give a1-2).
        throw new IndexOutOfBoundsException(new StringBuilder(prefix).append(first).append(middle).append(second).append(").").toString());
    }

    public static void throwRuntimeWithCause(String prefix, Object value, Throwable cause) {
        throw new RuntimeException(prefix + value, cause);
    }

    public static void throwRuntimeWithThrowable(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }

    public static void throwIndexOutOfBoundsWithBuilder(StringBuilder builder, int index) {
        // Appends to the caller's own builder, so that builder is left changed.
        builder.append(index);
        String message = builder.toString();
        throw new IndexOutOfBoundsException(message);
    }

    public static void throwFileNotFound(Object value, String prefix) throws FileNotFoundException {
        throw new FileNotFoundException((new StringBuilder(prefix)).append(value).toString());
    }

    public static void throwIllegalArgumentWithInts(String prefix, int first, int second, Object middle) {
        // Same part order as throwIndexOutOfBounds, but without the closing characters.
        throw new IllegalArgumentException(new StringBuilder(prefix).append(first).append(middle).append(second).toString());
    }

    public static void throwRuntimeWithPrefix(Object value, String prefix) {
        throw new RuntimeException(prefix + value);
    }

    public final void onBindEditText(EditText editText) {
        // Variants 9 and 12 and any unlisted value all switch the field to the plain number input
        // type; 10 and 11 clear the field and set a password hint.
        switch (this.variant) {
            case 9:
                // getClass throws NullPointerException on a null editText before the field is
                // changed.
                editText.getClass();
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                return;
            case 10:
                editText.getClass();
                // Clearing the text makes the dialog open with an empty field that shows only the
                // hint.
                editText.setText(null);
                editText.setHint("Enter certificate password");
                return;
            case 11:
                editText.getClass();
                editText.setText(null);
                editText.setHint("Enter new password");
                return;
            case 12:
                editText.getClass();
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                return;
            default:
                editText.getClass();
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                return;
        }
    }

    public final CharSequence provideSummary(Preference preference) {
        switch (this.variant) {
            case 13:
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                checkBoxPreference.getClass();
                // The warning appears only on API level 34 or newer while the box is checked; an
                // unchecked box or an older system gets the general text.
                return (Build.VERSION.SDK_INT >= 34 && checkBoxPreference.isChecked()) ? "⚠️ Warning: Android 14+ does not let the camera or microphone start automatically after boot. A notification will be shown to open the app so streaming can start." : "Auto start on Android 13 and older. On Android 14+ a notification will be shown";
            default:
                // Every variant other than 13 expects a ListPreference and throws
                // ClassCastException for any other type.
                ListPreference listPreference = (ListPreference) preference;
                listPreference.getClass();
                CharSequence entry = listPreference.getEntry();
                // getEntry is null when the stored value matches no entry, and that case is shown
                // as all interfaces.
                return entry == null ? "All interfaces" : entry;
        }
    }
}
