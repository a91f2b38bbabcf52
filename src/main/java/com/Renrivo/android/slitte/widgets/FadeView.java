package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fades a new image in.
 */
public class FadeView extends ImageView {
    private static final int FADE_DURATION = 800;

    public FadeView(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
    }

    /**
     * Fades the image in; null clears the view.
     */
    public void showImage(Bitmap _bitmap) {
        if (_bitmap == null) {
            // Clearing does not animate.
            setImageDrawable(null);
            return;
        }
        setImageBitmap(_bitmap);
        // Starts fully transparent so that the image fades from 0 to 1 over FADE_DURATION ms.
        setAlpha(0f);
        animate().alpha(1f).setDuration(FADE_DURATION).start();
    }
}
