package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.Localization;

import java.util.Locale;

/**
 * Hands out the {@link Localization} of a locale.
 */
public interface LocalizationBundle
{
    /**
     * @param locale the locale
     * @return the localization of the locale, without texts translated in the database
     */
    Localization getInstance( Locale locale );

    /**
     * @param locale the locale
     * @param connector reads the texts translated in the database
     * @return the localization of the locale
     */
    Localization getInstance( Locale locale, TranslationTextConnector connector );

    /**
     * @param key the key of a text
     * @return the text in the server's locale
     */
    String getTranslation( String key );
}
