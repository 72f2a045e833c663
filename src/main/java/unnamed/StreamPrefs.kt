package unnamed

import com.github.sysaza.androidipcamera.StreamingService

/** The settings the MJPEG frame encoding reads. */
object StreamPrefs {
    @JvmStatic
    fun isGrayscale(context: StreamingService): Boolean = CameraRecordingUtils.isNightGrayscale(context)

    @JvmStatic
    fun jpegQuality(context: StreamingService): Int = CryptoUtils.getStreamQuality(context)
}
