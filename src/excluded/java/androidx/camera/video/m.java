/*
 * A Runnable over one stored target: type 0 treats it as a Recorder$SetupVideoTask$1 and any other
 * type as a VideoEncoderSession, then passes it to that class's static method.
 */
package androidx.camera.video;

public final class m implements Runnable {
    public final byte type;
    public final Object target;

    public m(byte b, Object obj) {
        this.type = b;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                Recorder$SetupVideoTask$1.a((Recorder$SetupVideoTask$1) target);
                return;
            default:
                VideoEncoderSession.e((VideoEncoderSession) target);
                return;
        }
    }
}
