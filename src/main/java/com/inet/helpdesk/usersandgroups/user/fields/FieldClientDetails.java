/*
 * Defines the client details user field, a free-text string that defaults to empty and is
 * text-searched at priority 600. validate rejects null and values longer than 1024 characters.
 * Changes to this field are reported as not loggable.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A user field definition for client details.
 *
 *
 */
public class FieldClientDetails extends HDUserField<String> {

  /**
   * The field type key.
   */
  public static final String KEY = "clientdetails";
  /**
   * Upper bound used by validate; 1024 characters pass, 1025 fail.
   */
  private static final int MAX_VALUE_LENGTH = 1024;

  /**
   * Create a definition of a field for server side.
   */
  public FieldClientDetails() {
    super( createSearchTag(), "");
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY, TextSearchTokenizer.DEFAULT, 600,
                          () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( KEY ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( String value ) {
    super.validate( value );
    // Null is checked before the length check, so the length check always receives a non-null
    // string.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfLengthExceedsLimit( value, MAX_VALUE_LENGTH );
  }

  /**
   * Returning false marks changes of this field as not loggable.
   */
  public boolean isValueChangeLoggable() {
    return false;
  }

}
