package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Definition of user fields of type lumpsum for server side.
 *
 *
 */
public class FieldLumpSum extends HDUserField<Double> {

  /**
   * Construct first Definition for a custom field for user in server side.
   * @return - Definition of first custom field
   */
  public static FieldLumpSum createFirst() {
    // The three lump sum fields take priorities 50, 40 and 30.
    return new FieldLumpSum( KEY_ONE, 50 );
  }


  /**
   * Construct second Definition for a custom field for user in server side.
   * @return - Definition of second custom field
   */
  public static FieldLumpSum createSecond() {
    return new FieldLumpSum( KEY_TWO, 40 );
  }


  /**
   * Construct third Definition for a custom field for user in server side.
   * @return - Definition of third custom field
   */
  public static FieldLumpSum createThird() {
    return new FieldLumpSum( KEY_THREE, 30 );
  }


  public static final String KEY_ONE  = "lumpsum1";
  public static final String KEY_TWO  = "lumpsum2";
  public static final String KEY_THREE  = "lumpsum3";



  private FieldLumpSum( String key, int priorityIndex ) {
    // The default is 0.0, which passes the range check in validate.
    super( createSearchTag( key, priorityIndex ), 0d );

  }


  private static SearchTag createSearchTag( String key, int priorityIndex ) {
    // The value is a Double but is indexed with the text tokenizer.
    return new SearchTag( key, TextSearchTokenizer.DEFAULT, priorityIndex, () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( key ) );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Double value ) {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // Values must lie from 0 up to the 1000 limit, so -0.01 and 1000.5 are both rejected; null is
    // rejected before this.
    BasicFieldValidation.throwIfNegative( value.doubleValue() );
    BasicFieldValidation.throwIfExceedsLimit( value, 1000d );
  }
}
