package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Definition for the field and user administration import name.
 *
 *
 */
public class FieldImportName extends HDUserField<String> {

  /**
   * The field type key.
   */
  public static final String KEY = "importname";

  /**
   * Create a definition of a field for server side.
   */
  public FieldImportName() {
    super(createSearchTag(), "");
  }

  private static SearchTag createSearchTag() {
    // Priority 100 for the import name in search.
    return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 100,
                         () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField(KEY));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidOrDefaultValue(String value, GUID entryID) {
    if (value == null) {
      // null is not allowed
      return "";
    }
    // Only values that are not null reach the base class.
    return super.getValidOrDefaultValue(value, entryID);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(String value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    // Import names are limited to 50 characters; null is rejected before this.
    BasicFieldValidation.throwIfLengthExceedsLimit(value, 50);
  }
}
