package unnamed

/**
 * Video overlay configuration.
 *
 * @property enabled Whether overlays are enabled
 * @property time Show the current time
 * @property date Show the current date
 * @property battery Show the battery level
 * @property wifi Show the WiFi signal strength
 * @property temperature Show the device temperature
 * @property cameraNameEnabled Show the camera name
 * @property cameraName The camera name text
 */
data class OverlaySettings(
    val enabled: Boolean,
    val time: Boolean,
    val date: Boolean,
    val battery: Boolean,
    val wifi: Boolean,
    val temperature: Boolean,
    val cameraNameEnabled: Boolean,
    val cameraName: String
) {
    /** Returns true if any overlay item is enabled. */
    fun hasAnyOverlay(): Boolean =
        time || date || battery || wifi || temperature || cameraNameEnabled

    /**
     * The label reads "Settings", not the class name. cameraName is printed unquoted, so commas or
     * parentheses in it look like field separators.
     */
    override fun toString(): String =
        "Settings(enabled=$enabled, time=$time, date=$date, battery=$battery, wifi=$wifi, " +
            "temperature=$temperature, cameraNameEnabled=$cameraNameEnabled, cameraName=$cameraName)"
}
