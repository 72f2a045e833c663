// The relay part of unnamed OnvifCoroutine.kt (src/main/java/unnamed/OnvifCoroutine.kt, where the
// ONVIF start is joined); it goes back into that file with the relay job.
import kotlinx.coroutines.CoroutineScope

/**
 * Reports a successful association to the callback.
 */
fun associationSucceeded(callback: RelayCallback, device: RelayDevice): suspend CoroutineScope.() -> Unit = {
    callback.invoke(true, "Associated with " + device.name)
}

/**
 * Reports a failed association to the callback, using the exception message when present.
 */
fun associationFailed(callback: RelayCallback, error: Exception): suspend CoroutineScope.() -> Unit = {
    callback.invoke(false, error.message ?: "Association failed")
}
