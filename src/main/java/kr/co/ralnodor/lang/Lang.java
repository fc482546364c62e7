package kr.co.ralnodor.lang;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Translates screen texts with the project's language table. The table maps each source text to
 * its translations by language code, e.g. {"확인": {"en": "OK", "ja": "確認"}}. A text without an
 * entry for the current language is shown as it is. The chosen language is kept in preferences;
 * until one is chosen the device language is used.
 */
public class Lang {
    private static final String PREF_KEY = "devil_language";

    private static SharedPreferences pref;
    private static JSONObject table;

    public static void init(Context context) {
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /**
     * Takes the "language" section of a project. collect is the project's language_collect_prod
     * flag, which does not change translation.
     */
    public static void parseLanguage(JSONObject language, boolean collect) {
        table = language;
    }

    /**
     * Drops the table of the previous project, so texts are shown untranslated.
     */
    public static void release() {
        table = null;
    }

    public static void setCurrentLang(String language) {
        pref.edit().putString(PREF_KEY, language).apply();
    }

    public static String getCurrentLang() {
        return pref.getString(PREF_KEY, Locale.getDefault().getLanguage());
    }

    public static String trans(String text) {
        if (table == null || text == null) {
            return text;
        }
        JSONObject entry = table.optJSONObject(text);
        if (entry == null) {
            return text;
        }
        return entry.optString(getCurrentLang(), text);
    }

    /**
     * key is the name of the node the text belongs to; the translation is looked up by the text.
     */
    public static String trans(String text, String key) {
        return trans(text);
    }
}
