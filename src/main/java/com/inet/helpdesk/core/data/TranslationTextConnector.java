package com.inet.helpdesk.core.data;

import java.sql.SQLException;
import java.util.Map;

/**
 * Reads and writes the texts that users translated in the database, such as the names of fields.
 */
public interface TranslationTextConnector
{
    /**
     * @param pluginId the plug-in the text belongs to
     * @param textKey the key of the text
     * @return the texts by language code, empty if there is none
     * @throws SQLException if the texts can not be read
     */
    Map<String, String> getTranslationTexts( String pluginId, String textKey ) throws SQLException;

    /**
     * @param pluginId the plug-in the text belongs to
     * @param textKey the key of the text
     * @param languageKey the language code
     * @param text the text
     * @throws SQLException if the text can not be written
     */
    void saveTranslationText( String pluginId, String textKey, String languageKey, String text ) throws SQLException;
}
