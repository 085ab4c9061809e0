package com.tds.common.language.event;

/**
 * A change of the current language id (see LanguageConfig).
 */
public class LanguageEvent {

    private final int language;

    public LanguageEvent(int language) {
        this.language = language;
    }

    public int getLanguage() {
        return language;
    }
}
