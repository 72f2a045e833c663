package unnamed

/** A manual grayscale choice, valid while the auto-night state keeps [version]. */
data class NightGrayscaleOverride(val value: Boolean, val version: Int)

/** A manual night-mode (torch) choice, valid while the auto-night state keeps [version]. */
data class NightTorchOverride(val value: Boolean, val version: Int)
