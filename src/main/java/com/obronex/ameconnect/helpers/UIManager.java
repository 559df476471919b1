/*
 * Switches the app language at runtime. It builds a Locale from the chosen SupportedLanguage,
 * makes it the JVM default, and pushes it into the application's resource configuration with the
 * activity's display metrics. It then stores both the language name and its locale code in the
 * private "hive" preferences file.
 */
package com.obronex.ameconnect.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.obronex.ameconnect.enums.SupportedLanguage;

import java.util.Locale;

public class UIManager {
    public static final String APP_PREFERENCES = "hive";
    public static final String APP_LANGUAGE = "app_language";
    public static final String APP_LOCALE = "app_locale";


    public static void setAppLanguage(Activity activity, SupportedLanguage language) {

        Locale locale = new Locale(language.getLocale());
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        activity.getApplication().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        SharedPreferences.Editor editor = activity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(UIManager.APP_LANGUAGE, language.name());
        editor.putString(UIManager.APP_LOCALE, language.getLocale());
        // apply writes asynchronously, so this returns before the values reach disk.
        editor.apply();
    }
}
