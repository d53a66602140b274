package com.inet.helpdesk.core.model.general;

import com.inet.classloader.I18nMessages;

import java.text.Format;
import java.util.Locale;

/**
 * Access to localization infos for the ticket package
 */
public interface Localization
{
    /**
     * No format.
     */
    static final int NONE = 0;

    /**
     * Short date format.
     */
    static final int DATE_SHORT = 1;

    /**
     * Medium date format.
     */
    static final int DATE_MEDIUM = 2;

    /**
     * Long date format.
     */
    static final int DATE_LONG = 3;

    /**
     * Complete date format.
     */
    static final int DATE_COMPLETE = 4;

    /**
     * Short time format.
     */
    static final int TIME_SHORT = 5;

    /**
     * Medium time format.
     */
    static final int TIME_MEDIUM = 6;

    /**
     * Complete time format.
     */
    static final int TIME_COMPLETE = 7;

    /**
     * Short date time format.
     */
    static final int DATE_TIME_SHORT = 8;

    /**
     * Medium date time format.
     */
    static final int DATE_TIME_MEDIUM = 9;

    /**
     * Complete date with displayable time format. (dow date yyyy timespan)
     */
    static final int DATE_COMPLETE_TIME_DISPLAYABLE = 10;

    /**
     * Complete date with displayable time format and year. (day.month.year timespan)
     */
    static final int DATE_COMPLETE_TIME_DISPLAYABLE_YEAR = 11;

    /**
     * Number format.
     */
    static final int NUMBER = 12;

    /**
     * Decimal number format.
     */
    static final int DECIMAL = 13;

    /**
     * Currency format.
     */
    static final int CURRENCY = 14;

    /**
     * Percentage format.
     */
    static final int PERCENT = 15;

    /**
     * Duration format.
     */
    static final int HOURS_AND_MINUTES = 16;

    /**
     * Return the format corresponding to the requested pattern and the current locale.
     *
     * @param formatPattern the pattern of the format.
     * @return the corresponding format.
     */
    Format getFormatInstance( int formatPattern );

    /**
     * Return the format corresponding to the requested pattern and the given locale.
     *
     * @param formatPattern the pattern of the format.
     * @param languageBCP47 the locale.
     * @return the corresponding format.
     */
    Format getFormatInstance( int formatPattern, Locale languageBCP47 );

    /**
     * Return the translation of the given key for the given language.
     *
     * @param key the key to look up.
     * @param languageBCP47 the requested language. If set to null, the fallback can be different depending on the
     *            implementation.
     * @return the requested translation or the key if there is no translation.
     */
    String getTranslation( String key, String languageBCP47 );

    /**
     * Return the translation of the given key for the system language.
     *
     * @param key the key to look up.
     * @return the requested translation or the key if there is no translation.
     */
    String getTranslation( String key );

    /**
     * Returns the translation of the given key and language code and replaces the {0}... values in the result with the
     * text arguments. If the requested text is not available, messages of based bundle is asked.
     *
     * @param key the key to look up.
     * @param args optional arguments for the text.
     * @param defaultMessages based translation to use if no translation is found for the key
     * @return the formatted text or the key if there is no translation.
     */
    String getTranslation( String key, Object[] args, I18nMessages defaultMessages );

    /**
     * Returns the locale for the current user.
     *
     * @return the active locale
     */
    Locale getCurrentLocale();

    /**
     * Returns the translation of the given key and language code and replaces the {0}... values in the result with the
     * text arguments.
     *
     * @param key the key to look up.
     * @param args optional arguments for the text.
     * @return the formatted text or the key if there is no translation.
     */
    default String getTranslation( String key, Object... args )
    {
        // Throws unless an implementation overrides it. Overload resolution prefers the
        // fixed-arity methods: getTranslation(key) and getTranslation(key, someString) never reach
        // this method, while two or more arguments, or one non-String argument, do. An Object[]
        // followed by an I18nMessages selects the three-parameter overload instead.
        throw new UnsupportedOperationException();
    }
}
