/*
 * Reads attribute values from the context's current theme. resolveTypedArrayAttr resolves into a
 * fresh TypedValue, following references, and returns null when the theme has no value. The
 * boolean and int getters fall back to their defaults on null or an unexpected type, while
 * requireThemeAttribute turns null into an exception.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;

/** Class for obtaining attributes from a theme */
public abstract class ThemeAttributes
{
    public static TypedValue resolveTypedArrayAttr(Context context, int attributeResId) {
        TypedValue typedValue = new TypedValue();
        return context.getTheme().resolveAttribute(attributeResId, typedValue, true)
                ? typedValue
                : null;
    }

    public static boolean getThemeBoolean(Context context, int attributeResId, boolean defaultValue) {
        TypedValue typedValue = resolveTypedArrayAttr(context, attributeResId);
        boolean retVal = defaultValue;
        // A value of any type other than TYPE_INT_BOOLEAN keeps the default.
        if (typedValue != null && typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            // Any non-zero data counts as true.
            retVal = typedValue.data != 0;
        }

        return retVal;
    }

    public static int getThemeInt(Context context, int attributeResId, int defaultValue) {
        TypedValue typedValue = resolveTypedArrayAttr(context, attributeResId);
        int retVal = defaultValue;
        // Only TYPE_INT_DEC counts, so hex integers (TYPE_INT_HEX) also fall back to the default.
        if (typedValue != null && typedValue.type == TypedValue.TYPE_INT_DEC) {
            retVal = typedValue.data;
        }

        return retVal;
    }

    public static TypedValue requireThemeAttribute(Context context, String componentName, int attributeId) {
        TypedValue resolvedAttribute = resolveTypedArrayAttr(context, attributeId);
        if (resolvedAttribute != null)
        {
            return resolvedAttribute;
        }
        else
        {
            // The message names the component and the attribute's resource name; getResourceName
            // itself throws if the id is not a known resource.
            throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", componentName, context.getResources().getResourceName(attributeId)));
        }
    }
}
