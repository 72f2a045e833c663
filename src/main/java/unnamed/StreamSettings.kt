/*
 * Bundles camera, stream, recording, motion, RTSP, ONVIF, night-mode and overlay settings into one
 * data class, which gives equals, hashCode, toString and copy over all its fields.
 */
package unnamed

/**
 * Many values are kept as unparsed strings, while others are already Boolean, Int or Long. Only
 * cameraId, the night exposure and ISO fields, and the automatic night start and end can be null.
 * Component functions follow constructor order, so reordering fields changes what positional
 * destructuring returns.
 */
data class StreamSettings(
    val cameraId: String?, val resolution: String, val streamRes: String, val fps: String,
    val torch: String, val deviceHasFlash: Boolean, val audioGain: String,
    val snapshotRes: String, val motionDetectionEnabled: Boolean, val notifyOnMotion: Boolean,
    val motionSensitivity: String, val motionRecordStopDelay: String,
    val recordingMode: String, val recordingSegmentMinutes: String, val recordingStorageLimitPercent: String,
    val onvifEnabled: Boolean,
    val rtspEnabled: Boolean, val rtspAudio: Boolean, val rtspSubSize: String,
    val rtspSubFps: String, val rtspSubBitrate: String,
    val streamBitrate: String, val streamBitrateMode: String, val streamKeyframeInterval: String, val streamDenoise: String,
    val effectiveResolution: String, val streamBitrateKbps: BitrateValue,
    val nightMode: Boolean, val nightLiveVideo: Boolean, val nightGrayscale: Boolean,
    val nightModeSupported: Boolean, val nightManualSupported: Boolean,
    val nightExposureMinMs: Long?, val nightExposureMaxMs: Long?, val nightExposureMs: Long?,
    val nightIsoMin: Int?, val nightIsoMax: Int?, val nightIso: Int?,
    val nightAutoMode: String, val nightAuto: Boolean, val nightAutoSwitching: Boolean,
    val nightAutoOffsetMinutes: Int, val nightAutoLocationGranted: Boolean,
    val nightAutoLocationAcquiring: Boolean, val nightAutoLuxThreshold: Int,
    val nightAutoLuxAvailable: Boolean, val nightAutoStart: String?, val nightAutoEnd: String?,
    val nightAutoFlash: Boolean, val nightAutoFlashSeconds: Int,
    val osd: OverlaySettings,
    val overheatPauseC: Int,
    val hideSponsor: Boolean
)
