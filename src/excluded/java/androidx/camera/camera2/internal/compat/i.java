/*
 * Carries a camera id and an availability wrapper into a Runnable. On whatever executor runs it,
 * run calls one of two static methods on CameraManagerCompat.AvailabilityCallbackExecutorWrapper.
 */
package androidx.camera.camera2.internal.compat;

public final class i implements Runnable {
    public final byte type;
    public final CameraManagerCompat.AvailabilityCallbackExecutorWrapper wrapper;
    public final String cameraId;

    public i(CameraManagerCompat.AvailabilityCallbackExecutorWrapper availabilityCallbackExecutorWrapper, String str, byte b) {
        this.type = b;
        this.wrapper = availabilityCallbackExecutorWrapper;
        this.cameraId = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Type 0 takes the first method, and any other byte takes the second.
        switch (type) {
            case 0:
                CameraManagerCompat.AvailabilityCallbackExecutorWrapper.a(wrapper, cameraId);
                return;
            default:
                CameraManagerCompat.AvailabilityCallbackExecutorWrapper.c(wrapper, cameraId);
                return;
        }
    }
}
