package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByDateRangeSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.usersandgroups.api.Field;

/**
 * Abstract implementation for the definition of a field from the ticket or a ticket attribute and its usage in the
 * list.
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionWithDate extends TicketFieldDefinition {

  private Field<?> fieldInstance;
  private boolean shortDateFormat;
  
  /**
   * @param fieldInstance of the field
   * @param shortDateFormat true to display the date in short format. False to display in long format.
   * @param prio of the ticket field
   */
  public AbstractTicketFieldDefinitionWithDate(TicketAttribute<?> fieldInstance, boolean shortDateFormat, int prio) {
    // Attribute-based definitions never support an icon.
    super(fieldInstance, true, false, prio);
    this.fieldInstance = fieldInstance;
    this.shortDateFormat = shortDateFormat;
  }

  /**
   * @param fieldInstance of the field
   * @param supportsIcon if field supports icons
   * @param shortDateFormat true to display the date in short format. False to display in long format.
   * @param prio of the ticket field
   */
  public AbstractTicketFieldDefinitionWithDate(TicketField<?> fieldInstance, boolean supportsIcon,
                                               boolean shortDateFormat, int prio) {
    super(fieldInstance, true, supportsIcon, prio);
    this.fieldInstance = fieldInstance;
    this.shortDateFormat = shortDateFormat;
  }

  @Override
  public String getDisplayValue(TicketVO ticket) {
    // A stored value must be a Long timestamp; any other type fails the cast.
    Object value = ticket.getFieldOrAttributeValue(fieldInstance);
    if (value == null) {
      return null;
    }

    // shortDateFormat is fixed at construction and chooses between the short and long formatting.
    if(shortDateFormat) {
      return DateTimeUtils.dateTimeToShortFormat((Long)value);
    } else {
      return DateTimeUtils.dateTimeToLongFormat((Long)value);
    }
  }

  @Override
  public SortGroupInformation getSortGroupInformation() {
    // Grouping in the list is by date range on the field key.
    return new ByDateRangeSortGroupInformation(fieldInstance.getKey());
  }
  
  @Override
  public String getDisplayName() {
    // Only a TicketField has its own label here; an attribute falls back to the superclass display
    // name.
    if(fieldInstance instanceof TicketField) {
      return ((TicketField<?>)fieldInstance).getLabel();
    }
    return super.getDisplayName();
  }
}
