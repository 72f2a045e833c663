/*
 * Turns one stored payload into a Runnable that passes it to one of three static methods chosen by
 * the type code.
 */
package androidx.camera.core.imagecapture;

import androidx.camera.core.SafeCloseImageReaderProxy;

public final class c implements Runnable {
    public final byte type;
    /**
     * This is Object because its class depends on type: a SafeCloseImageReaderProxy for 0 and 1,
     * and a CaptureNode$1 for anything else.
     */
    public final Object payload;

    public c(byte b, Object obj) {
        this.type = b;
        this.payload = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                CaptureNode.c((SafeCloseImageReaderProxy) payload);
                return;
            case 1:
                CaptureNode.e((SafeCloseImageReaderProxy) payload);
                return;
            default:
                CaptureNode$1.a((CaptureNode$1) payload);
                return;
        }
    }
}
