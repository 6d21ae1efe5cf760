/*
 * Stores the chosen language code under one key. It applies the code by building a locale from it,
 * making that the process default, and putting it into a copy of the context's configuration.
 * setLocale reapplies the stored choice; setNewLocale saves a new one first.
 */
package com.dallatec.ecgpatch.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Keeps the app's language ("en" or "fa") in its own preference file, which is readable before
 * G.SP exists, and wraps contexts with that locale.
 */
public class LocaleManager {

    private static final String LANGUAGE_KEY = "language_key";
    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = context.getSharedPreferences("LocaleManager", Context.MODE_PRIVATE);
    }

    public Context setLocale(Context c) {
        return updateResources(c, getLanguage());
    }

    public Context setNewLocale(Context c, String language) {
        // commit writes synchronously, so the new language is saved before the resources are
        // updated and returned.
        prefs.edit().putString(LANGUAGE_KEY, language).commit();
        return updateResources(c, language);
    }

    public String getLanguage() {
        // With nothing stored yet, English is used.
        return prefs.getString(LANGUAGE_KEY, "en");
    }

    private Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Locale.setDefault changes the default for the whole process, not only for the returned
        // context.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // From API 17 the result is a new context, and the caller must use it. Older versions
        // change the given resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.createConfigurationContext(config);
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context;
    }

    public static Locale getLocale(Resources res) {
        Configuration config = res.getConfiguration();
        // API 24 and later keep a list of locales; the first one is taken.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }
}
