package unnamed

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream

/** Camera frames to JPEG. */
object ImageConverter {
    @JvmStatic
    fun nv21ToJpeg(frame: ByteArray, width: Int, height: Int, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        if (YuvImage(frame, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), quality, out) && out.size() > 0) {
            return out.toByteArray()
        }
        // Where the platform's YUV encoder is missing (a host without its native part), through
        // an RGB bitmap.
        out.reset()
        nv21ToBitmap(frame, width, height).compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /** Full-range BT.601 YCrCb (NV21: the luma plane, then interleaved V/U at half size) to RGB. */
    private fun nv21ToBitmap(frame: ByteArray, width: Int, height: Int): Bitmap {
        val pixels = IntArray(width * height)
        val chroma = width * height
        for (y in 0 until height) {
            for (x in 0 until width) {
                val luma = frame[y * width + x].toInt() and 0xff
                val c = chroma + (y / 2) * width + (x / 2) * 2
                val v = (frame[c].toInt() and 0xff) - 128
                val u = (frame[c + 1].toInt() and 0xff) - 128
                val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
                pixels[y * width + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
