package components.core.backend;

import components.core.locale.ThreadLocalizer;

/**
 * Sets the language of a backend request thread from the client's locale
 */
public class BackendLocalization {

    public static void setupLocale(String language) {
        ThreadLocalizer.setLocaleString(language);
    }
}
