/*
 * A Runnable that holds two objects and passes them, cast by type code, to one of three static
 * methods. The pairs are a recording record with an event, a VideoCapture$2 with a session config
 * builder, or an encoder session with a Surface.
 */
package androidx.camera.video;

import android.view.Surface;

import androidx.camera.core.impl.SessionConfig;

public final class k implements Runnable {
    public final byte type;
    public final Object first;
    public final Object second;

    public k(Object obj, Object obj2, byte b) {
        this.type = b;
        this.first = obj;
        this.second = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both objects are cast inside run, so a mismatched pair fails only when the task runs,
        // not when it is built.
        switch (type) {
            case 0:
                Recorder.RecordingRecord.e((Recorder.RecordingRecord) first, (VideoRecordEvent) second);
                return;
            case 1:
                VideoCapture$2.a((VideoCapture$2) first, (SessionConfig.Builder) second);
                return;
            default:
                VideoEncoderSession.c((VideoEncoderSession) first, (Surface) second);
                return;
        }
    }
}
