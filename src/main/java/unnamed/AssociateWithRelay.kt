/*
 * Sends a pairing code and this device's name as JSON to the relay's /api/associate endpoint and
 * turns the reply into a saved RelayDevice. The URL is normalized by AssociationStore before the
 * request and again on any server-supplied URL. A non-2xx status, or a reply lacking deviceId or
 * token, throws IOException. The connection is closed either way.
 */
package unnamed

import android.content.Context
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

import org.json.JSONObject

suspend fun associateWithRelay(serverUrl: String, code: String, context: Context): RelayDevice {
    val normalizedUrl = AssociationStore.normalizeUrl(serverUrl)
    val url = URL("$normalizedUrl/api/associate")
    
    val json = JSONObject()
        .put("code", code.trim())
        .put("name", AssociationStore.deviceName())

    return (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        // Waits up to 15 s to connect and 20 s for the reply.
        connectTimeout = 15000
        readTimeout = 20000
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("User-Agent", "Android-IP-Camera")
    }.let { conn ->
        try {
            conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            val responseCode = conn.responseCode
            // A failing status is read from errorStream. A null stream gives an empty body.
            val responseBody = (if (responseCode in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            if (responseCode !in 200..299) {
                // Prefers the server's "error" text. If the body isn't JSON or the field is blank,
                // the message becomes e.g. "Association failed (HTTP 404)".
                val errorMsg = runCatching { JSONObject(responseBody).optString("error") }
                    .getOrNull()?.takeIf { it.isNotBlank() } ?: "Association failed (HTTP $responseCode)"
                throw IOException(errorMsg)
            }

            val response = JSONObject(responseBody)
            val deviceId = response.optString("deviceId")
            val token = response.optString("token")
            if (deviceId.isBlank() || token.isBlank()) throw IOException("The relay returned an incomplete association response")

            RelayDevice(
                serverUrl = AssociationStore.normalizeUrl(response.optString("serverUrl", normalizedUrl)),
                deviceId = deviceId,
                deviceName = response.optString("name", AssociationStore.deviceName()).ifBlank { AssociationStore.deviceName() },
                token = token,
            ).also { relay ->
                AssociationStore.save(context, relay)
                Log.i("RelayAssociation", "Associated with $normalizedUrl as $deviceId")
            }
        } finally {
            // Runs on both success and thrown errors.
            conn.disconnect()
        }
    }
}
