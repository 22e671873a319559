package com.vm5.adplay.core;

import com.vm5.utils.AdLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The texts of the trial screens by language, read from adplay_wording.json of the common
 * resource pack: { "en": { "play": "...", ... }, "ja": { ... } }.
 */
public class WordingData {

    private static final String LOG_TAG = "WordingData";
    private static final String DEFAULT_LANGUAGE = "en";

    private JSONObject wording;

    public WordingData(String path) {
        wording = read(path);
    }

    /**
     * The text for key in language, else in English, else the key itself.
     */
    public String getText(String language, String key) {
        JSONObject texts = wording.optJSONObject(language == null ? DEFAULT_LANGUAGE : language);
        if (texts == null || !texts.has(key)) {
            texts = wording.optJSONObject(DEFAULT_LANGUAGE);
        }
        return texts == null ? key : texts.optString(key, key);
    }

    /**
     * Turn a language or locale ("en_US", "ja-JP", "zh_TW") into a wording file language
     * ("en", "ja", "zh-tw").
     */
    public static String transLanguage(String language) {
        if (language == null || language.isEmpty()) {
            return null;
        }
        String lang = language.toLowerCase().replace('_', '-');
        if (lang.startsWith("zh")) {
            return lang.contains("tw") || lang.contains("hk") || lang.contains("hant") ? "zh-tw" : "zh-cn";
        }
        int index = lang.indexOf('-');
        return index == -1 ? lang : lang.substring(0, index);
    }

    /**
     * @return the languages of the wording file
     */
    public static ArrayList<String> getSupportedLanguage(String path) {
        ArrayList<String> languages = new ArrayList<String>();
        for (Iterator<String> keys = read(path).keys(); keys.hasNext();) {
            languages.add(keys.next());
        }
        return languages;
    }

    public static boolean isSupportedLanguage(String language, ArrayList<String> supportedLanguages) {
        return supportedLanguages.contains(language);
    }

    private static JSONObject read(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "read " + path + " failed: " + e);
            return new JSONObject();
        }
    }
}
