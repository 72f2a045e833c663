package unnamed

/** Wall-clock millisecond source backed by [System.currentTimeMillis]. */
internal object ClockMillis { val clock: () -> Long = System::currentTimeMillis }
