/*
 * TlsSocketFactoryProvider uses a byte kind chosen at construction to decide what
 * getCryptoInstance returns, dispatching to the matching JCA getInstance factory with or without
 * an explicit provider. The same type also pads a view by the system window insets: each call adds
 * the left, right and bottom insets onto a caller-owned PaddingState, mapping them to start and
 * end by layout direction. The open drawing and style methods give defaults that subclasses can
 * override. The companion holds a kind-1 DEFAULT and builds a kind-5 instance from a style
 * resource after validating its inset attributes.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.view.View

import androidx.core.util.Preconditions
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.PreferenceManager

import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Provider
import java.security.SecureRandom
import java.security.Signature

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.net.ssl.SSLContext

/**
 * kind selects which crypto class getCryptoInstance returns.
 */
open class TlsSocketFactoryProvider(val kind: Byte) : Fox {
    /**
     * True only when the runtime object is a SelectedItemStyle; every other instance, DEFAULT
     * included, answers false unless a subclass overrides this.
     */
    open fun isWrappedStyle(): Boolean {
        return this is SelectedItemStyle
    }

    /**
     * Returns 1.0 whatever the coordinates.
     */
    open fun getScaleFactor(x: Float, y: Float): Float {
        return 1.0f
    }

    /**
     * Only moves the path to (x, 0); y and fraction do not affect the path.
     */
    open fun drawItemBackground(x: Float, y: Float, fraction: Float, path: PathCanvas) {
        path.moveTo(x, 0.0f)
    }
    /**
     * Final, so subclasses keep this padding rule, and the insets are returned unchanged for the
     * caller to pass on.
     */
    final override fun applyWindowInsets(
        view: View,
        insets: WindowInsetsCompat,
        padding: PaddingState
    ): WindowInsetsCompat {
        // Each call adds the current insets onto the values already held in padding.
        padding.bottom += insets.getSystemWindowInsetBottom()
        // Example: padding.bottom 16 with a bottom inset of 48 gives 64, and a second call with
        // the same insets gives 112.
        val layoutDirection: Int =
            ViewCompat.getLayoutDirection(
                view
            )
        // Layout direction 1 is ViewCompat.LAYOUT_DIRECTION_RTL; any other value is treated as
        // left-to-right.
        val isRtl: Boolean =
            if (layoutDirection == 1) true else false
        val insetLeft: Int = insets.getSystemWindowInsetLeft()
        val insetRight: Int = insets.getSystemWindowInsetRight()
        // In right-to-left layout, start is the right edge, so the right inset goes to start.
        padding.start += if (isRtl) insetRight else insetLeft
        // Example: RTL with left inset 0 and right inset 24 adds 24 to start and 0 to end.
        padding.end += if (isRtl) insetLeft else insetRight
        // Top is applied as held in padding, because no inset is added to it.
        ViewCompat.setPaddingRelative(
            view,
            padding.start,
            padding.top,
            padding.end,
            padding.bottom
        )
        return insets
    }

    final fun getCryptoInstance(
        algorithm: String?,
        provider: Provider?
    ): Any {
        // Kinds 19 to 24 give Cipher through MessageDigest; any other kind, including 1 and 5
        // created here, gives Signature. A null provider uses the default provider lookup.
        when (kind.toInt()) {
            // Kotlin does not declare the checked NoSuchAlgorithmException or
            // NoSuchPaddingException, so an unavailable algorithm or provider surfaces directly to
            // the caller.
            19 -> return if (provider == null) Cipher.getInstance(
                algorithm
            ) else Cipher.getInstance(algorithm, provider)
            20 -> return if (provider == null) KeyAgreement.getInstance(
                algorithm
            ) else KeyAgreement.getInstance(algorithm, provider)
            21 -> return if (provider == null) KeyFactory.getInstance(
                algorithm
            ) else KeyFactory.getInstance(algorithm, provider)
            22 -> return if (provider == null) KeyPairGenerator.getInstance(
                algorithm
            ) else KeyPairGenerator.getInstance(algorithm, provider)
            23 -> return if (provider == null) Mac.getInstance(algorithm) else Mac.getInstance(algorithm, provider)
            // The result is typed Any, so a kind-24 call with "SHA-256" gives a MessageDigest the
            // caller must cast by kind.
            24 -> return if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
            else -> return if (provider == null) Signature.getInstance(algorithm) else Signature.getInstance(algorithm, provider)
        }
    }

    companion object {
        /**
         * Kind 1 matches no branch in getCryptoInstance.
         */
        val DEFAULT = TlsSocketFactoryProvider(1)

        fun createFromStyle(
            context: Context,
            styleResId: Int
        ): TlsSocketFactoryProvider {
            // A zero style id is rejected before any attributes are read.
            androidx.core.util.Preconditions.checkArgument(styleResId != 0, "Cannot create a CalendarItemStyle with a styleResId of 0")
            // Indexes 0 to 9 below are positions in CalendarStyleable.CALENDAR_ITEM, and the inset
            // order is left 0, right 1, top 2, bottom 3.
            val attributes = context.obtainStyledAttributes(
                styleResId,
                CalendarStyleable.CALENDAR_ITEM
            )
            // Each offset defaults to 0 when the style omits it, so a missing inset passes the
            // nonnegative checks.
            val left =
                attributes.getDimensionPixelOffset(0, 0)
            val top: Int =
                attributes.getDimensionPixelOffset(2, 0)
            val right: Int =
                attributes.getDimensionPixelOffset(1, 0)
            val bottom: Int =
                attributes.getDimensionPixelOffset(3, 0)
            val insets: Rect = Rect(left, top, right, bottom)
            ColorStateHelper.applyTo(context, attributes, 4)
            ColorStateHelper.applyTo(context, attributes, 9)
            ColorStateHelper.applyTo(context, attributes, 7)
            attributes.getDimensionPixelSize(8, 0)
            ShapeAppearanceBuilder.fromAttributes(
                context,
                attributes.getResourceId(5, 0),
                attributes.getResourceId(6, 0)
            ).build()
            // The insets are checked after recycling, so a negative offset throws
            // IllegalArgumentException only once the attributes are released.
            attributes.recycle()
            // The returned instance has kind 5.
            val style = TlsSocketFactoryProvider(5)
            // Checks run left, top, right, bottom, so with top at -2 the exception comes from top
            // before right is examined.
            Preconditions.checkArgumentNonnegative(insets.left)
            Preconditions.checkArgumentNonnegative(insets.top)
            Preconditions.checkArgumentNonnegative(insets.right)
            Preconditions.checkArgumentNonnegative(insets.bottom)
            return style
        }
    }
}
