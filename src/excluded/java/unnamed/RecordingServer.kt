// Library-only members of unnamed.RecordingServer (src/main/java/unnamed/RecordingServer.kt):
// Material (ExtendedFloatingActionButton size, calendar style, insets padding) and BouncyCastle
// (X500NameBuilder entries, two maps) parts whose types exist nowhere; the app never reaches them.
package unnamed

import android.content.ContentUris
import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Vector

/**
 * The untyped fields owner and store change their meaning with the method that reads them. Each
 * method casts them to the type it needs, so calling a method on an instance built for another
 * role throws ClassCastException.
 */
class RecordingServer : ViewSizeProvider, OnApplyWindowInsetsListener {

    /**
     * Both maps are copied into new HashMaps, so later changes to the MapPair's maps do not reach
     * this instance.
     */
    constructor(maps: MapPair) {
        owner = HashMap(maps.first)
        store = HashMap(maps.second)
    }

    constructor(context: Context) {
        val attrs = Styleable.extractFragmentAttributes(
            context, CalendarPicker::class.java.canonicalName, R.attr.materialCalendarStyle
        ).data
        // The indices used below are positions in StyleableSets.CALENDAR. A missing resource id
        // reads as 0.
        val styledAttrs = context.obtainStyledAttributes(attrs, StyleableSets.CALENDAR)
        // The styles at indices 2, 3, 4, 5 and 8 are loaded and then dropped. Only those at 9 and
        // 10 are kept, as owner and store.
        ItemStyle.fromResource(context, styledAttrs.getResourceId(4, 0))
        ItemStyle.fromResource(context, styledAttrs.getResourceId(2, 0))
        ItemStyle.fromResource(context, styledAttrs.getResourceId(3, 0))
        ItemStyle.fromResource(context, styledAttrs.getResourceId(5, 0))
        val textColor = ColorStateLists.fromAttributes(context, styledAttrs, 7)
        this.owner = ItemStyle.fromResource(context, styledAttrs.getResourceId(9, 0))
        ItemStyle.fromResource(context, styledAttrs.getResourceId(8, 0))
        this.store = ItemStyle.fromResource(context, styledAttrs.getResourceId(10, 0))
        // The paint takes the default color of the color list at index 7 and is not stored
        // anywhere.
        val paint = Paint()
        val fillColor = textColor.defaultColor
        paint.color = fillColor
        // The recycle comes after the last read, because a recycled TypedArray can't be read
        // again.
        styledAttrs.recycle()
    }

    override fun getExtendedX(): Int = (this.store as ExtendedFloatingActionButton).x

    override fun createLayoutParams(): ViewGroup.LayoutParams {
        val height = (this.store as ExtendedFloatingActionButton).E
        // The width is -1, MATCH_PARENT. A stored height of 0 becomes -2, WRAP_CONTENT, and any
        // other value is used as is, so E = 120 gives a height of 120.
        return ViewGroup.LayoutParams(-1, if (height == 0) -2 else height)
    }

    /**
     * Each call appends one entry, a set holding a single (oid, value) sequence, so repeated OIDs
     * are kept as separate entries. The owner cast only checks that owner is a NameStyle.
     */
    fun addEntry(oid: Asn1Oid, value: String) {
        (this.owner as NameStyle).let {
            val encodedValue = ReadResult.stringToValue(oid, value)
            @Suppress("UNCHECKED_CAST")
            val entries = this.store as Vector<NameEntry>
            val entry = NameEntry()
            val pair = Asn1Vector(2).apply {
                add(oid)
                add(encodedValue)
            }
            val sequence = Asn1Sequence(pair, 0.toByte()).apply { cachedLength = -1 }
            val set = Asn1Set(sequence).apply { cachedLength = -1 }
            entry.attributes = set
            entries.addElement(entry)
        }
    }

    override fun getExtendedWidth(): Int = (this.store as ExtendedFloatingActionButton).w

    override fun getHeight(): Int {
        val primary = (this.owner as ViewPair).primary
        val button = this.store as ExtendedFloatingActionButton
        val buttonHeight = button.E
        // For E = -1 the height fills the parent minus the button's vertical margins and the
        // parent's padding. A parent of 600 with margins 16 and 16 and padding 8 and 8 gives 552.
        // A parent that isn't a View, or whose layout height is -2, falls back to the primary
        // view's measured height.
        if (buttonHeight == -1) {
            if (button.parent !is View) {
                return primary.measuredHeight
            }
            val vParent = button.parent as View
            val lParams = vParent.layoutParams
            if (lParams != null && lParams.height == -2) {
                return primary.measuredHeight
            } else {
                val verticalPadding = vParent.paddingTop + vParent.paddingBottom
                return vParent.height - button
                    .layoutParams
                    .let { it as? ViewGroup.MarginLayoutParams }
                    .let { if (it != null) it.topMargin + it.bottomMargin else 0 } - verticalPadding
            }
        } else {
            // The values 0 and -2 mean no fixed height, so they also use the measured height.
            if (buttonHeight != 0 && buttonHeight != -2) {
                return buttonHeight
            } else {
                return primary.measuredHeight
            }
        }
    }

    override fun getWidth(): Int {
        val pair = this.owner as ViewPair
        val button = this.store as ExtendedFloatingActionButton
        // The width follows the same parent-fill rule as getHeight: a parent of 1080 with margins
        // 24 and 24 and no padding gives 1032.
        if (button.parent !is View) {
            return pair.getWidth()
        }
        val vParent = button.parent as View
        val lParams = vParent.layoutParams
        if (lParams != null && lParams.width == -2) {
            return pair.getWidth()
        } else {
            val horizontalPadding = vParent.paddingLeft + vParent.paddingRight
            return vParent.width - button
                .layoutParams
                .let { it as? ViewGroup.MarginLayoutParams }
                .let { if (it != null) it.leftMargin + it.rightMargin else 0 } - horizontalPadding
        }
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val listener = this.owner as InsetsPaddingListener
        val initial = this.store as RelativePadding
        // The listener works on a fresh copy, so anything it does to the padding leaves the stored
        // initial padding unchanged for the next insets pass.
        val padding = RelativePadding()
        padding.start = initial.start
        padding.top = initial.top
        padding.end = initial.end
        padding.bottom = initial.bottom
        return listener.onApplyInsets(v, insets, padding)
    }
}
