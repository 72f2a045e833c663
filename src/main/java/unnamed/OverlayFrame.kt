package unnamed

import android.graphics.Bitmap

/** A rendered overlay: its bitmap, the bitmap's ARGB pixels in row order, and its place in the frame. */
class OverlayFrame(val bitmap: Bitmap, val pixels: IntArray, val left: Int, val top: Int)
