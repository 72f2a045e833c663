package unnamed

/** Where NightLightMeter's last reading came from; [id] is what the status JSON reports. */
enum class MeasurementSource(val id: String) {
    NONE("none"),
    VIDEO("video"),
    NIGHT_ANALYSIS("night_analysis"),
    NIGHT_PREVIEW("night_preview"),
}
