package com.peldenex.musica.TeAmoSemCompromisso.offline.loka;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no banner and leaves the
 * screen's ad layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
