package unnamed;

import android.content.Context;
import android.widget.Toast;

public final class Logger {
    private Logger() {
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
