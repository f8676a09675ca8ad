package com.taltetor.kumpulansholawatterbaik2017;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour at half strength. */
    public static int getInactiveColor(Context context, int activeColor) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);
        return secondary != activeColor ? secondary : Color.argb(Color.alpha(activeColor) / 2,
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
