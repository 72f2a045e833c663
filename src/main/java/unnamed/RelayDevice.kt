/*
 * Holds one relay pairing: server URL, device id, name and token.
 */
package unnamed

public data class RelayDevice(
    public val serverUrl: String,
    public val deviceId: String,
    public val deviceName: String,
    public val token: String
) {
    override fun toString(): kotlin.String = "Credentials(serverUrl=$serverUrl, deviceId=$deviceId, deviceName=$deviceName, token=$token)"
}
