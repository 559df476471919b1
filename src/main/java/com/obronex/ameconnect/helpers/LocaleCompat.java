package com.obronex.ameconnect.helpers;

import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Reads the configuration's primary locale the same way on old and new API levels.
 */
public class LocaleCompat {

    public static Locale getLocale(Configuration configuration) {
        // Configuration.locale is deprecated from Android 7.0 in favour of the locale list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
