/*
 * Defines the department user field, a text-searched string at priority 700 with an empty default.
 * Null passed to getValidOrDefaultValue is turned into an empty string. validate rejects null and
 * values over 100 characters.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A definition of user field department.
 *
 *
 */
public class FieldDepartment extends HDUserField<String> {

  /**
   * The field type key.
   */
  public static final String KEY = "department";

  /**
   * Create a definition of a field for server side.
   */
  public FieldDepartment() {
    super(createSearchTag(), "");
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 700,
                         () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField(KEY));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidOrDefaultValue(String value, GUID entryID) {
    // Null returns the empty default directly, so the base class handles only non-null strings.
    if (value == null) {
      return "";
    }
    return super.getValidOrDefaultValue(value, entryID);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(String value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    // The limit is 100 characters: a 100-character department passes, a 101-character one fails.
    BasicFieldValidation.throwIfLengthExceedsLimit(value, 100);
  }
}
