/*
 * Holds a username and password; toString prints both values.
 */
package unnamed

public data class BasicCredentials(
    public val username: String,
    public val password: String
) {
    override fun toString(): kotlin.String = "Credentials(username=$username, password=$password)"
}
