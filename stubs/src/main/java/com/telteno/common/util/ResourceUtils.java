/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class ResourceUtils {
    /**
     * Reads the key from the resource bundle named after the owner class and formats it with the arguments;
     * gives the default value when the bundle or the key is missing.
     */
    public static String getResourceString(Class<?> owner, String key, Locale locale, Locale formatLocale, ResourceImportance importance,
            ResourceLocalization localization, String defaultValue, Object... args) {
        try {
            String message = ResourceBundle.getBundle(owner.getName(), locale, owner.getClassLoader()).getString(key);
            return parametrizeMessage(message, args, formatLocale, localization);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    public static String parametrizeMessage(String message, Object[] args, Locale locale, ResourceLocalization localization) {
        return new MessageFormat(message, locale).format(args);
    }
}
