package com.inet.helpdesk.usersandgroups;

import com.inet.classloader.I18nMessages;
import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class to get the display names for fields
 */
public class HDFieldDisplayNameProvider
{
    /** Identifier of the helpdesk plugin */
    public static final String PLUGIN_ID = "helpdesk";

    /**
     * This bundle provides the static field names. Its base name is also part of the database
     * translation keys built in getFieldDisplayNameKey.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.usersandgroups.i18n.LanguageResources",
                                                              HDFieldDisplayNameProvider.class );

    /**
     * Get the static display name for the field with the specific key
     *
     * @param fieldKey the field key for the field
     * @return the static display name of the field with the key
     */
    public static String getStaticDisplayNameForUserField( String fieldKey )
    {
        return FieldDisplayNameProvider.getDisplayNameFor( MSG, fieldKey );
    }

    /**
     * Get the key to access the display name translation in database
     *
     * @param fieldKey the field key for the field
     * @return the key to access the display name translation in database
     */
    public static TranslationKey getFieldDisplayNameKey( String fieldKey )
    {
        // Only the language of the thread locale is used, not its country, so "de_AT" and "de"
        // share one key. The key name is "field." plus the field key, e.g. "field.email".
        return new TranslationKey( PLUGIN_ID, MSG.getBundle().getBaseBundleName(),
                                   ClientLocale.getThreadLocale().getLanguage(), "field." + fieldKey );
    }

    /**
     * Get the display description for the field with the specific key
     *
     * @param fieldKey the field key for the field
     * @return the static display description of the field with the key
     */
    public static String getFieldDisplayDescription( String fieldKey )
    {
        // The text is looked up under "field.<key>.description" in the thread locale.
        return MSG.getMsg_( ClientLocale.getThreadLocale(), "field." + fieldKey + ".description", true );
    }

    /**
     * Get the display name for the given field
     *
     * @param field the field to get a display name for
     * @return the display name of the field
     */
    public static String getDisplayNameForFieldTranslatedInDatabase( Field<?> field )
    {
        return getDisplayNameForFieldTranslatedInDatabase( field, ClientLocale.getThreadLocale() );
    }

    /**
     * Get the display name for the given field and language
     *
     * @param field the field to get a display name for
     * @param locale the language to get the display name in
     * @return the display name of the field
     */
    public static String getDisplayNameForFieldTranslatedInDatabase( Field<?> field, Locale locale )
    {
        // The key is null for fields the Helpdesk does not translate. getTranslationKeyForNewField
        // throws UnsupportedOperationException for fields that are neither user nor ticket fields.
        String translationKeyForNewField = HDFieldLocator.getTranslationKeyForNewField( field );
        return getTranslationFromDB( locale, translationKeyForNewField );
    }

    /**
     * Texts are tried in this order: the locale's language, then English, then the key wrapped in
     * '$', e.g. "$UF_room$". If the database fails, the error is logged and the key comes back
     * wrapped in '!' instead, e.g. "!UF_room!". This lets callers tell a missing text from a
     * failed load.
     */
    private static String getTranslationFromDB( Locale locale, String translationKeyForNewField )
    {
        TranslationTextConnector connector = ServerPluginManager.getInstance()
                .getSingleInstance( TranslationTextConnector.class );
        try
        {
            Map<String, String> texts = connector.getTranslationTexts( PLUGIN_ID, translationKeyForNewField );
            // The lookup matches only on language, so any locale with a country still finds the
            // plain language entry.
            String displayName = texts.get( locale.getLanguage() );
            if( displayName != null )
            {
                return displayName;
            }
            return texts.getOrDefault( Locale.ENGLISH.getLanguage(), '$' + translationKeyForNewField + '$' );
        }
        catch( SQLException ex )
        {
            HDLogger.error( "Could not load display name for field with key \"" + translationKeyForNewField
                    + "\" because of following problem:" );
            HDLogger.error( ex );
            return '!' + translationKeyForNewField + '!';
        }
    }

    /** Finds the display name for static ticket default fields like subject and category */
    public static String getStaticTicketFieldDisplayName( String fieldKey )
    {
        return getStaticTicketFieldDisplayName( fieldKey, ClientLocale.getThreadLocale() );
    }

    /** Finds the display name for static ticket default fields like subject and category */
    public static String getStaticTicketFieldDisplayName( String fieldKey, Locale locale )
    {
        return Tickets.MSG.getMsg( locale, "field." + fieldKey );
    }

    /**
     * Only here to support old calls.
     *
     * @param oldField the outdated field
     * @return the display name of the field
     */
    @Deprecated
    public static String getDisplayNameForOldField( com.inet.helpdesk.shared.model.Field oldField )
    {
        // Lookup order is: the label of the mapped new field, then the legacy language key via
        // Localization, then a database translation. The result is null when none of these
        // applies.
        Field<?> field = HDFieldLocator.getFieldForOldDbField( oldField );
        if( field != null )
        {
            return field.getLabel();
        }
        else
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            if( oldField.getLanguageKey() != null )
            {
                LocalizationBundle localizationBundle = spm.getSingleInstance( LocalizationBundle.class );
                Localization localization = localizationBundle.getInstance( ClientLocale.getThreadLocale(),
                                                                           spm.getSingleInstance( TranslationTextConnector.class ) );
                return localization.getTranslation( oldField.getLanguageKey() );
            }

            String transKey = HDFieldLocator.getTranslationKeyForOldField( oldField );
            if( transKey == null )
            {
                return null;
            }
            return getTranslationFromDB( ClientLocale.getThreadLocale(), transKey );
        }
    }

}
