/*
 * Declares the ticket attribute for total working time as a searchable integer that defaults to 0.
 * Values must be non-null and not negative, and an end user viewing a slave ticket sees the
 * master's total.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A field for the total working time of a ticket.
 *
 *
 */
public class TicketAttributeSumTime extends TicketAttribute<Integer> {

  public static final String KEY = "sumtime";

  /**
   * Creates an instance of this field.
   *
   */
  public TicketAttributeSumTime() {
    super(createSearchTag(), 0);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.Integer, false, 100);
  }

  @Override
  public void validate( Integer value ) {
    super.validate( value );
    // Null is rejected before the sign test, so the negativity check always receives a number; for
    // example 0 and 15 pass, while -1 fails.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return master;
  }

}
