package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A field for the workflow id of a ticket.
 *
 *
 */
public class TicketAttributeWorkflowId extends TicketAttribute<Integer> {

  public static final String KEY = "workflowid";

  /**
   * Creates an instance of this field.
   *
   */
  public TicketAttributeWorkflowId() {
    // Default null: a ticket starts without a workflow id.
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.Integer, false, 100);
  }

  /**
   * Null is accepted as no workflow. Only negative ids are rejected.
   */
  @Override
  public void validate(Integer value) {
    super.validate( value );
    if (value != null) {
      BasicFieldValidation.throwIfNegative( value );
    }
  }

  /**
   * Each slave keeps its own workflow id rather than the master's.
   */
  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return slave;
  }

  @Override
  public String getLabel() {
    // this field has no label
    return null;
  }

}
