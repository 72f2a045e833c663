/*
 * Holds the drawing parameters that a MaterialShapeDrawable is built from, as an Android
 * Drawable.ConstantState: fill, stroke and ripple colors, tint mode, alpha, scale, elevation,
 * shadow values, paint style, bounds and shape model. One constructor starts from fixed defaults
 * plus a background factory, and the other copies another state. newDrawable builds a
 * MaterialShapeDrawable around this state, and getChangingConfigurations reports no configuration
 * dependencies.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawing parameters shared by {@link MaterialShapeDrawable} instances; {@link #newDrawable()}
 * creates a new drawable backed by this state.
 */
public class MaterialShapeState extends Drawable.ConstantState {

    public int shadowRadiusDelta;
    public byte shapeType;

    public Paint.Style paintStyle;
    public int alpha;

    public Rect bounds;

    public ColorStateList fillColor;

    public ColorStateList strokeColor;
    public float strokeWidth;

    public ColorStateList rippleColor;

    public PorterDuff.Mode tintMode;

    public BackgroundFactory shapeAppearance;

    public ShapeModel shapeModel;
    public float cornerRadius;
    public float elevation;
    public float scaleX;
    public float scaleY;
    public int shadowAlpha;

    /**
     * Starts with no colors, bounds or shape model, SRC_IN tint, scale 1, alpha 255, zero stroke
     * width, elevation and shadow values, and FILL_AND_STROKE style; cornerRadius keeps the field
     * default 0.
     */
    public MaterialShapeState(BackgroundFactory shapeAppearanceModel) {
        this.fillColor = null;
        this.strokeColor = null;
        this.rippleColor = null;
        this.tintMode = PorterDuff.Mode.SRC_IN;
        this.bounds = null;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.alpha = 255;
        this.strokeWidth = 0.0f;
        this.elevation = 0.0f;
        this.shapeType = (byte) 0;
        this.shadowAlpha = 0;
        this.shadowRadiusDelta = 0;
        this.paintStyle = Paint.Style.FILL_AND_STROKE;
        this.shapeAppearance = shapeAppearanceModel;
        this.shapeModel = null;
    }

    /**
     * Resets to the same defaults as the other constructor and then overwrites every field from
     * orig. This way both constructors leave the object with the same defaults before any copying.
     */
    public MaterialShapeState(MaterialShapeState orig) {
        this.fillColor = null;
        this.strokeColor = null;
        this.rippleColor = null;
        this.tintMode = PorterDuff.Mode.SRC_IN;
        this.bounds = null;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.alpha = 255;
        this.strokeWidth = 0.0f;
        this.elevation = 0.0f;
        this.shapeType = (byte) 0;
        this.shadowAlpha = 0;
        this.shadowRadiusDelta = 0;
        this.paintStyle = Paint.Style.FILL_AND_STROKE;
        // The factory, shape model and color lists are assigned by reference, so this state and
        // orig point to the same objects.
        this.shapeAppearance = orig.shapeAppearance;
        this.shapeModel = orig.shapeModel;
        this.cornerRadius = orig.cornerRadius;
        this.fillColor = orig.fillColor;
        this.strokeColor = orig.strokeColor;
        this.tintMode = orig.tintMode;
        this.rippleColor = orig.rippleColor;
        this.alpha = orig.alpha;
        this.scaleX = orig.scaleX;
        this.shadowRadiusDelta = orig.shadowRadiusDelta;
        this.shapeType = orig.shapeType;
        this.scaleY = orig.scaleY;
        this.strokeWidth = orig.strokeWidth;
        this.elevation = orig.elevation;
        this.shadowAlpha = orig.shadowAlpha;
        this.paintStyle = orig.paintStyle;
        // Bounds get a new Rect, so later changes to one state's bounds do not reach the other; a
        // null source leaves bounds null.
        if (orig.bounds != null) {
            this.bounds = new Rect(orig.bounds);
        }
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public Drawable newDrawable() {
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable(this);
        // The drawable is handed out with its mutated flag already set to true.
        materialShapeDrawable.mutated = true;
        return materialShapeDrawable;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final int getChangingConfigurations() {
        // Reports 0, so no configuration change is declared as affecting this state.
        return 0;
    }
}
