/*
 * Declares the date-valued deadline field with no default value, searchable as a date and labeled
 * with its static ticket field display name. Changes are written to the history with action id -17
 * and the date in long date-time format. An end user viewing a slave ticket sees the master's
 * deadline.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The field for deadline of a ticket.
 *
 *
 */
public class TicketFieldDeadline extends TicketField<Long> {

  public static final String KEY = "deadline";

  /**
   * Creates an instance of this field.
   *
   */
  public TicketFieldDeadline() {
    super(createSearchTag());
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.Date, false, 100,
                         () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(KEY));
  }

  /**
   * {@return the display name of this field}
   */
  @Override
  public String getLabel() {
    return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(getKey());
  }

  @Override
  public void validate(Long value) {
    super.validate( value );
    // no additional checks needed
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return master;
  }

  @Override
  public String valueToString( Long fieldValue ) {
    return DateTimeUtils.dateTimeToLongFormat( fieldValue );
  }

  @Override
  public int getFieldChangeReaStepActionId() {
    // Any id other than -29 makes the inherited getFieldChangeReaStepPrefix return null, so the
    // change description carries no label prefix, only the old date, an arrow and the new date.
    return -17;
  }

}
