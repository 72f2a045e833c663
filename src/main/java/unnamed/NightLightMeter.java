/*
 * Process-wide store of the latest scene brightness and camera exposure readings, kept in static
 * fields guarded by lock. analyzeImage and analyzePreview share lastAnalysisMillis, so together
 * they analyze at most one frame per second. Each averages a sparse sample of luma bytes through
 * computeLuminance and publishes it with updateLuminance, keeping any stored exposure values.
 * updateExposure records ISO, exposure and frame duration separately, and reset returns every
 * field, including the mode flags, to its initial state.
 */
package unnamed;

import android.graphics.Rect;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public final class NightLightMeter {
    /**
     * Every write to the fields below happens while holding this monitor.
     */
    public static final Object lock = new Object();
    public static Integer iso;
    public static Integer isoMax;
    public static Long exposureNs;
    public static Long frameDurationNs;
    public static Float lastLuminance;
    public static long luminanceTimestamp;
    public static long lastUpdateMillis;
    public static long lastAnalysisMillis;
    public static MeasurementSource source;
    public static long modeSinceMillis;
    public static boolean modeActive;
    public static boolean modeRequested;
    public static boolean modeLocked;
    public static long modeChangedMillis;

    static {
        source = MeasurementSource.NONE;
    }

    /**
     * Returns the mean of the sampled bytes, from 0 to 255, or null when the crop is empty or no
     * sampled index fell inside the buffer. Offsets are (cropLeft + col) * pixelStride + (cropTop
     * + row) * rowStride, so both strides must come from the same plane.
     */
    public static Float computeLuminance(ByteBuffer buffer, int rowStride, int pixelStride, int cropLeft, int cropTop, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Samples a grid of at most about 64x36 points of the luma plane
        final int xStep = Math.max(1, width / 64);
        // Integer division rounds down, so a 1920x1080 crop gets steps of 30 and 64 by 36 samples;
        // a crop narrower than 64 or shorter than 36 uses step 1 on that axis.
        final int yStep = Math.max(1, height / 36);
        long luminance = 0L;
        int pixelCount = 0;

        for (int row = 0; row < height; row += yStep) {
            final int rowStart = cropLeft * pixelStride + (cropTop + row) * rowStride;
            int col = 0;
            while (col < width) {
                final int pixelIndex = col * pixelStride + rowStart;
                // An index past the buffer limit is skipped rather than read, so a short buffer
                // lowers the sample count instead of throwing.
                if (pixelIndex < buffer.limit()) {
                    final int value = buffer.get(pixelIndex) & 255;
                    luminance += value;
                    ++pixelCount;
                }
                col += xStep;
            }
        }

        if (pixelCount <= 0) {
            return null;
        }

        return (float) luminance / pixelCount;
    }

    /**
     * Null, zero or negative inputs are stored as null, so readers only see positive values. Flag
     * bit 32 replaces sourceType with VIDEO. The timestamp is taken before entering the lock.
     */
    public static void updateExposure(Integer iso, Integer isoMax, Long exposureNs, Long frameDurationNs, MeasurementSource sourceType, int flags) {
        final long now = System.currentTimeMillis();
        MeasurementSource resolvedSource = sourceType;
        if ((flags & 32) != 0) {
            resolvedSource = MeasurementSource.VIDEO;
        }

        synchronized (lock) {
            NightLightMeter.iso = iso != null && iso > 0 ? iso : null;
            NightLightMeter.isoMax = isoMax != null && isoMax > 0 ? isoMax : null;
            NightLightMeter.exposureNs = exposureNs != null && exposureNs > 0L ? exposureNs : null;
            NightLightMeter.frameDurationNs = frameDurationNs != null && frameDurationNs > 0L ? frameDurationNs : null;
            NightLightMeter.source = resolvedSource;
            NightLightMeter.lastUpdateMillis = now;
        }
    }

    public static void updateLuminance(Float luminance, long timestampMillis, MeasurementSource sourceType, int flags) {
        // Flag bit 2 swaps the caller's timestamp for the current time. Without bit 4 the stored
        // exposure values are cleared. Bit 8 forces the source to VIDEO.
        final long resolvedTimestamp = (flags & 2) != 0 ? System.currentTimeMillis() : timestampMillis;
        final boolean clearExposure = (flags & 4) == 0;
        final MeasurementSource resolvedSource = (flags & 8) != 0 ? MeasurementSource.VIDEO : sourceType;
        synchronized (lock) {
            // Only finite, non-negative luminance is stored; NaN, infinities and negatives keep
            // the previous value and its timestamp, though source and lastUpdateMillis still
            // change.
            if (Math.abs(luminance) <= Float.MAX_VALUE && luminance >= 0.0F) {
                NightLightMeter.lastLuminance = luminance;
                NightLightMeter.luminanceTimestamp = resolvedTimestamp;
            }

            if (clearExposure) {
                NightLightMeter.iso = null;
                NightLightMeter.isoMax = null;
                NightLightMeter.exposureNs = null;
                NightLightMeter.frameDurationNs = null;
            }

            NightLightMeter.source = resolvedSource;
            NightLightMeter.lastUpdateMillis = resolvedTimestamp;
        }
    }

    public static void analyzeImage(ImageProxy imageProxy, int flags) {
        final long now = System.currentTimeMillis();
        // Flag bit 4 tags the reading as VIDEO, otherwise as NIGHT_ANALYSIS.
        MeasurementSource sourceType = (flags & 4) != 0 ? MeasurementSource.VIDEO : MeasurementSource.NIGHT_ANALYSIS;
        synchronized (lock) {
            // The check and the claim of the slot happen under one lock, so of frames arriving
            // within a second only one proceeds; the slot is claimed before analysis, so a failed
            // frame still uses it.
            if (now - NightLightMeter.lastAnalysisMillis < 1000L) {
                return;
            }

            NightLightMeter.lastAnalysisMillis = now;
        }

        try {
            // Plane 0 is sampled as the luma plane, offset by the image's crop rectangle.
            final ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
            final Rect cropRect = imageProxy.getCropRect();
            cropRect.getClass();
            final ByteBuffer buffer = plane.getBuffer();
            buffer.getClass();
            final Float luminance = computeLuminance(
                    buffer,
                    plane.getRowStride(),
                    plane.getPixelStride(),
                    cropRect.left,
                    cropRect.top,
                    cropRect.width(),
                    cropRect.height());
            if (luminance != null) {
                // Flag 4 keeps the stored exposure values, and the frame's own time becomes the
                // luminance timestamp.
                updateLuminance(
                        luminance,
                        now,
                        sourceType,
                        4);
            }
        } catch (Exception e) {
        }
    }

    public static void analyzePreview(ByteBuffer buffer, int rowStride, int pixelStride, int width, int height) {
        MeasurementSource sourceType = MeasurementSource.NIGHT_PREVIEW;
        long now = System.currentTimeMillis();
        // A null buffer throws here, before the throttle slot is claimed.
        buffer.getClass();

        Float luminance;
        synchronized (lock) {
            if (now - NightLightMeter.lastAnalysisMillis < 1000L) {
                return;
            }

            NightLightMeter.lastAnalysisMillis = now;
            luminance = null;
        }

        try {
            // Preview frames are sampled from the buffer origin; any exception during sampling
            // counts as no reading.
            luminance = computeLuminance(buffer, rowStride, pixelStride, 0, 0, width, height);
        } catch (Exception e) {
            luminance = null;
        }

        if (luminance != null) {
            updateLuminance(
                    luminance,
                    now,
                    sourceType,
                    4);
        }
    }

    /**
     * Clearing lastAnalysisMillis lets the next frame be analyzed at once.
     */
    public static void reset() {
        synchronized (lock) {
            iso = null;
            isoMax = null;
            exposureNs = null;
            frameDurationNs = null;
            lastLuminance = null;
            luminanceTimestamp = 0L;
            lastUpdateMillis = 0L;
            lastAnalysisMillis = 0L;
            source = MeasurementSource.NONE;
            modeSinceMillis = 0L;
            modeActive = false;
            modeRequested = false;
            modeLocked = false;
            modeChangedMillis = 0L;
        }
    }
}
