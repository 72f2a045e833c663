/*
 * Copies the newest JPEG from the reader into a byte array and passes it to the capture's
 * deliverResult, closing the image whatever happens.
 */
package unnamed;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import java.nio.ByteBuffer;

/** A Camera2 night still arrived in the JPEG reader: its bytes go to the waiting capture. */
public final class JpegImageListener implements ImageReader.OnImageAvailableListener {
    public final Camera2NightCapture capture;

    public JpegImageListener(Camera2NightCapture capture) {
        this.capture = capture;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        byte[] jpeg = null;
        Image image = null;
        try {
            // acquireLatestImage drops any older queued images and keeps only the newest.
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
        } catch (Exception e) {
            Log.e("Camera2NightCapture", "read jpeg: " + e.getMessage());
        } finally {
            if (image != null) {
                image.close();
            }
        }
        // Also reached after a read failure, with jpeg still null; an empty reader returned
        // earlier and skips this.
        capture.deliverResult(jpeg);
    }
}
