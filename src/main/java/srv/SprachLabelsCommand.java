/*
 * Answers a query with a two-column VARCHAR result set of (TextKey, Text) pairs for the locale
 * string passed as parameter 1. It first adds the labels of the listed user fields, taken from the
 * registered field definitions. It then adds the translation texts stored in the database for that
 * language, and finally two fixed ITIL labels. The locale is applied as the thread locale for the
 * whole build and reset in a finally block, so setString(1, ...) must come before executeQuery.
 */
package srv;

import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.jj.srv.JavaCommand;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Gibt alle verf&uuml;gbaren Sprachlabels in einer bestimmen Sprache zur&uuml;ck, inklusive der von
 * Movi-Benutzern angepassten.
 */
public class SprachLabelsCommand extends JavaCommand {

  /**
   * Keys of the user fields whose labels are returned; getDefsForFields matches them against each
   * registered definition's field key.
   */
  public static final List<String> FIELD_KEYS = Arrays.asList(
      HDUsersAndGroups.FIELD_COMPUTER_NAME.getKey(),
      HDUsersAndGroups.FIELD_COST_CENTRE.getKey(),
      HDUsersAndGroups.FIELD_CUSTOM_1.getKey(),
      HDUsersAndGroups.FIELD_CUSTOM_2.getKey(),
      HDUsersAndGroups.FIELD_CUSTOM_3.getKey(),
      HDUsersAndGroups.FIELD_CUSTOM_4.getKey(),
      HDUsersAndGroups.FIELD_CUSTOM_5.getKey(),
      HDUsersAndGroups.FIELD_CUSTOM_6.getKey(),
      HDUsersAndGroups.FIELD_DEPARTMENT.getKey(),
      HDUsersAndGroups.FIELD_GROUP_ID.getKey(),
      HDUsersAndGroups.FIELD_LOCATION_ID.getKey(),
      HDUsersAndGroups.FIELD_LUMP_SUM_1.getKey(),
      HDUsersAndGroups.FIELD_LUMP_SUM_2.getKey(),
      HDUsersAndGroups.FIELD_LUMP_SUM_3.getKey(),
      HDUsersAndGroups.FIELD_ROOM.getKey());

  private String locale;

  private Connection con;

  @SuppressWarnings("javadoc")
  public SprachLabelsCommand(Connection con) {
    this.con = con;
  }

  @Override
  public void setString(int index, String value) throws SQLException {
    // Only parameter index 1 is read; values for any other index are ignored.
    if (index == 1) {
      locale = value;
    }
  }

  @Override
  public ResultSet executeQuery() throws SQLException {
    ListResultSet result = new ListResultSet();
    ArrayList<Object[]> rows = new ArrayList<>();
    result.setValues(rows);
    result.setColumns(new String[]{"TextKey", "Text"});
    result.setColumnTypes(new int[]{Types.VARCHAR, Types.VARCHAR});

    // The thread locale is set so that the field labels and the ITIL messages looked up below are
    // resolved for the requested language.
    ClientLocale.setThreadLocale(Locale.forLanguageTag(locale));
    try {
      getDefsForFields(FIELD_KEYS).forEach(def -> {
        String translationKey = HDFieldLocator.getTranslationKeyForNewField(def.getUserField());
        String label = def.getLabel();
        rows.add(new Object[]{translationKey, label});
      });

      try (PreparedStatement s = con.prepareStatement(
          "SELECT TextKey, Text FROM tblTranslations, tblTranslationTexts "
              + "WHERE tblTranslations.TranslationID = tblTranslationTexts.TranslationID "
              + "and tblTranslationTexts.LanguageID = ?")) {
        // The same locale string is bound unchanged as the LanguageID filter.
        s.setString(1, locale);
        ResultSet rs = s.executeQuery();
        while (rs.next()) {
          String key = rs.getString("TextKey");
          // Rows with a null key or a key starting with "UF_" are skipped, so a key such as
          // "UF_ROOM" never reaches the result.
          if (key != null && !key.startsWith("UF_")) {
            String text = rs.getString("Text");
            rows.add(new Object[]{key, text});
          }
        }
      }
      // Labels für ITIL-Master und ITIL-Slave ergänzen
      rows.add(new Object[]{"_itilmaster",
          Tickets.MSG.getMsg("default.ticket.itil.master")});
      rows.add(new Object[]{"_itilslave",
          Tickets.MSG.getMsg("default.ticket.itil.slave")});
    } finally {
      // Resetting in finally clears the locale even when the query fails, so later work on this
      // thread does not keep it.
      ClientLocale.setThreadLocale(null);
    }

    return result;
  }

  private List<UserFieldDefinition<?>> getDefsForFields(List<String> fieldKeys) {
    // Result order follows the extension manager's order, not the order of fieldKeys, and a key
    // with no matching definition yields no row.
    List<UserFieldDefinition<?>> result = new ArrayList<>(fieldKeys.size());
    for (FieldDefinition fieldDefinition : DynamicExtensionManager.getInstance()
        .get(FieldDefinition.class)) {
      if (fieldDefinition.getGroupingType() == Type.user
          && fieldKeys.contains(fieldDefinition.getFieldKey())) {
        // Definitions grouped as Type.user are cast to UserFieldDefinition so that getUserField()
        // can be called on them.
        result.add((UserFieldDefinition) fieldDefinition);
      }
    }
    return result;
  }

}
