package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The ITIL id of the ticket as an {@link TicketField}.
 */
public class TicketFieldItilId extends TicketField<Integer> {

  /**
   * The key of the field
   */
  public static final String KEY = "itilid";

  /**
   * Creates a new instance of this field
   */
  public TicketFieldItilId() {
    // The default ITIL id is 0, which passes validate because only null and negative ids are
    // rejected there.
    super(createSearchTag(), 0);
  }

  private static SearchTag createSearchTag() {
    // Search offers this field as a choice list; the id-to-name map is asked from ItilManager on
    // every getMapData call.
    return new SearchTag(KEY, SearchDataType.IntegerMap, false, 100,
                         () -> HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase(
                           Tickets.FIELD_ITIL_ID)) {
      @Override
      public Map<Integer, String> getMapData() {
        return ItilManager.getInstance().getAllAttributeDisplayNames(false);
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDefaultValue(@Nonnull Integer value) {
    // Validating before storing means a null or negative default is rejected and never becomes the
    // field's default.
    validate(value);
    super.setDefaultValue(value);
  }

  @Override
  public void validate(Integer value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    BasicFieldValidation.throwIfNegative(value);
  }

  @Override
  public void validateIsValidValue(Integer value) {
    super.validateIsValidValue(value);
    // Besides the range checks in validate, the id must also name an existing ITIL entry.
    BasicFieldValidation.throwIfFieldValueDoesNotExist(ItilManager.getInstance()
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
    // Slave tickets shown to end users take the ITIL id of their master.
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
    // Yields null when no ITIL entry has this id, for example after it was deleted.
    FieldVO oldCategoryVO = ItilManager.getInstance().get(fieldValue);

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
    return -15;
  }

}
