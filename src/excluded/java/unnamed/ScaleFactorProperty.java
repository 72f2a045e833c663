/*
 * Exposes a ScaleDrawable's fraction to dynamic animation as a value 10000 times larger. Setting
 * 5000 stores 0.5 and invalidates the drawable so it redraws.
 */
package unnamed;

import androidx.dynamicanimation.animation.FloatPropertyCompat;

public final class ScaleFactorProperty extends FloatPropertyCompat {
    public ScaleFactorProperty(String str) {
        super(str);
    }

    @Override
    public final float getValue(Object obj) {
        return ((ScaleDrawable) obj).fraction * 10000.0f;
    }

    @Override
    public final void setValue(Object obj, float value) {
        ScaleDrawable scaleDrawable = (ScaleDrawable) obj;
        scaleDrawable.fraction = value / 10000.0f;
        scaleDrawable.invalidateSelf();
    }
}
