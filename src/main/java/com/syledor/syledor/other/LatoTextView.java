/*
 * Text view that sets a Lato typeface from LatoCache on construction, choosing the bold, italic or
 * bold italic face from the element's textStyle attribute.
 */
package com.syledor.syledor.other;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view that overrides the font with Lato.
 */

public class LatoTextView extends AppCompatTextView{
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public LatoTextView(Context context) {
        super(context);
        // passing 0 as style for normal lato font
        super.setTypeface(LatoCache.getTypeface(context, Typeface.NORMAL));
    }

    public LatoTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        assert attrs != null;
        // Reads textStyle straight from the layout tag in the Android namespace, so a value set
        // only through a style is not seen here; an absent attribute gives normal. A style number
        // outside 0 to 3 falls back to the regular face in LatoCache.
        int typefaceID = attrs.getAttributeIntValue(ANDROID_NS, "textStyle", Typeface.NORMAL);
        setTypeface(LatoCache.getTypeface(context, typefaceID));
    }

    public LatoTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        assert attrs != null;
        int typefaceID = attrs.getAttributeIntValue(ANDROID_NS, "textStyle", Typeface.NORMAL);
        setTypeface(LatoCache.getTypeface(context, typefaceID));
    }
}
