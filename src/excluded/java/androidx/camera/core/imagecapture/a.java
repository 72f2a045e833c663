/*
 * Adapts one CaptureNode to a Consumer, so that processing requests or capture errors can be
 * forwarded to it, with the byte fixed at construction choosing the handler.
 */
package androidx.camera.core.imagecapture;

import androidx.core.util.Consumer;

public final class a implements Consumer {
    public final byte type;
    public final CaptureNode node;

    public a(CaptureNode captureNode, byte b) {
        this.type = b;
        this.node = captureNode;
    }

    /**
     * The argument's required type depends on the tag: ProcessingRequest for 0 and 1,
     * TakePictureManager.CaptureError otherwise. A mismatch throws ClassCastException.
     */
    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        switch (type) {
            case 0:
                ProcessingRequest processingRequest = (ProcessingRequest) obj;
                // Tag 0 calls the node's own onRequestAvailable, while tag 1 hands the same
                // request type to the static CaptureNode.a, with the node as the first argument.
                node.onRequestAvailable(processingRequest);
                return;
            case 1:
                CaptureNode.a(node, (ProcessingRequest) obj);
                return;
            default:
                node.sendCaptureError((TakePictureManager.CaptureError) obj);
                return;
        }
    }
}
