package srv.automatic;

import com.inet.helpdesk.config.FieldMappingEntry;

import srv.automatic.userimport.ImportUserDataStates;
import srv.automatic.userimport.UserImportData;

/**
 * Containing rules for already valid states. Here we can add specific rules for some fields like
 * the combination of firstname and lastname must not be empty, for example.
 *
 */
public class FieldImportRules {

  /**
   * At least one of the name fields must have data, unless no source column is selected for
   * it.<br>
   * If both name fields have a source column but no data, the import data is marked as invalid.
   *
   * @param fmeSurname mapping entry of the lastname
   * @param fmeGivenname mapping entry of the firstname
   * @param data all user importing data
   */
  public static void areUserNamesValid(FieldMappingEntry fmeSurname, FieldMappingEntry fmeGivenname,
      UserImportData data) {
    // The data is marked invalid only when both name fields fail. A field with no source column
    // never fails, so two unmapped fields keep the state. This method never resets the state to
    // valid.
    if (!checkColumnValueValid(fmeSurname.getSelectedColumn(), data.getData(fmeSurname))
        && !checkColumnValueValid(fmeGivenname.getSelectedColumn(), data.getData(fmeGivenname))) {
      data.setState(ImportUserDataStates.INVALID);
    }
  }

  private static boolean checkColumnValueValid(String sourceColumn, String value) {
    // A value counts as missing only when a source column is selected for it. A whitespace-only
    // value counts as missing.
    if (hasContent(sourceColumn) && !hasContent(value)) {
      return false;
    }
    return true;
  }

  /**
   * Checks whether the given string is not null and not empty after trimming.
   *
   * @param data String to check
   * @return true if the data is not empty
   */
  public static boolean hasContent(String data) {
    // For example, "  " gives false and " a " gives true.
    return data != null && data.trim().length() > 0;
  }
}
