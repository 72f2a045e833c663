/*
 * Starts a StringBuilder holding prefix, the decimal value, then suffix, for callers to extend.
 */
package unnamed

// Outlined string building.
object Concat {
    @JvmStatic
    fun start(prefix: String, value: Int, suffix: String): StringBuilder = StringBuilder(prefix).append(value).append(suffix)
}
