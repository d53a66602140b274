/*
 * Describes the integer classification field with default 0, searched as an integer map of the
 * classification manager's display names. Validation requires a non-null, non-negative value, and
 * validateIsValidValue also requires the id to exist; unlike the category field, 0 is kept as a
 * real value. Changes are logged with action id -28 and the display value. End users viewing a
 * slave ticket see the master's value.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

/**
 * A field for the classification ID of a ticket.
 *
 *
 */
public class TicketFieldClassificationId extends TicketField<Integer> {

  public static final String KEY = "classificationid";
  /**
   * Default used when no value is set; it passes validate because zero is neither null nor
   * negative.
   */
  public static final Integer DEFAULT_ID = Integer.valueOf(0);

  /**
   * Creates an instance of this field.
   *
   */
  public TicketFieldClassificationId() {
    super(createSearchTag(), DEFAULT_ID);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.IntegerMap, false, 100,
                         () ->HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase(Tickets.FIELD_CLASSIFICATION_ID)) {
      @Override
      public Map<Integer, String> getMapData() {
        return ClassificationManager.getInstance().getAllAttributeDisplayNames( false );
      }
    };
  }

  @Override
  public void validate(Integer value) {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value );
  }

  @Override
  public void validateIsValidValue(Integer value) {
    super.validateIsValidValue(value);
    // There is no null guard here, unlike the category field; the check relies on validate, called
    // first by the base method, to have rejected null already.
    BasicFieldValidation.throwIfFieldValueDoesNotExist(ClassificationManager.getInstance().get(value), value, getLabel());
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return master;
  }

  @Override
  public String valueToString( Integer fieldValue ) {
    FieldVO oldCategoryVO = ClassificationManager.getInstance().get( fieldValue );
    if( oldCategoryVO != null ) {
      return oldCategoryVO.getDisplayValue();
    }
    return null;
  }

  @Override
  public int getFieldChangeReaStepActionId() {
    return -28;
  }

}
