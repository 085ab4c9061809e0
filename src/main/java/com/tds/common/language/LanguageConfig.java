/*
 * Holds the fixed table of supported languages, mapping language codes to ids 1 to 7 and ids to
 * locale names, along with the currently selected id. setCurrentLanguage stores an id and
 * publishes a LanguageEvent on a shared subject. getLocaleName turns the stored id back into a
 * locale string, falling back to Chinese or English.
 */
package com.tds.common.language;

import android.util.SparseArray;

import com.tds.common.language.event.LanguageEvent;
import com.tds.common.reactive.subject.Subject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LanguageConfig {
    public static final Set<String> supportedLanguages = new HashSet<>();
    public static final Set<Integer> languageIds = new HashSet<>();
    public static final Map<String, Integer> languageIdMap = new HashMap<>();
    public static final SparseArray<String> localeNames = new SparseArray<>();
    /**
     * 0 means no language has been chosen yet, and getLocaleName then applies the default.
     */
    private static int currentLanguage = 0;

    static {
        supportedLanguages.addAll(Arrays.asList("zh_hans", "zh_hant", "en", "ja", "ko", "th", "id"));
        languageIds.addAll(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        languageIdMap.put("zh_hans", 1);
        languageIdMap.put("en", 2);
        languageIdMap.put("zh_hant", 3);
        languageIdMap.put("ja", 4);
        languageIdMap.put("ko", 5);
        languageIdMap.put("th", 6);
        languageIdMap.put("id", 7);

        localeNames.put(1, "zh_CN");
        localeNames.put(2, "en_US");
        localeNames.put(3, "zh_TW");
        localeNames.put(4, "ja_JP");
        localeNames.put(5, "ko_KR");
        localeNames.put(6, "th_TH");
        localeNames.put(7, "id_ID");
    }

    /**
     * Chooses the fallback: true gives id 1 (zh_CN) and false gives id 2 (en_US).
     */
    private static boolean chineseDefault = true;
    private static final Subject<LanguageEvent> languageSubject = Subject.create();

    public static void setCurrentLanguage(int currentLanguage) {
        LanguageConfig.currentLanguage = currentLanguage;
        // An event is emitted on every call, even when the id is unchanged or outside 1 to 7.
        languageSubject.onNext(new LanguageEvent(currentLanguage));
    }

    public static String getLocaleName() {
        // Example: with currentLanguage 0 and chineseDefault true, language becomes 1 and the
        // result is zh_CN. After setCurrentLanguage(4) the result is ja_JP.
        int language = currentLanguage == 0 ? (chineseDefault ? 1 : 2) : currentLanguage;
        if (languageIds.contains(language)) {
            return localeNames.get(language);
        }
        // An id outside 1 to 7, such as 9, falls back to the default locale instead of returning
        // null.
        return chineseDefault ? localeNames.get(1) : localeNames.get(2);
    }

}
