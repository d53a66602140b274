package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A definition of user field in server.
 *
 *
 */
public class FieldCustomUserField extends HDUserField<String> {

  /**
   * Construct first Definition for a custom field for user in server side.
   * @return - Definition of first custom field
   */
  public static FieldCustomUserField createFirst() {
    // The six custom fields take priorities from 500 down to 450 in steps of 10; all except the
    // sixth allow 255 characters.
    return new FieldCustomUserField(KEY_ONE, 500, 255);
  }


  /**
   * Construct second Definition for a custom field for user in server side.
   * @return - Definition of second custom field
   */
  public static FieldCustomUserField createSecond() {
    return new FieldCustomUserField(KEY_TWO, 490, 255);
  }

  /**
   * Construct third Definition for a custom field for user in server side.
   * @return - Definition of third custom field
   */
  public static FieldCustomUserField createThird() {
    return new FieldCustomUserField(KEY_THREE, 480, 255);
  }

  /**
   * Construct fourth Definition for a custom field for user in server side.
   * @return - Definition of 4 custom field
   */
  public static FieldCustomUserField createFourth() {
    return new FieldCustomUserField(KEY_FOUR, 470, 255);
  }

  /**
   * Construct fifth Definition for a custom field for user in server side.
   * @return - Definition of 5 custom field
   */
  public static FieldCustomUserField createFifth() {
    return new FieldCustomUserField(KEY_FIVE, 460, 255);
  }

  /**
   * Construct sixth Definition for a custom field for user in server side.
   * @return - Definition of sixth custom field
   */
  public static FieldCustomUserField createSixth() {
    // The sixth field is the only one that allows up to 1,000 characters.
    return new FieldCustomUserField(KEY_SIX, 450, 1_000);
  }

  public static final String KEY_ONE = "custom1";
  public static final String KEY_TWO = "custom2";
  public static final String KEY_THREE = "custom3";
  public static final String KEY_FOUR = "custom4";
  public static final String KEY_FIVE = "custom5";
  public static final String KEY_SIX = "custom6";

  /**
   * Set per instance by the factory methods and used in validate.
   */
  private final int maxLength;

  /**
   * Private, so instances come only from the six factory methods, each with its own key, priority
   * and limit.
   */
  private FieldCustomUserField(String key, int priorityIndex, int maxLength) {
    super(createSearchTag(key, priorityIndex), "");
    this.maxLength = maxLength;
  }

  private static SearchTag createSearchTag(String key, int priorityIndex) {
    // The lambda captures the key, so each custom field looks up its own display name.
    return new SearchTag(key, TextSearchTokenizer.DEFAULT, priorityIndex,
                         () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField(key));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidOrDefaultValue(String value, GUID entryID) {
    // A missing value becomes the empty default instead of reaching the base class as null.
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
    // Uses this instance's limit, for example 255 for custom1 and 1,000 for custom6.
    BasicFieldValidation.throwIfLengthExceedsLimit(value, maxLength);
  }
}
