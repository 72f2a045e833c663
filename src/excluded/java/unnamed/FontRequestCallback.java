/*
 * Connects an asynchronous font load to a text appearance spec and a result listener. On success
 * it stores the typeface restyled with the spec's text style and notifies the listener; on failure
 * it marks the spec resolved and forwards the reason code.
 */
package unnamed;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

public final class FontRequestCallback extends ResourcesCompat.FontCallback {
    public final TextAppearanceSpec request;
    public final FontResultListener listener;

    public FontRequestCallback(TextAppearanceSpec request, FontResultListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        TextAppearanceSpec spec = this.request;
        spec.font = Typeface.create(typeface, spec.textStyle);
        // Set in both outcomes, so fontResolved means the request finished, not that it succeeded.
        spec.fontResolved = true;
        this.listener.onRetrieved(spec.font, false);
    }

    @Override
    public final void onFontRetrievalFailed(int i) {
        this.request.fontResolved = true;
        this.listener.onFailed(i);
    }
}
