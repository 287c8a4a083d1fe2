package com.zalteno.fikisha.realestatetz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app's language ("en" or "sw") in preferences and applies it. Activities wrap their
 * base context with setLocale(Context) in attachBaseContext; the language dialogs save a new
 * choice with setLocale(Context, String) and then recreate the screen.
 */
public class LocaleHelper {

    private static final String PREFS_NAME = "LanguagePreferences";
    private static final String KEY_LANGUAGE = "selected_language";
    private static final String DEFAULT_LANGUAGE = "en";

    public static Context setLocale(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return updateResources(context, preferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE));
    }

    public static Context setLocale(Context context, String language) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANGUAGE, language)
                .apply();

        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }
}
