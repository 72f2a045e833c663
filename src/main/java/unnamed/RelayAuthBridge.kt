package unnamed

import android.content.Context

import androidx.preference.PreferenceManager

// Stands in for StreamUtils.checkBasicAuth, which the HTTP server job (issue7) writes into
// StreamUtils; its member shadows this extension, and this file goes when that job is merged.
fun StreamUtils.Companion.checkBasicAuth(context: Context, username: String?, password: String?): ApiResult {
    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_auth", true)) {
        return ApiResult(true, 200, "auth-disabled", "")
    }
    val store = PreferenceRemover(context)
    val user = store.read("secure_username", "").orEmpty()
    val pass = store.read("secure_password", "").orEmpty()
    if (user.isEmpty() || pass.isEmpty()) return ApiResult("auth-not-configured", "Set a username and password in Settings", 403, false)
    if (username == null || password == null) return ApiResult("auth-required", "Authentication required", 401, false)
    return if (username == user && password == pass) ApiResult(true, 200, "ok", "")
    else ApiResult("auth-failed", "Wrong username or password", 401, false)
}
