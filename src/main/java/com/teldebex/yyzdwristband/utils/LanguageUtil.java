package com.teldebex.yyzdwristband.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Applies the app language ("zh-cn", "zh-tw" or "en-us"; anything else is simplified Chinese)
 * to a context's resources.
 */
public class LanguageUtil {

    /**
     * Comparison is exact and case-sensitive, so "EN-US" or null falls back to simplified Chinese.
     */
    private static Locale toLocale(String lang) {
        if ("zh-tw".equals(lang)) return Locale.TRADITIONAL_CHINESE;
        if ("en-us".equals(lang)) return Locale.US;
        return Locale.SIMPLIFIED_CHINESE;
    }

    /** For an activity's attachBaseContext: from API 24 a context configured for lang. */
    public static Context attachBaseContext(Context context, String lang) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = toLocale(lang);
            // A copy is used, so the context's own configuration is left unchanged.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            // A one-entry list keeps the phone's other languages out of resource lookup.
            config.setLocales(new LocaleList(locale));
            return context.createConfigurationContext(config);
        }
        // Below API 24 the context's own resources are switched and the same context is returned.
        changeAppLanguage(context, lang);
        return context;
    }

    /** Below API 24: switches the context's own resources to lang. */
    @SuppressWarnings("deprecation")
    public static void changeAppLanguage(Context context, String lang) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = toLocale(lang);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
