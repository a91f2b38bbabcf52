package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView that shows icon glyphs; in this package so that layouts can write IconTextView.
 */
public class IconTextView extends TextView {

    /**
     * Layout inflation uses this two-argument constructor.
     */
    public IconTextView(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
    }
}
