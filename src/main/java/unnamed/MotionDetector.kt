package unnamed

import android.content.Context

import kotlin.math.abs

/**
 * Finds motion by comparing the mean luma of a grid of cells with the previous frame's. A cell has
 * changed when its mean moved by more than the threshold that motion_sensitivity (1-10) sets;
 * motion starts when enough cells changed, and ends once no frame has changed for MOTION_HOLD_MS.
 * The listener is told of each start (true) and end (false).
 */
class MotionDetector(val context: Context, private val listener: (Boolean) -> Unit) {
    private var previous: IntArray? = null
    private var lastMotionMs = 0L

    @Volatile
    var motion = false
        private set

    @Synchronized
    fun processFrame(plane: LumaPlane, width: Int, height: Int, rowStride: Int, pixelStride: Int, timestampMs: Long) {
        if (width < GRID || height < GRID) return
        val cells = IntArray(GRID * GRID)
        val counts = IntArray(GRID * GRID)
        val bytes = plane.bytes
        for (y in 0 until height) {
            val row = (y * GRID / height) * GRID
            val offset = y * rowStride
            for (x in 0 until width) {
                val cell = row + x * GRID / width
                cells[cell] += bytes[offset + x * pixelStride].toInt() and 0xFF
                counts[cell]++
            }
        }
        for (i in cells.indices) cells[i] /= counts[i]
        val last = previous
        previous = cells
        if (last == null) return

        val sensitivity = (TaskSupplier(4, this).invoke() as Int).coerceIn(1, 10)
        val changed = cells.indices.count { abs(cells[it] - last[it]) > threshold(sensitivity) }
        if (changed >= minChangedCells(sensitivity)) {
            lastMotionMs = timestampMs
            if (!motion) {
                motion = true
                listener(true)
            }
        } else if (motion && timestampMs - lastMotionMs >= MOTION_HOLD_MS) {
            motion = false
            listener(false)
        }
    }

    companion object {
        const val GRID = 12
        const val MOTION_HOLD_MS = 10_000L

        /** The luma change a cell needs: 40 levels at sensitivity 1 down to 4 at 10. */
        fun threshold(sensitivity: Int) = 4 + (10 - sensitivity) * 4

        /** How many of the 144 cells must change: 4 at sensitivity 1 down to 1 at 10. */
        fun minChangedCells(sensitivity: Int) = 1 + (10 - sensitivity) / 3
    }
}
