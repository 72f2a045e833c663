/*
 * Joins a prefix, any value and a suffix into one string; a null value appears as the text null.
 */
package unnamed

// Outlined string building.
object StringConcat {
    @JvmStatic
    fun concat(prefix: String, value: Any?, suffix: String): String = StringBuilder(prefix).append(value).append(suffix).toString()
}
