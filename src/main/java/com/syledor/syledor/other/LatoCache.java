package com.syledor.syledor.other;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Cache of the 4 Lato fonts used.
 * 0 = lato
 * 1 = bold
 * 2 = italic
 * 3 = bold italic
 */
final class LatoCache {
    /**
     * Keys 0 to 3 follow the textStyle values: normal, bold, italic and bold italic.
     */
    private static final SparseArray<Typeface> fontCache = new SparseArray<>(4);
    private static final String fontsSrc = "fonts/";

    /**
     * Initializes this cache. Called by getTypeface.
     * @param assets the asset manager of the context that requests a typeface.
     */
    private static void init(AssetManager assets){
        Typeface regularFont = Typeface.createFromAsset(assets, fontsSrc + "Lato-Regular.ttf");
        Typeface boldFont = Typeface.createFromAsset(assets, fontsSrc + "Lato-Bold.ttf");
        Typeface italicFont = Typeface.createFromAsset(assets, fontsSrc + "Lato-Italic.ttf");
        Typeface boldItalicFont = Typeface.createFromAsset(assets, fontsSrc + "Lato-BoldItalic.ttf");

        fontCache.put(Typeface.NORMAL, regularFont);
        fontCache.put(Typeface.BOLD, boldFont);
        fontCache.put(Typeface.ITALIC, italicFont);
        fontCache.put(Typeface.BOLD_ITALIC, boldItalicFont);
    }

    /**
     * Get the typeface for the specified font style.
     * @param context context of the application.
     * @param style 0 = normal, 1 = bold, 2 = italic, 3 = bold italic
     * @return the cached typeface, or the regular one for an unknown style.
     */
    static Typeface getTypeface(Context context, int style){
        // An empty cache means init has not run. Init fills all four keys together, so every later
        // call goes straight to the lookup.
        if (fontCache.size() == 0){
            // Fonts come from the assets of the first caller's context and are reused for all
            // later callers.
            init(context.getAssets());
        }

        Typeface typeface = fontCache.get(style);
        // Styles outside 0 to 3 fall back to the regular font.
        if (typeface == null){
            typeface = fontCache.get(Typeface.NORMAL);
        }
        return typeface;
    }
}
