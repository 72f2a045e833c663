package unnamed

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/** An analyzer picked by kind. Kind 18: the CameraX night session's frames meter the scene (NightLightMeter). */
class NightMeterAnalyzer(private val kind: Byte) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        try {
            if (kind.toInt() == 18) NightLightMeter.analyzeImage(image, 0)
        } finally {
            image.close()
        }
    }
}
