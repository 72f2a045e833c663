/*
 * Pairs a username with a password, and its toString prints both values.
 */
package unnamed

data class RequiredCredentials(val username: String, val password: String) : CameraRecordingUtils() {
    override fun toString(): String = "Required(username=$username, password=$password)"
}
