/*
 * Maps each supported UI language to its two-letter ISO 639-1 language code.
 */
package com.obronex.ameconnect.enums;

public enum SupportedLanguage {
    ENGLISH("en"),
    GERMAN("de"),
    ITALIAN("it"),
    RUSSIAN("ru");

    private String locale;

    SupportedLanguage(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }
}
