/*
 * Holds an immutable snapshot of eight flags saying which consumers want the camera, and derives
 * from them what has to run. needsStream covers every consumer except preview and lightMeter, and
 * needsEncoder only h264Viewers and recording. needsBackground covers mjpegViewers, motion,
 * keepAlive and lightMeter, and isPreviewOnly means a preview with neither kind of viewer. equals
 * and toString use all eight fields.
 */
package unnamed;

public final class CameraDemand {
    public final boolean h264Viewers;
    public final boolean mjpegViewers;
    public final boolean recording;
    public final boolean motion;
    public final boolean keepAlive;
    public final boolean snapshot;
    public final boolean preview;
    public final boolean lightMeter;

    public CameraDemand(boolean h264Viewers, boolean mjpegViewers, boolean recording, boolean motion, boolean keepAlive, boolean snapshot, boolean preview, boolean lightMeter) {
        this.h264Viewers = h264Viewers;
        this.mjpegViewers = mjpegViewers;
        this.recording = recording;
        this.motion = motion;
        this.keepAlive = keepAlive;
        this.snapshot = snapshot;
        this.preview = preview;
        this.lightMeter = lightMeter;
    }

    public final boolean needsStream() {
        // preview and lightMeter alone do not need the stream, so a demand with only those two set
        // returns false here.
        return h264Viewers || mjpegViewers || recording || motion || keepAlive || snapshot;
    }

    public final boolean needsEncoder() {
        return h264Viewers || recording;
    }

    public final boolean needsBackground() {
        // lightMeter counts here but not in needsStream, so a demand with only lightMeter set
        // gives true here and false from needsStream.
        return mjpegViewers || motion || keepAlive || lightMeter;
    }

    public final boolean isPreviewOnly() {
        // recording, motion and the other flags are ignored, so preview plus recording still
        // counts as preview-only.
        return preview && !h264Viewers && !mjpegViewers;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CameraDemand)) {
            return false;
        }
        CameraDemand o = (CameraDemand) other;
        return h264Viewers == o.h264Viewers
            && mjpegViewers == o.mjpegViewers
            && recording == o.recording
            && motion == o.motion
            && keepAlive == o.keepAlive
            && snapshot == o.snapshot
            && preview == o.preview
            && lightMeter == o.lightMeter;
    }

    @Override
    public final int hashCode() {
        // Starts from h264Viewers' hash times 31. It then folds in the next six flags in field
        // order through combineHash, passing 31 each time, and finally adds lightMeter's hash
        // without a further multiply.
        int hash = Boolean.hashCode(h264Viewers) * 31;
        hash = BuilderUtils.combineHash(hash, 31, mjpegViewers);
        hash = BuilderUtils.combineHash(hash, 31, recording);
        hash = BuilderUtils.combineHash(hash, 31, motion);
        hash = BuilderUtils.combineHash(hash, 31, keepAlive);
        hash = BuilderUtils.combineHash(hash, 31, snapshot);
        hash = BuilderUtils.combineHash(hash, 31, preview);
        hash = Boolean.hashCode(lightMeter) + hash;
        return hash;
    }

    @Override
    public final String toString() {
        return "CameraDemand(h264Viewers=" + h264Viewers + ", mjpegViewers=" + mjpegViewers
            + ", recording=" + recording + ", motion=" + motion + ", keepAlive=" + keepAlive
            + ", snapshot=" + snapshot + ", preview=" + preview + ", lightMeter=" + lightMeter + ")";
    }
}
