/*
 * Logs a warning built by appending the throwable's message to the given builder, which changes in
 * place, and shows a toast.
 */
package unnamed

import android.content.Context
import android.util.Log
import android.widget.Toast

// Outlined log and toast calls.
object Logger {
    @JvmStatic
    fun warn(e: Throwable, message: StringBuilder, tag: String) {
        Log.w(tag, message.append(e.message).toString())
    }

    @JvmStatic
    fun showToast(context: Context, text: CharSequence, duration: Int) {
        Toast.makeText(context, text, duration).show()
    }
}
