package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A user field for language.
 *
 *
 */
public class FieldLanguage extends HDUserField<String> {

  /**
   * The field type key.
   */
  public static final String KEY = "language";

  /**
   * The language value as xx.
   */
  public static final String DEFAULT_VALUE = "xx";

  /**
   * Reads every column, but only Sprache and SprID are used.
   */
  private static final String SQL_LANGUAGES = "SELECT * FROM tblSprachen";

  /**
   * Create a definition of a field for server side.
   */
  public FieldLanguage() {
    // The default "xx" fits the 2-character limit in validate.
    super(createSearchTag(), DEFAULT_VALUE);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.StringMap, false, TextSearchTokenizer.DEFAULT, 100,
                         () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField(KEY), true) {

      // Loaded once on first use and then kept for the life of the tag, so names are localized for
      // the thread locale of the first caller.
      private Map<String, String> mapData = null;

      @Override
      @Nonnull
      public Map<String, String> getMapData() {
        // Access is not synchronized, so two threads that start together may each load the map; a
        // failed load is not kept, so the next call tries again.
        if (mapData == null) {
          ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
                                                                   .getSingleInstance( ConnectionFactory.class );
          HashMap<String, String> langMap = loadLanguagesFromDatabase(connectionFactory);
          if (langMap == null) {
            return new HashMap<>();
          }
          mapData = langMap;
        }
        return mapData;
      }
    };
  }

  private static HashMap<String, String> loadLanguagesFromDatabase( ConnectionFactory connectionFactory ) {
    HashMap<String, String> languages = new HashMap<>();
    // Try-with-resources closes the result set, statement and connection even when a read throws.
    try (Connection con = connectionFactory.getConnection();
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery( SQL_LANGUAGES )) {
      while( rs.next() ) {
        String sprache = rs.getString( "Sprache" );

        String sprID = rs.getString( "SprID" );
        // For a language Java knows, the name follows the client locale, for example "de" gives
        // "German" under English; for an unknown code the display name equals the code.
        String displayName = new Locale( sprID ).getDisplayName( ClientLocale.getThreadLocale() );
        // When the name is just the code again, the name stored in the database (Sprache) is kept.
        if( !sprID.equalsIgnoreCase( displayName ) ) {
          sprache = displayName;
        }
        languages.put( sprID, sprache );
      }
    } catch( Exception ex ) {
      // Errors are logged, and null is returned instead of an exception so no partial list is kept.
      HDLogger.error( ex );
      return null;
    }
    return languages;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(String value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    // Language values are at most 2 characters, like the default "xx".
    BasicFieldValidation.throwIfLengthExceedsLimit(value, 2);
  }
}
