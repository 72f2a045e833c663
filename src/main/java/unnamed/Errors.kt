package unnamed

// Outlined throw of the generated view binding.
object Errors {
    @JvmStatic
    fun fail(message: String): Nothing = throw NullPointerException(message)

    @JvmStatic
    fun raise(message: String): Nothing = throw IllegalArgumentException(message)
}
