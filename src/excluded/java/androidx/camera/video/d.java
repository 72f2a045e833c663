/*
 * Defers work on a Recorder for one RecordingRecord to an executor. When the task runs, run calls
 * one of two static Recorder methods, chosen by the type code, with both stored references.
 */
package androidx.camera.video;

public final class d implements Runnable {
    public final byte type;
    public final Recorder recorder;
    public final Recorder.RecordingRecord record;

    public d(Recorder recorder, Recorder.RecordingRecord recordingRecord, byte b) {
        this.type = b;
        this.recorder = recorder;
        this.record = recordingRecord;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any type but 0 selects the second method.
        switch (type) {
            case 0:
                Recorder.d(recorder, record);
                return;
            default:
                Recorder.b(recorder, record);
                return;
        }
    }
}
