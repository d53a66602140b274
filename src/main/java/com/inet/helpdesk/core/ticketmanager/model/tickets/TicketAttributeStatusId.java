/*
 * Declares the required integer status attribute of a ticket, searched as an integer map whose
 * entries come from the status manager. Validation adds a null check to the base checks. For an
 * end user viewing a slave ticket, the status source depends on the slave's own state.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

/**
 * A field for the status ID of a ticket.
 *
 *
 */
public class TicketAttributeStatusId extends TicketAttribute<Integer> {

  public static final String KEY = "statusid";

  /**
   * Creates an instance of this field.
   *
   */
  public TicketAttributeStatusId() {
    super(createSearchTag());
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY,
                          SearchDataType.IntegerMap,
                          false,
                          100,
                          () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(KEY) ) {
      // The anonymous subclass asks the status manager on every call, so the map reflects the
      // statuses known at that moment instead of a snapshot taken when the tag was built.
      @Override
      public Map<? extends Comparable<?>, String> getMapData() {
        return StatusManager.getInstance().getAllAttributeDisplayNames( false );
      }
    };
  }

  @Override
  public void validate( Integer value ) {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    // A slave whose own status counts as closed or deleted is returned itself, so the end user
    // sees that closed state even while the master is still open; any other slave status defers to
    // the master.
    int slaveStatus = slave.getAttribute( this );
    if( Status.isClosedOrDeletedStatus( slaveStatus ) ) {
      return slave;
    }
    return master;
  }

}
