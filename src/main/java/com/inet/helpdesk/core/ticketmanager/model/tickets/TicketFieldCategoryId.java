/*
 * Describes the integer category field of a ticket, searched as an integer map of category path
 * names that the category manager supplies on request. Zero is turned into null before defaulting,
 * and validation accepts null or a positive number. The stronger check also requires the category
 * to exist. Changes are logged with action id -26 and the category's display value. An end user
 * viewing a slave ticket sees the master's category.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

/**
 * A field for the category ID of a ticket.
 *
 *
 */
public class TicketFieldCategoryId extends TicketField<Integer> {

  public static final String KEY = "categoryid";

  /**
   * Creates an instance of this field.
   *
   */
  public TicketFieldCategoryId() {
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.IntegerMap, false, 100,
                         () ->HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase(Tickets.FIELD_CATEGORY_ID)) {
      @Override
      public Map<Integer, String> getMapData() {
        return CategoryManager.getInstance().getAllPathNames( false );
      }
    };
  }

  @Override
  public Integer getValidOrDefaultValue(Integer value, GUID entryID) {
    // The null check must come first because value == 0 unboxes the Integer; for example 0 becomes
    // null, while 7 is passed on unchanged.
    if( value != null && value == 0 ) {
      value = null; // treat 0 as null for this field
    }
    return super.getValidOrDefaultValue( value, entryID );
  }

  @Override
  public void validate(Integer value) {
    super.validate( value );
    if( value != null ) {
      BasicFieldValidation.throwIfZero( value );
      BasicFieldValidation.throwIfNegative( value );
    }
  }

  @Override
  public void validateIsValidValue(Integer value) {
    super.validateIsValidValue(value);
    if (value != null) {
      // Only non-null ids are looked up, so an unset category passes this existence check.
      BasicFieldValidation.throwIfFieldValueDoesNotExist(CategoryManager.getInstance().get(value), value, getLabel());
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return master;
  }

  @Override
  public String valueToString( Integer fieldValue ) {
    CategoryVO oldCategoryVO = CategoryManager.getInstance().get( fieldValue );
    if( oldCategoryVO != null ) {
      return oldCategoryVO.getDisplayValue();
    }
    // An id the category manager does not know yields null instead of the raw number.
    return null;
  }

  @Override
  public int getFieldChangeReaStepActionId() {
    return -26;
  }

}
