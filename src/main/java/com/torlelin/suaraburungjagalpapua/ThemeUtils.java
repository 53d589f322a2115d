/*
 * Static helpers that read a context's theme: one resolves an attribute to a resource id, one
 * wraps a context in another theme, and the rest read a colour or fade one by the theme's disabled
 * alpha.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme has none.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themeOf(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, which reads on its background.
     */
    public static int colorOf(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour faded by the theme's disabled alpha.
     */
    public static int tint(Context themed, int color) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 is used when the theme defines no disabled alpha.
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // Only the alpha byte is scaled: with alpha 0.5, 0xFF336699 becomes 0x7F336699, because
        // 255 × 0.5 = 127.5 truncates to 127, and the RGB bits are kept.
        return (color & 0x00FFFFFF) | ((int) ((color >>> 24) * alpha) << 24);
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // A missing or unresolvable attribute yields 0, which is fully transparent black.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
