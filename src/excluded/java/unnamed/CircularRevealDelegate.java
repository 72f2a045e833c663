/*
 * Contract for something that runs a circular reveal: hiding, showing and drawing it, plus holding
 * its RevealInfo, scrim colour and overlay drawable.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public interface CircularRevealDelegate {
    void hide();

    void show();

    void draw(Canvas canvas);

    boolean isRevealFinished();

    int getCircularRevealScrimColor();

    RevealInfo getRevealInfo();

    void setCircularRevealOverlayDrawable(Drawable drawable);

    void setCircularRevealScrimColor(int i2);

    void setRevealInfo(RevealInfo revealInfo);
}
