/*
 * Wraps one ScheduleNode so that either of two static ScheduleNode methods can be posted as a
 * Runnable, with the byte fixed at construction picking which.
 */
package androidx.camera.camera2.internal;

/**
 * Runnable that runs ScheduleNode.b for type 0 and ScheduleNode.a for any other byte.
 */
public final class m implements Runnable {
    public final byte type;
    public final Camera2CameraImpl.ErrorTimeoutReopenScheduler.ScheduleNode scheduleNode;

    public m(Camera2CameraImpl.ErrorTimeoutReopenScheduler.ScheduleNode scheduleNode, byte type) {
        this.type = type;
        this.scheduleNode = scheduleNode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only 0 is matched, so any other byte, including an unexpected one, runs a.
        switch (type) {
            case 0:
                Camera2CameraImpl.ErrorTimeoutReopenScheduler.ScheduleNode.b(scheduleNode);
                return;
            default:
                Camera2CameraImpl.ErrorTimeoutReopenScheduler.ScheduleNode.a(scheduleNode);
                return;
        }
    }
}
