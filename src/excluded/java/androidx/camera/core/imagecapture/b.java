/*
 * Adapts a CaptureNode to the image-available listener of ImageReaderProxy. Each notification,
 * together with the reader that fired it, goes to one of two static CaptureNode methods.
 */
package androidx.camera.core.imagecapture;

import androidx.camera.core.impl.ImageReaderProxy;

public final class b implements ImageReaderProxy.OnImageAvailableListener {
    public final byte type;
    public final CaptureNode node;

    public b(CaptureNode captureNode, byte b) {
        this.type = b;
        this.node = captureNode;
    }

    @Override // androidx.camera.core.impl.ImageReaderProxy.OnImageAvailableListener
    public final void onImageAvailable(ImageReaderProxy imageReaderProxy) {
        // Any type other than 0 uses the second method.
        switch (type) {
            case 0:
                CaptureNode.d(node, imageReaderProxy);
                return;
            default:
                CaptureNode.b(node, imageReaderProxy);
                return;
        }
    }
}
