package unnamed

import kotlinx.coroutines.CoroutineScope

/**
 * Reports a successful association to the callback.
 */
fun associationSucceeded(callback: RelayCallback, device: RelayDevice): suspend CoroutineScope.() -> Unit = {
    callback.invoke(true, "Associated with " + device.deviceName)
}

/**
 * Reports a failed association to the callback, using the exception message when present.
 */
fun associationFailed(callback: RelayCallback, error: Exception): suspend CoroutineScope.() -> Unit = {
    callback.invoke(false, error.message ?: "Association failed")
}
