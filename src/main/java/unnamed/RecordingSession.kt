package unnamed

import android.content.ContentValues
import android.media.MediaCodec
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log

import com.github.sysaza.androidipcamera.StreamingService

import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One recording (one segment): an MP4 of the main stream's H.264 in the storage the settings
 * choose (the recording_storage_uri folder, else MediaStore's Movies/AndroidIPCamera, else the
 * legacy folder). It listens to the service's h264Listeners and starts muxing at the first key
 * frame.
 */
class RecordingSession(private val service: StreamingService, @JvmField val type: RecordingType) : FrameCallback {
    /** Wall-clock start, as the segment timer counts it. */
    val startedAt: Long = System.currentTimeMillis()

    /** The file's path under the recordings root (what the browser and the cleanup name it). */
    val path: String = type.name.lowercase(Locale.US) + "_" +
        SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(startedAt)) + ".mp4"

    @Volatile
    var isRecording = false
        private set

    private var output: ParcelFileDescriptor? = null
    private var pendingUri: Uri? = null
    private var localFile: File? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var firstUs = -1L
    private var samples = 0
    private val info = MediaCodec.BufferInfo()

    /** Opens the file and starts taking frames; throws when the storage cannot be written. */
    @Synchronized
    fun start() {
        val resolver = service.contentResolver
        val folder = CameraRecordingUtils.getOrCreateFolder(service, "")
        output = if (folder != null) {
            val file = folder.createFile("video/mp4", path) ?: throw IllegalStateException("cannot create $path")
            resolver.openFileDescriptor(file.uri, "rw")
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, path)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/AndroidIPCamera")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(CameraRecordingUtils.checkRecordingsUri(), values)
                ?: throw IllegalStateException("MediaStore refused $path")
            pendingUri = uri
            resolver.openFileDescriptor(uri, "rw")
        } else {
            val dir = CameraRecordingUtils.getLocalRecordingsDir()
            dir.mkdirs()
            val file = File(dir, path).also { localFile = it }
            ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE
            )
        } ?: throw IllegalStateException("cannot open $path")
        muxer = MediaHelpers.createMuxer(output!!.fileDescriptor)
        isRecording = true
        service.h264Listeners.add(this)
        // The file starts with a key frame, so one is asked for now.
        service.h264Streamer.encoder?.requestKeyFrame()
    }

    @Synchronized
    override fun invoke(bytes: ByteArray, keyframe: Boolean, timeUs: Long) {
        val m = muxer ?: return
        if (track < 0) {
            if (!keyframe) return
            val format = service.h264Streamer.encoder?.outputFormat ?: return
            track = m.addTrack(format)
            m.start()
            firstUs = timeUs
        }
        info.set(0, bytes.size, (timeUs - firstUs).coerceAtLeast(0L), if (keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        try {
            m.writeSampleData(track, ByteBuffer.wrap(bytes), info)
            samples++
        } catch (e: Exception) {
            Log.w(TAG, "Recording $path: write failed: ${e.message}")
        }
    }

    /** Ends the file; one that never got a frame is removed. */
    @Synchronized
    fun stop() {
        if (!isRecording) return
        isRecording = false
        service.h264Listeners.remove(this)
        try {
            if (track >= 0) muxer?.stop()
        } catch (e: Exception) {
            Log.w(TAG, "Recording $path: stop failed: ${e.message}")
        }
        muxer?.release()
        muxer = null
        output?.close()
        output = null
        val resolver = service.contentResolver
        pendingUri?.let { uri ->
            if (samples == 0) {
                resolver.delete(uri, null, null)
            } else {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            }
        }
        if (samples == 0 && pendingUri == null) {
            localFile?.delete() ?: CameraRecordingUtils.findFile(service, path)?.delete()
        }
        Log.i(TAG, "Recording $path ended with $samples frame(s)")
    }

    companion object {
        private const val TAG = "StreamingService"
    }
}
