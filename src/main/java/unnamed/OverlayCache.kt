package unnamed

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * The on-screen overlay for the frames of one stream: rendered with the osd_* settings for the
 * frame size, again when the size or the second changes (the time shows seconds), so at most once
 * a second; null while osd_enabled is off or no item is on.
 */
class OverlayCache(private val context: Context) {
    private var overlay: OverlayFrame? = null
    private var second = -1L
    private var width = 0
    private var height = 0

    @Synchronized
    fun get(width: Int, height: Int): OverlayFrame? {
        val now = System.currentTimeMillis()
        if (now / 1000L != second || width != this.width || height != this.height) {
            val settings = StreamUtils.readOsdSettings(PreferenceManager.getDefaultSharedPreferences(context))
            overlay = OverlayRenderer.render(context, settings, width, height, now)
            second = now / 1000L
            this.width = width
            this.height = height
        }
        return overlay
    }
}
