package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.content.Context;

/** The label that share text falls back on when no track gives one: the app's name. */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int getAppLabelId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /** The label of the given string resource, or the app's name for an id that names none. */
    public static String getLabel(Context c, int id) {
        return id > 0 ? c.getString(id) : c.getString(getAppLabelId(c));
    }
}
