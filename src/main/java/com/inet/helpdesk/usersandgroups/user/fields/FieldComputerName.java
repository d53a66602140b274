/*
 * Defines the computer name user field, a text-searched string at priority 650 with an empty
 * default. getValidOrDefaultValue replaces null with an empty string. validate rejects null and
 * anything longer than 255 characters.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A definition of user field computer name.
 *
 *
 */
public class FieldComputerName extends HDUserField<String> {

  /**
   * The field type key.
   */
  public static final String KEY = "computername";
  /**
   * Limit applied in validate; a 255-character name passes and a 256-character name fails.
   */
  private static final int MAX_VALUE_LENGTH = 255;

  /**
   * Create a definition of a field for server side.
   */
  public FieldComputerName() {
    super(createSearchTag(), "");
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 650,
                         () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField(KEY));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidOrDefaultValue(String value, GUID entryID) {
    // Null is mapped to the empty default here without going through the base class, so a missing
    // value never reaches it as null.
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
    // Runs after the null check, so value is non-null here.
    BasicFieldValidation.throwIfLengthExceedsLimit(value, MAX_VALUE_LENGTH);
  }
}
