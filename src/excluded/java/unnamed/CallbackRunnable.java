/*
 * Runnable that hands a stored callback and muted flag to one of two static handlers, chosen by
 * the signature byte: 0 calls AudioStreamImpl.a, and any other value calls Camera2CameraControl.e.
 */
package unnamed;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.video.internal.audio.AudioStream;
import androidx.camera.video.internal.audio.AudioStreamImpl;

public final class CallbackRunnable implements Runnable {
    public final Object callback;
    public final boolean muted;
    public final byte signature;

    public CallbackRunnable(Object callback, boolean muted, byte signature) {
        this.signature = signature;
        this.callback = callback;
        this.muted = muted;
    }

    @Override
    public final void run() {
        byte signature = this.signature;
        boolean muted = this.muted;
        Object callback = this.callback;
        // The callback is cast to the type its handler takes, so a signature that doesn't match
        // the callback fails with ClassCastException.
        switch (signature) {
            default: Camera2CameraControl.e((Camera2CameraControl) callback, muted);
                return;
            case 0: AudioStreamImpl.a((AudioStream.AudioStreamCallback) callback, muted);
        }
    }
}
