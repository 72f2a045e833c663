/*
 * Implements Consumer so a ProcessingNode can take InputPacket values from any code that accepts a
 * Consumer, routing each one to one of two static methods by type code.
 */
package androidx.camera.core.imagecapture;

import androidx.core.util.Consumer;

public final class f implements Consumer {
    public final byte type;
    public final ProcessingNode node;

    public f(ProcessingNode processingNode, byte b) {
        this.type = b;
        this.node = processingNode;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        // The cast runs before the switch, so an argument that is not a packet fails with
        // ClassCastException whichever branch is set.
        ProcessingNode.InputPacket inputPacket = (ProcessingNode.InputPacket) obj;
        switch (type) {
            case 0:
                ProcessingNode.b(node, inputPacket);
                return;
            default:
                ProcessingNode.d(node, inputPacket);
                return;
        }
    }
}
