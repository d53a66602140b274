package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

/**
 * The priority id of the ticket as an {@link TicketField}
 */
public class TicketFieldPriorityId extends TicketField<Integer> {

  /**
   * The key of the field
   */
  public static final String KEY = "priorityid";

  /**
   * Creates a new instance of this field
   */
  public TicketFieldPriorityId() {
    // Unlike the ITIL id field, no default value is passed here.
    super(createSearchTag());
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.IntegerMap, false, 100,
                         () -> HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase(
                           Tickets.FIELD_PRIORITY_ID)) {
      @Override
      public Map<Integer, String> getMapData() {
        // Search offers priorities as a choice list; the map is asked from PriorityManager on each
        // call.
        return PriorityManager.getInstance().getAllAttributeDisplayNames(false);
      }
    };
  }

  @Override
  public void validate(Integer value) {
    super.validate(value);
    // Null and negative ids are rejected; 0 passes this check.
    BasicFieldValidation.throwIfNull(value);
    BasicFieldValidation.throwIfNegative(value);
  }

  @Override
  public void validateIsValidValue(Integer value) {
    super.validateIsValidValue(value);
    // The id must also name an existing priority, which validate alone does not check.
    BasicFieldValidation.throwIfFieldValueDoesNotExist(PriorityManager.getInstance()
                                                                      .get(value), value, getLabel());
  }

  /**
   * Returns the ticket the field value is read from for a slave ticket shown to an end user.
   * For this field it is the master.
   *
   * @param master   the MasterTicketVO
   * @param slave    the slave (currently not used)
   * @return the Source for a SlaveTicket, the fieldvalue is read from
   */
  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    // Slave tickets shown to end users take the priority of their master.
    return master;
  }

  /**
   * Returns the String representation for this field value
   *
   * @param fieldValue the field value
   * @return the String representation for this field value or null if the value does not exist
   */
  @Override
  public String valueToString( Integer fieldValue )
  {
    // Yields null when no priority has this id, for example after it was deleted.
    FieldVO oldCategoryVO = PriorityManager.getInstance().get(fieldValue);

    if (oldCategoryVO != null)
    {
      return oldCategoryVO.getDisplayValue();
    }

    // value was deleted, return NULL
    return null;
  }

  /**
   * Returns the id that is used in the REA step table if this attribute is changed
   *
   * @return the id that is used in the REA step table if this attribute is changed
   */
  @Override
  public int getFieldChangeReaStepActionId() {
    return 3;
  }

}
