package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

import com.dalledor.apps.iform.core.R;

/**
 * The text size and typeface of form element labels, as chosen in Settings (font size and font).
 * Read once and kept; refresh() reads them again after the settings screen closes.
 */
public final class ZCFont {
    private static Context sContext;
    private static float sSize = 16f;
    private static Typeface sType = Typeface.DEFAULT;

    private ZCFont() {
    }

    public static void setContext(Context context) {
        if (sContext == null) {
            sContext = context.getApplicationContext();
            refresh();
        }
    }

    public static void refresh() {
        if (sContext == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);
        sSize = Float.parseFloat(prefs.getString(sContext.getString(R.string.prefs_key_font_size), "16"));
        sType = Typeface.create(prefs.getString(sContext.getString(R.string.prefs_key_font_type), "sans-serif"),
                Typeface.NORMAL);
    }

    public static float defaultFontSize() {
        return sSize;
    }

    public static Typeface defaultFontType() {
        return sType;
    }
}
