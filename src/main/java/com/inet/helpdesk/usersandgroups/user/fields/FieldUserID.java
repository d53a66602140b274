package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A definition of fields for HelpDesk server side.
 *
 *
 */
public class FieldUserID extends HDUserField<Integer> {

  /**
   * The field type key.
   */
  public static final String KEY = "usrid";

  /**
   * Create a definition of a field for server side.
   */
  public FieldUserID() {
    // The default is null, and validate accepts null.
    super( createSearchTag(), null );
  }

  private static SearchTag createSearchTag() {
    // No display name supplier is passed; the search priority is 0.
    return new SearchTag( KEY, SearchDataType.Integer, false, 0 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Integer getValueForPrivilegedUser() {
    // A privileged user gets Integer.MAX_VALUE as its ID.
    return Integer.MAX_VALUE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Integer value ) {
    super.validate( value );
    // Only values that are not null are checked, so only negative IDs fail.
    if( value != null ) {
      BasicFieldValidation.throwIfNegative( value.intValue() );
    }
  }
}
