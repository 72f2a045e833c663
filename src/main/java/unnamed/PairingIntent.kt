/*
 * Carries a relay server URL together with a pairing code.
 */
package unnamed

data class PairingIntent(val serverUrl: String, val code: String)
