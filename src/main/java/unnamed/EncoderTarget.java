package unnamed;

import android.opengl.EGLSurface;

/** A second output of the GL pipe: an encoder's EGL window surface, its size and its pacer. */
public final class EncoderTarget {
    public final Object eglSurface;
    public final int width;
    public final int height;
    public final Object pacer;

    public EncoderTarget(EGLSurface eglSurface, int width, int height, FramePacer pacer) {
        this.eglSurface = eglSurface;
        this.width = width;
        this.height = height;
        this.pacer = pacer;
    }
}
