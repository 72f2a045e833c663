package unnamed

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * The analyzer of the CameraX binding (kind 6): each frame feeds the light meter and becomes the
 * binding's latest frame (the fallback still); the image is closed after.
 */
class FrameAnalyzer(private val kind: Int, private val binding: CameraBinding) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        try {
            // Flag 4: the reading comes from the live video.
            NightLightMeter.analyzeImage(image, 4)
            binding.keepFrame(image)
        } finally {
            image.close()
        }
    }
}
