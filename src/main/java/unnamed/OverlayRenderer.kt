package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.BatteryManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.ceil

/**
 * Renders the on-screen overlay's text, one item a line, white on a translucent band, into an
 * OverlayFrame placed at the frame's top-left corner for StreamUtils.drawOverlay*.
 */
object OverlayRenderer {
    /** The text lines of the items the settings turn on, in display order. */
    fun lines(context: Context, settings: OverlaySettings, now: Long): List<String> {
        val lines = ArrayList<String>()
        if (settings.cameraNameEnabled && settings.cameraName.isNotEmpty()) lines.add(settings.cameraName)
        if (settings.date) lines.add(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now)))
        if (settings.time) lines.add(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(now)))
        // The sticky battery broadcast carries the level and the battery temperature in tenths of
        // a degree; it is null where no battery reports.
        val battery = if (settings.battery || settings.temperature) {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } else null
        if (settings.battery && battery != null) {
            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            if (level >= 0 && scale > 0) lines.add("Battery ${level * 100 / scale}%")
        }
        if (settings.wifi) {
            val signal = StreamUtils.getWifiSignalLevel(context)
            if (signal >= 0) lines.add("Wi-Fi $signal%")
        }
        if (settings.temperature && battery != null && battery.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
            val tenths = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
            lines.add(String.format(Locale.US, "%.1f \u00B0C", tenths / 10.0))
        }
        return lines
    }

    /** The overlay for a frame of the given size, or null when nothing is to be drawn. */
    fun render(context: Context, settings: OverlaySettings, frameWidth: Int, frameHeight: Int,
               now: Long = System.currentTimeMillis()): OverlayFrame? {
        if (!settings.enabled) return null
        val lines = lines(context, settings, now)
        if (lines.isEmpty() || frameWidth < 2 || frameHeight < 2) return null
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.MONOSPACE
            textSize = (frameHeight / 24f).coerceAtLeast(10f)
        }
        val pad = (paint.textSize / 4).toInt()
        val lineHeight = ceil(paint.fontSpacing).toInt()
        val width = (lines.maxOf { ceil(paint.measureText(it)).toInt() } + 2 * pad).coerceAtMost(frameWidth)
        val height = (lineHeight * lines.size + 2 * pad).coerceAtMost(frameHeight)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(0x80000000.toInt())
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, pad.toFloat(), pad + i * lineHeight - paint.ascent(), paint)
        }
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return OverlayFrame(bitmap, pixels, 0, 0)
    }
}
