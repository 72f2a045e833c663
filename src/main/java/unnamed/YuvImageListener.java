package unnamed;

import android.media.Image;
import android.media.ImageReader;

/** The Camera2 night preview's YUV frames: their luma meters the scene (NightLightMeter). */
public final class YuvImageListener implements ImageReader.OnImageAvailableListener {
    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image != null) {
                Image.Plane luma = image.getPlanes()[0];
                NightLightMeter.analyzePreview(luma.getBuffer(), luma.getRowStride(), luma.getPixelStride(),
                        image.getWidth(), image.getHeight());
            }
        } catch (Exception ignored) {
            // A frame that can't be read is skipped.
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }
}
