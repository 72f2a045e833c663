/*
 * Runnable that pairs a target object with an int id and hands both to one of two static methods,
 * picked by the type byte.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.CameraCaptureCallback;

import java.util.LinkedHashSet;

public final class b implements Runnable {
    public final byte type;
    public final Object target;
    public final int id;

    public b(Object target, int id, byte type) {
        this.type = type;
        this.target = target;
        this.id = id;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                Camera2CameraControlImpl.CameraCaptureCallbackSet.c((CameraCaptureCallback) target, id);
                return;
            // Every type other than 0 treats target as a LinkedHashSet, so a callback built with
            // such a type throws ClassCastException only when run.
            default:
                CaptureSessionRepository$1.a((LinkedHashSet) target, id);
                return;
        }
    }
}
