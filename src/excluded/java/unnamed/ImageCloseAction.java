package unnamed;

import androidx.camera.core.ForwardingImageProxy;
import androidx.camera.core.ImageProcessingUtil;
import androidx.camera.core.ImageProxy;

public final class ImageCloseAction implements ForwardingImageProxy.OnImageCloseListener {
    public final byte variant;
    public final ImageProxy firstImage;
    public final ImageProxy secondImage;

    public ImageCloseAction(ImageProxy imageProxy, ImageProxy imageProxy2, byte b) {
        this.variant = b;
        this.firstImage = imageProxy;
        this.secondImage = imageProxy2;
    }

    @Override
    public final void onImageClose(ImageProxy imageProxy) {
        switch (this.variant) {
            case 0:
                ImageProcessingUtil.b(this.firstImage, this.secondImage, imageProxy);
                return;
            default:
                ImageProcessingUtil.a(this.firstImage, this.secondImage, imageProxy);
                return;
        }
    }
}
