package unnamed;

import android.graphics.RectF;

public interface MaskRectReceiver {
    void setMaskRectF(RectF rectF);
}
