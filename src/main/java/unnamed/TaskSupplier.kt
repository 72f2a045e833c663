package unnamed

/**
 * Deferred task picked by kind; arg is cast to the type each branch needs.
 */
class TaskSupplier(val kind: Byte, val arg: Any?) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind.toInt()) {
            4 -> {
                val detector = arg as MotionDetector
                return androidx.preference.PreferenceManager.getDefaultSharedPreferences(
                    detector.context
                ).getString("motion_sensitivity", "5")?.toIntOrNull() ?: 5
            }
            else -> throw IllegalArgumentException("TaskSupplier kind $kind")
        }
    }
}
