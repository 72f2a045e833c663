/*
 * Loads the OpenTunnel native library once, when the object is first used, and records whether
 * loading worked. The only shown caller checks isLoaded before calling the external functions.
 */
package com.github.sysaza.androidipcamera.opentunnel

import android.util.Log

object OpenTunnelNative {
    private const val TAG = "OpenTunnelNative"
    private const val LIBRARY = "opentunnel_native"

    val isLoaded: Boolean

    val loadError: String?

    external fun nativeStart(filesDir: String, apiUrl: String, target: String, profile: String): Boolean

    external fun nativeStatus(filesDir: String, profile: String): String

    external fun nativeDisconnect()

    external fun nativeForget(filesDir: String, apiUrl: String, profile: String)

    init {
        val loaded = runCatching {
            System.loadLibrary(LIBRARY)
        }
        isLoaded = loaded.isSuccess
        // Uses the exception message, or the exception's class name when the message is null.
        // Stays null when loading succeeded.
        loadError = loaded.exceptionOrNull()?.message ?: loaded.exceptionOrNull()?.javaClass?.simpleName
        if (!isLoaded) Log.w(TAG, "OpenTunnel native library is unavailable: $loadError")
    }
}
