package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.UserField;

/**
 * A definition for a field in user table in server side.
 *
 *
 * @param <T> - The data type of the value.
 */
public abstract class HDUserField<T> extends UserField<T> {

  /**
   * Create a definition for a field for users.
   * 
   * @param searchTag description for how and when to the field.
   * @param defaultValue the value for this field that will be used if no other value is provided
   */
  public HDUserField( SearchTag searchTag, T defaultValue ) {
    super( searchTag, defaultValue );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getLabel() {
    // Final, so every user field's label comes from its key through HDFieldDisplayNameProvider,
    // and subclasses cannot change it.
    return HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( getKey() );
  }
}
