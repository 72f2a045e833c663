/*
 * Supplies a CallbackToFutureAdapter.Resolver bound to a Recorder and one RecordingRecord, so that
 * a future's completer goes to one of two static Recorder methods.
 */
package androidx.camera.video;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class c implements CallbackToFutureAdapter.Resolver {
    public final byte type;
    public final Recorder recorder;
    public final Recorder.RecordingRecord record;

    public c(Recorder recorder, Recorder.RecordingRecord recordingRecord, byte b) {
        this.type = b;
        this.recorder = recorder;
        this.record = recordingRecord;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // The chosen method's return value becomes the resolver's result, which
        // CallbackToFutureAdapter uses as the future's debug tag.
        switch (type) {
            case 0:
                return Recorder.o(recorder, completer, record);
            default:
                return Recorder.f(recorder, completer, record);
        }
    }
}
