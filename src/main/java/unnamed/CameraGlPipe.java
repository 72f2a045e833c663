/*
 * Carries camera frames from a SurfaceTexture into the encoder's window surface on a dedicated GL
 * thread. start creates that thread with TaskRunnable kind 7 and blocks on readyLatch. All EGL and
 * GL state lives in public fields that the loop drives: setupEgl makes the context current on the
 * calling thread, so createOesTexture, createProgram, drawFrame and the release methods must run
 * on that same thread and after setupEgl. Other threads talk to the loop only through the volatile
 * flags, frameAvailable, pendingRequest (an action plus a latch the caller waits on) and
 * secondaryTarget. releaseTextures must come before releaseEgl, because it needs the context that
 * releaseEgl unbinds and destroys.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.TuplesKt;

/**
 * The GL pipe ("CameraGlPipe" in its logs) between CameraX and the H.264 encoder: CameraX draws
 * into inputSurface (a SurfaceTexture on an external OES texture); the GL loop (TaskRunnable kind
 * 7) draws each frame into the encoder's input surface at fps (and into secondaryTarget, a second
 * encoder's surface, while one is set).
 */
public final class CameraGlPipe {
    /** The identity transform, the texture matrix until the first frame sets its own. */
    public static final float[] INITIAL_TRANSFORM = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};

    /**
     * The position is passed through unchanged, and the texture coordinate goes through uTexMatrix
     * so the producer's transform from the SurfaceTexture applies to every frame.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * Camera frames land in an external OES texture, so sampling needs samplerExternalOES and the
     * GL_OES_EGL_image_external extension rather than a plain sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * The four clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right), so two triangles cover the whole viewport.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture coordinates paired one to one with the QUAD corners.
     */
    private static final float[] TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * Same as TEX with s swapped (0 becomes 1), which flips the picture left to right while t
     * stays as it is.
     */
    private static final float[] TEX_MIRRORED = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};

    /** The encoder's input surface, where each frame is drawn. */
    private final Surface outputSurface;
    /**
     * Volatile because bufferSize may read these from a thread other than the one that writes
     * them.
     */
    public volatile int width;
    public volatile int height;
    /** A front camera's picture is flipped left to right. */
    public final boolean mirror;
    public final boolean hasBufferSize = false;

    /**
     * stop clears this to ask the GL thread to end; volatile so the write is seen across threads.
     */
    public volatile boolean running = true;
    /**
     * Count 1: a single countDown releases start's wait.
     */
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    public final AtomicBoolean frameAvailable = new AtomicBoolean(false);
    /**
     * Holds at most one pending action; runPendingActions claims it and counts down its latch.
     */
    public final AtomicReference<PendingRequest> pendingRequest = new AtomicReference<>();
    public final FramePacer framePacer;
    /**
     * While set, its EGL surface belongs to this display, and releaseEgl destroys it.
     */
    public volatile EncoderTarget secondaryTarget;

    /**
     * These start at the EGL "no" values so the release methods can tell what was actually
     * created; releaseEgl resets them to these values.
     */
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private EGLConfig eglConfig;
    public int oesTextureId;
    public int program;
    /**
     * Overwritten from the SurfaceTexture at every drawFrame.
     */
    public final float[] texMatrix = new float[16];
    public SurfaceTexture surfaceTexture;
    /**
     * Volatile because other threads read it to hand the surface to the camera; releaseTextures
     * sets it to null before releasing it.
     */
    public volatile Surface inputSurface;
    private Thread thread;

    /**
     * Only plain state is set here; no EGL or GL object exists until the loop thread calls
     * setupEgl.
     */
    public CameraGlPipe(Surface outputSurface, int width, int height, int fps, boolean mirror) {
        this.outputSurface = outputSurface;
        this.width = width;
        this.height = height;
        this.mirror = mirror;
        this.framePacer = new FramePacer(fps);
    }

    /** Starts the GL loop and waits up to 2 s until its input surface exists (or the loop failed). */
    public void start() {
        thread = new Thread(new TaskRunnable((byte) 7, this), "CameraGlPipe");
        thread.start();
        try {
            // The await result is ignored, so after 2 s start returns anyway and inputSurface may
            // still be null.
            readyLatch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Nothing is released here; the GL thread does its own cleanup after it sees running false,
     * and after 1 s this returns even if that thread has not ended.
     */
    public void stop() {
        running = false;
        if (thread != null) {
            try {
                thread.join(1000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Pair<Integer, Integer> bufferSize() {
        return TuplesKt.to(width, height);
    }

    public void runPendingActions() {
        // getAndSet claims the request atomically, so it runs exactly once even if two threads
        // drain at the same time.
        PendingRequest request = pendingRequest.getAndSet(null);
        if (request == null) {
            return;
        }
        try {
            request.action.run();
        } finally {
            // In finally, so the waiting caller is released even when the action throws; the
            // exception still propagates to the loop.
            request.latch.countDown();
        }
    }

    /** An EGL context that can record (EGL_RECORDABLE_ANDROID), current on the encoder's surface. */
    public void setupEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("eglInitialize failed");
        }
        // 8-bit RGB, ES 2, and EGL_RECORDABLE_ANDROID so a window surface made from this config
        // can feed a MediaCodec input surface.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // eglChooseConfig can succeed with zero matches, so the count is checked as well.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("no EGL config");
        }
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, outputSurface, new int[]{EGL14.EGL_NONE}, 0);
        // From here on, GL calls are valid only on this thread.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new IllegalStateException("eglMakeCurrent failed");
        }
    }

    public static int createOesTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // External textures accept only linear or nearest filtering and clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            throw new IllegalStateException("link: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            throw new IllegalStateException("shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * GL reads vertex data outside the Java heap, so the buffer is direct, in native order, and 4
     * bytes per float; position 0 makes GL read from the first value. Each call allocates a new
     * buffer.
     */
    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** Draws the latest camera frame over the whole current surface of the given size. */
    public void drawFrame(int width, int height) {
        // This is the transform of the image most recently latched into the SurfaceTexture.
        surfaceTexture.getTransformMatrix(texMatrix);
        // The size comes in as an argument, so the same frame can be drawn into the encoder
        // surface and into a secondary target of another size.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // Stride 8 means two floats of 4 bytes each per vertex.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, buffer(QUAD));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, buffer(mirror ? TEX_MIRRORED : TEX));
        // Four vertices as a triangle strip make two triangles that fill the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    public void releaseTextures() {
        // The field is cleared before release, so later readers of the volatile field see null
        // rather than a surface that is being released.
        Surface surface = inputSurface;
        inputSurface = null;
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // GL deletes are made only while a context exists, which is why this must run before
        // releaseEgl.
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            if (program != 0) {
                GLES20.glDeleteProgram(program);
            }
        }
    }

    public void releaseEgl() {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        // The context is unbound first so the surfaces and context below can be destroyed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EncoderTarget target = secondaryTarget;
        secondaryTarget = null;
        if (target != null) {
            EGL14.eglDestroySurface(eglDisplay, (EGLSurface) target.eglSurface);
        }
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        // Resetting the fields afterwards makes a second call return at the early check.
        EGL14.eglTerminate(eglDisplay);
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
