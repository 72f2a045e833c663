package androidx.camera.video;

public final class m implements Runnable {
    public final byte type;
    public final Object target;

    public m(byte b, Object obj) {
        this.type = b;
        this.target = obj;
    }

    /**
     * Tag 0 needs a Recorder$SetupVideoTask$1 target; any other tag casts it to
     * VideoEncoderSession.
     */
    @Override // java.lang.Runnable
    public final void run() {
        byte b = this.type;
        Object obj = this.target;
        switch (b) {
            case 0:
                Recorder$SetupVideoTask$1.a((Recorder$SetupVideoTask$1) obj);
                return;
            default:
                VideoEncoderSession.e((VideoEncoderSession) obj);
                return;
        }
    }
}
