package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours from the app's themes for tinting the controls. */
public final class ThemeUtils {
    /** Used when a theme names no text colour. */
    private static final int DEFAULT_TINT = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to; 0 when it refers to none. */
    public static int resolveResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        return c.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme obtainTheme(Context c, int themeRes) {
        Resources.Theme theme = c.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme t) {
        return getColor(t, android.R.attr.textColorPrimary, DEFAULT_TINT);
    }

    public static int getSecondaryTextColor(Resources.Theme t, int fallback) {
        return getColor(t, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context c, int attr) {
        return getColor(c.getTheme(), attr, DEFAULT_TINT);
    }

    private static int getColor(Resources.Theme t, int attr, int fallback) {
        TypedArray values = t.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
