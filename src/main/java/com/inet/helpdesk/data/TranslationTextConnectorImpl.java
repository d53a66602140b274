/*
 * Reads and writes the per-language texts of a text key in two tables: tblTranslations maps the
 * stored key to a TranslationID, and tblTranslationTexts holds one row per language for that id.
 * Both public methods first turn plug-in id and key into the stored key with storedKey, so
 * HelpDesk keys stay bare and other plug-ins' keys get a prefix. Saving finds or inserts the key's
 * row, then deletes and re-inserts the language's text.
 */
package com.inet.helpdesk.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;

/**
 * The translated texts in the database: tblTranslations holds a text key (the HelpDesk's own as it is, as the
 * desktop client's language labels read them, another plug-in's as "&lt;plug-in id&gt;.&lt;text key&gt;") with its
 * id, tblTranslationTexts the text of each language for that id.
 */
public class TranslationTextConnectorImpl implements TranslationTextConnector
{
    private final ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory the database of the texts
     */
    public TranslationTextConnectorImpl( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getTranslationTexts( String pluginId, String textKey ) throws SQLException
    {
        Map<String, String> texts = new HashMap<>();
        // The join gives one row per language stored for the key; an unknown key gives an empty
        // map.
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement st = con.prepareStatement( "SELECT tt.LanguageID, tt.Text FROM tblTranslations t JOIN tblTranslationTexts tt ON tt.TranslationID = t.TranslationID WHERE t.TextKey = ?" ) )
        {
            st.setString( 1, storedKey( pluginId, textKey ) );
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    // If a language has several rows, the text of the last row read wins.
                    texts.put( rs.getString( 1 ), rs.getString( 2 ) );
                }
            }
        }
        return texts;
    }

    /**
     * Stores the text of a language, replacing the one it had; an empty or null text removes it.
     */
    @Override
    public synchronized void saveTranslationText( String pluginId, String textKey, String languageKey, String text ) throws SQLException
    {
        String key = storedKey( pluginId, textKey );
        try( Connection con = connectionFactory.getConnection() )
        {
            // findId returns -1 when no row holds the key, which is the signal to insert one.
            int id = findId( con, key );
            if( id < 0 )
            {
                try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblTranslations (TextKey) VALUES (?)" ) )
                {
                    st.setString( 1, key );
                    st.executeUpdate();
                }
                // The new id is read back by its key; the synchronized method keeps two saves on
                // this object from inserting the same key twice.
                id = findId( con, key );
            }
            // Deleting first makes the save a replace, and with the insert skipped below, an empty
            // or null text leaves no row.
            try( PreparedStatement st = con.prepareStatement( "DELETE FROM tblTranslationTexts WHERE TranslationID = ? AND LanguageID = ?" ) )
            {
                st.setInt( 1, id );
                st.setString( 2, languageKey );
                st.executeUpdate();
            }
            if( text != null && !text.isEmpty() )
            {
                try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblTranslationTexts (TranslationID, LanguageID, Text) VALUES (?, ?, ?)" ) )
                {
                    st.setInt( 1, id );
                    st.setString( 2, languageKey );
                    st.setString( 3, text );
                    st.executeUpdate();
                }
            }
        }
    }

    private static int findId( Connection con, String key ) throws SQLException
    {
        try( PreparedStatement st = con.prepareStatement( "SELECT TranslationID FROM tblTranslations WHERE TextKey = ?" ) )
        {
            st.setString( 1, key );
            try( ResultSet rs = st.executeQuery() )
            {
                // Only the first matching row is used.
                return rs.next() ? rs.getInt( 1 ) : -1;
            }
        }
    }

    private static String storedKey( String pluginId, String textKey )
    {
        // Example: plug-in "mail" and key "title" give "mail.title"; a null, empty or HelpDesk
        // plug-in id gives "title".
        return pluginId == null || pluginId.isEmpty() || HelpdeskServerPlugin.PLUGIN_ID.equals( pluginId ) ? textKey : pluginId + "." + textKey;
    }
}
