/*
 * A Consumer whose accept pairs the incoming value with a stored one and passes both to a static
 * method picked by the type code. The three pairs are output options with a Uri, a file descriptor
 * with a Uri, and an encoder session with a surface request result.
 */
package androidx.camera.video;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.camera.core.SurfaceRequest;
import androidx.core.util.Consumer;

public final class g implements Consumer {
    public final byte type;
    public final Object value;

    public g(byte b, Object obj) {
        this.type = b;
        this.value = obj;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        switch (type) {
            case 0:
                Uri uri = (Uri) obj;
                Recorder.RecordingRecord.d((MediaStoreOutputOptions) value, uri);
                return;
            case 1:
                Recorder.RecordingRecord.g((ParcelFileDescriptor) value, (Uri) obj);
                return;
            default:
                VideoEncoderSession.b((VideoEncoderSession) value, (SurfaceRequest.Result) obj);
                return;
        }
    }
}
