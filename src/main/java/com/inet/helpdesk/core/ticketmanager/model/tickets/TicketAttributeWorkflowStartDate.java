package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * A field for the workflow start date of a ticket.
 *
 *
 */
public class TicketAttributeWorkflowStartDate extends TicketAttribute<Long> {

  public static final String KEY = "workflowstartdate";

  /**
   * Creates an instance of this field.
   *
   */
  public TicketAttributeWorkflowStartDate() {
    // No default; the start date stays null until one is set.
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY, SearchDataType.Date, false, 100 );
  }

  @Override
  public void validate(Long value) {
    super.validate( value );
    // no additional checks needed
  }

  /**
   * The slave's own start date is used, matching the workflow id, which also comes from the slave.
   */
  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return slave;
  }

}
