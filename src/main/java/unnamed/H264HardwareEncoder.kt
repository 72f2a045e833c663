package unnamed

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface

import java.io.ByteArrayOutputStream

/**
 * The H.264 hardware encoder ("H264HardwareEncoder" in its logs): a MediaCodec "video/avc" fed
 * with the camera's frames as YUV; TaskRunnable kind 21 drains it and hands each whole frame first
 * to [secondaryCallback] (where a recorder can listen), then to [onFrame].
 */
class H264HardwareEncoder(
    @JvmField val onFrame: FrameCallback,
    private val log: (String) -> Unit,
    private val overlay: OverlayCache? = null,
) {
    @Volatile
    @JvmField
    var running = false

    /** Held for every call on [codec]. */
    @JvmField val codecLock = Any()

    @JvmField var codec: MediaCodec? = null

    /** The flags of the pieces of the frame being assembled. */
    @JvmField var pendingFlags = 0

    @JvmField val assembler = Assembler()
    @JvmField val packetizer = FramePacketizer()

    @Volatile
    @JvmField
    var secondaryCallback: FrameCallback? = null

    @JvmField var width = 0
    @JvmField var height = 0

    /** The encoder's output format (csd-0/csd-1 hold SPS and PPS), once it gave one. */
    @Volatile
    var outputFormat: MediaFormat? = null
        private set

    private var drainThread: Thread? = null
    private var inputSurface: Surface? = null
    private var yuv = ByteArray(0)

    /** Collects the pieces of a frame the encoder gives in parts. */
    class Assembler {
        @JvmField val buffer = ByteArrayOutputStream()
    }

    /** Set once CameraX was handed the GL pipe that feeds the encoder's input surface. */
    @Volatile
    @JvmField
    var surfaceProvided = false

    /**
     * Starts the encoder for NV21 frames of the given size, with the stream settings of [config];
     * with [surface], fed through its input surface instead, which it returns.
     */
    fun start(width: Int, height: Int, fps: Int, config: EncoderConfig, surface: Boolean = false): Surface? {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        // NV12: the Y plane, then interleaved U,V pairs.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, if (surface) MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, config.bitrateMode)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.keyframeInterval)
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = if (surface) codec.createInputSurface() else null
            codec.start()
        } catch (e: Exception) {
            codec.release()
            throw e
        }
        this.codec = codec
        this.width = width
        this.height = height
        running = true
        drainThread = Thread(TaskRunnable(21, this), "H264Drain").also { it.start() }
        log("H.264 encoder started: ${width}x$height, $fps fps, ${config.bitrate / 1000} kbit/s")
        return inputSurface
    }

    /** Queues one NV21 frame of the encoder's size; dropped when the encoder has no free input. */
    fun encode(nv21: ByteArray, timeUs: Long) {
        val ySize = width * height
        val size = ySize * 3 / 2
        if (!running || nv21.size < size) return
        if (yuv.size != size) yuv = ByteArray(size)
        System.arraycopy(nv21, 0, yuv, 0, ySize)
        // NV21 has V,U pairs, the encoder takes U,V.
        var i = ySize
        while (i + 1 < size) {
            yuv[i] = nv21[i + 1]
            yuv[i + 1] = nv21[i]
            i += 2
        }
        // The on-screen overlay, drawn into the encoder's own NV12 copy.
        overlay?.get(width, height)?.let { StreamUtils.drawOverlayYuv(yuv, width, height, true, it) }
        synchronized(codecLock) {
            val codec = codec ?: return
            val index = codec.dequeueInputBuffer(0L)
            if (index < 0) return
            val input = codec.getInputBuffer(index)
            if (input == null) {
                codec.queueInputBuffer(index, 0, 0, timeUs, 0)
                return
            }
            input.clear()
            input.put(yuv, 0, size)
            codec.queueInputBuffer(index, 0, size, timeUs, 0)
        }
    }

    /** Asks the encoder to make the next frame a key frame. */
    fun requestKeyFrame() {
        if (!running) return
        val parameters = Bundle()
        parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
        synchronized(codecLock) { codec?.setParameters(parameters) }
    }

    /** The output format arrived: its SPS and PPS (csd-0, csd-1) lead the next key frame. */
    fun onFormatChanged(format: MediaFormat) {
        outputFormat = format
        val sets = ByteArrayOutputStream()
        for (key in listOf("csd-0", "csd-1")) {
            val buffer = format.getByteBuffer(key)?.duplicate() ?: continue
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            sets.write(bytes)
        }
        if (sets.size() > 0) packetizer.build(sets.toByteArray(), false)
        log("H.264 encoder output format: $format")
    }

    fun stop() {
        running = false
        drainThread?.join(1000L)
        drainThread = null
        synchronized(codecLock) {
            val codec = codec ?: return
            this.codec = null
            try {
                codec.stop()
            } catch (_: Exception) {
            }
            codec.release()
        }
        inputSurface?.release()
        log("H.264 encoder stopped")
    }

    /** Frames the encoder gave so far (the night stills check that theirs get through). */
    @Volatile
    @JvmField
    var encodedFrames = 0L
}
