/*
 * Keeps a set of listeners and runs at most one AudioEncoder, on a daemon thread, while that set
 * is non-empty. register and unregister change the set, the recorder and the generation counter
 * only under lock. unregister takes the encoder out under the lock, then stops it outside the
 * lock: it clears the running flag and waits for the worker thread.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

import java.util.Objects

/**
 * Shares one audio capture worker among all registered RTSP audio listeners. The worker
 * is started for the first listener (if audio permission is granted) and stopped when
 * the last listener is removed.
 */
class RtspAudioManager(context: Context, val callback: StreamEventHandler) {
    /**
     * Guards listeners, recorder and generation, so concurrent register and unregister calls see
     * one consistent state.
     */
    val lock = Any()
    val listeners: MutableSet<AudioListener> = LinkedHashSet<AudioListener>()
    val context: Context = context.applicationContext
    var recorder: AudioEncoder? = null
    /**
     * Goes up by one when an encoder starts and again when it is stopped, so the number given to a
     * stopped encoder's RecorderCallback no longer equals this value.
     */
    var generation = 0

    fun register(listener: AudioListener) {
        synchronized(lock) {
            // A duplicate listener makes add return false, so nothing changes. A listener added
            // while permission is missing gets no encoder until a later new registration finds
            // permission granted.
            if (listeners.add(listener)) {
                if (recorder == null && hasAudioPermission()) {
                    val i = ++generation
                    val encoder = AudioEncoder(
                        Objects.requireNonNull(context),
                        callback,
                        RecorderCallback(this, i)
                    )
                    // Set before start() so the new thread sees it as running from its first
                    // check.
                    encoder.running = true
                    val thread = Thread(AudioCaptureLoop(0, encoder), "RtspAudio")
                    thread.isDaemon = true
                    thread.start()
                    encoder.worker = thread
                    recorder = encoder
                }
            }
        }
    }

    fun unregister(listener: AudioListener) {
        // Captured under the lock but used after it, so waiting on the thread never blocks other
        // register or unregister calls.
        var removed: AudioEncoder?
        synchronized(lock) {
            listeners.remove(listener)
            removed = recorder
            if (listeners.isEmpty() && removed != null) {
                recorder = null
                generation++
            } else {
                // Listeners remain, or no encoder was running, so this call stops nothing.
                removed = null
            }
        }

        val encoder = removed
        if (encoder != null) {
            encoder.running = false
            try {
                val t = encoder.worker
                // Waits at most 1000 ms; worker is cleared below even if the thread is still
                // alive.
                t?.join(1000)
            } catch (ignored: InterruptedException) {
            }
            encoder.worker = null
        }
    }

    fun hasAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }
}
