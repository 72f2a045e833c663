package unnamed;

import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.imageview.ShapeableImageView;

public final class ShapeOutlineProvider extends ViewOutlineProvider {
    public final ShapeableImageView imageView;
    public final Rect rect = new Rect();

    public ShapeOutlineProvider(ShapeableImageView shapeableImageView) {
        this.imageView = shapeableImageView;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        ShapeableImageView shapeableImageView = this.imageView;
        if (shapeableImageView.i != null) {
            if (shapeableImageView.h == null) {
                shapeableImageView.h = new OutlineShapeDrawable(shapeableImageView.i);
            }
            RectF rectF = shapeableImageView.b;
            Rect rect = this.rect;
            rectF.round(rect);
            shapeableImageView.h.setBounds(rect);
            shapeableImageView.h.getOutline(outline);
        }
    }
}
