/*
 * Maps the content languages the app knows to their two-letter codes.
 */
package fr.talrira.core;

/**
 * Languages that content can name by their ISO 639-1 code.
 */
public final class Locales {

    private Locales() {
    }

    public enum Languages {
        FRENCH("fr"), ENGLISH("en"), GERMAN("de"), SPANISH("es"), ITALIAN("it"), DUTCH("nl"),
        PORTUGUESE("pt"), CHINESE("zh"), JAPANESE("ja"), RUSSIAN("ru"), ARABIC("ar");

        public final String code;

        Languages(String code) {
            this.code = code;
        }

        /**
         * The language of an ISO code such as "fr" or "FR", or null when unknown.
         */
        public static Languages parse(String code) {
            // Scans the constants in order. equalsIgnoreCase is false for a null code, so null
            // gives null, as do codes such as "fra" or "pt-BR".
            for (Languages language : values()) {
                if (language.code.equalsIgnoreCase(code)) {
                    return language;
                }
            }
            return null;
        }
    }
}
