package androidx.camera.camera2.internal;

/**
 * Runnable that runs ScheduleNode.b for type 0 and ScheduleNode.a for any other byte.
 */
public final class m implements Runnable {
    public final byte a;
    public final Camera2CameraImpl.ErrorTimeoutReopenScheduler.ScheduleNode b;

    public m(Camera2CameraImpl.ErrorTimeoutReopenScheduler.ScheduleNode scheduleNode, byte type) {
        this.a = type;
        this.b = scheduleNode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        Camera2CameraImpl.ErrorTimeoutReopenScheduler.ScheduleNode scheduleNode = this.b;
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
