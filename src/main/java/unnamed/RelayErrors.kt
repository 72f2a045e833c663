package unnamed

import java.net.HttpURLConnection

import org.json.JSONObject

/** Reads the relay's JSON error answers: {"error": code, "message": text}. */
object RelayErrors {
    private fun json(body: String?): JSONObject? = body?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** The `error` field, or null. */
    fun errorCode(body: String?): String? = json(body)?.optString("error")?.takeIf { it.isNotBlank() }

    /** The `message` field, else the `error` field, or null. */
    fun errorMessage(body: String?): String? =
        json(body)?.optString("message")?.takeIf { it.isNotBlank() } ?: errorCode(body)

    /** Code and message in lower case, or the whole body when it is no JSON error. */
    fun errorText(body: String?): String =
        (listOfNotNull(errorCode(body), errorMessage(body)).joinToString(" ").ifEmpty { body.orEmpty() }).lowercase()
}

/** The answer body, from the error stream for an error status; "" when there is none. */
fun HttpURLConnection.readBody(): String =
    runCatching { (if (responseCode in 200..299) inputStream else errorStream)?.bufferedReader()?.use { it.readText() } }
        .getOrNull().orEmpty()
