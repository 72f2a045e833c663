/*
 * Static color helpers that scale a color's alpha, resolve theme attributes to concrete colors,
 * and composite a partly transparent overlay over a background color.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public abstract class ColorUtil {
    @ColorInt
    public static int withAlpha(@ColorInt int color, int alpha) {
        // Scales the existing alpha instead of replacing it, using integer division: alpha 128
        // with argument 255 stays 128, and with argument 128 it becomes 128*128/255 = 64.
        return ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alpha) / 255);
    }

    @ColorInt
    public static int resolveThemeColor(@NonNull Context context, @AttrRes int attr, @ColorInt int defaultColor) {
        TypedValue typedValue = ThemeAttributes.resolveThemeAttribute(context, attr);
        if (typedValue != null) {
            int resourceId = typedValue.resourceId;
            // A non-zero resourceId means the attribute points at a color resource, which is
            // looked up; otherwise the attribute's data field holds the color value itself.
            return resourceId != 0 ? ContextCompat.getColor(context, resourceId) : typedValue.data;
        }
        // Used when the attribute cannot be resolved and the lookup returns null.
        return defaultColor;
    }

    @ColorInt
    public static int resolveViewColor(@NonNull View view, @AttrRes int attr) {
        Context context = view.getContext();
        // The view's class name goes to requireThemeAttribute, and the result is used without a
        // null check.
        TypedValue typedValue = ThemeAttributes.requireThemeAttribute(view.getContext(), view.getClass().getCanonicalName(), attr);
        int resourceId = typedValue.resourceId;
        return resourceId != 0 ? ContextCompat.getColor(context, resourceId) : typedValue.data;
    }

    @ColorInt
    public static int overlayColor(@ColorInt int backgroundColor, @FloatRange(from = 0.0d, to = 1.0d) float overlayAlpha, @ColorInt int overlay) {
        // The overlay's own alpha is multiplied by overlayAlpha before compositing, so an opaque
        // overlay at 0.5 gets alpha round(127.5) = 128.
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * overlayAlpha)), backgroundColor);
    }
}
