/*
 * Declares the resubmission date attribute of a ticket as a searchable date with no default.
 * Before the base class resolves a value, zero is mapped to null so it reads as "no date set". An
 * end user viewing a slave ticket sees the master's date.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * A field for the resubmission date of a ticket.
 *
 *
 */
public class TicketAttributeWiedervorlageDate extends TicketAttribute<Long> {

  public static final String KEY = "wiedervorlagedate";

  /**
   * Creates an instance of this field.
   *
   */
  public TicketAttributeWiedervorlageDate() {
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY,
                          SearchDataType.Date,
                          false,
                          100,
                          () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(KEY) );
  }

  @Override
  public Long getValidOrDefaultValue(Long value, GUID entryID) {
    // The comparison uses intValue, which keeps only the low 32 bits; thus 0L and also 4294967296L
    // are cleared to null, whereas 1000L passes through unchanged.
    if (value != null && value.intValue() == 0) {
      value = null;
    }
    return super.getValidOrDefaultValue( value, entryID );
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

}
