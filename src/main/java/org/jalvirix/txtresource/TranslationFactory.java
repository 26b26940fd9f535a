package org.jalvirix.txtresource;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds the desired language of the texts. A text class answers from its
 * <code>&lt;class name&gt;_&lt;language&gt;.properties</code> on the class path, else in English.
 */
public class TranslationFactory {

    private static volatile String desiredLanguage = Locale.getDefault().getLanguage();

    public static String getDesiredLanguage() {
        return desiredLanguage;
    }

    public static void setDesiredLanguage(final String lng) {
        desiredLanguage = lng;
    }

    public static String translate(final Class<?> texts, final String key, final String english, final Object... args) {
        String text = english;
        try {
            text = ResourceBundle.getBundle(texts.getName(), Locale.forLanguageTag(desiredLanguage), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
        } catch (final MissingResourceException e) {
        }
        return args.length == 0 ? text : String.format(text, args);
    }
}
