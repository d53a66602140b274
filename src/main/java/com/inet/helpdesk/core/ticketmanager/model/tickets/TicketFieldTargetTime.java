package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The target time of the ticket as an minutes {@link TicketField}
 */
public class TicketFieldTargetTime extends TicketField<Integer> {

  /**
   * The key of the field
   */
  public static final String KEY = "targettime";

  /**
   * Creates a new instance of this field
   */
  public TicketFieldTargetTime() {
    super(KEY, null);
  }

  @Override
  public Integer getValidOrDefaultValue(Integer value, GUID entryID) {
    // 0 is turned into null before the base class runs, so 0 is stored as no target time, while
    // validate rejects 0.
    if (value != null && value == 0) {
      value = null;
    }
    return super.getValidOrDefaultValue(value, entryID);
  }

  @Override
  public void validate(Integer value) {
    super.validate(value);
    // Null means no target time; a set value must be positive minutes.
    if (value != null) {
      BasicFieldValidation.throwIfZero(value);
      BasicFieldValidation.throwIfNegative(value);
    }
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
    // Slave tickets shown to end users take the target time of their master.
    return master;
  }

  /**
   * Returns the String representation for this field value
   *
   * @param fieldValue the field value
   * @return the String representation for this field value
   */
  @Override
  public String valueToString( Integer fieldValue )
  {
    return targetTimeStringFrom(fieldValue);
  }

  /**
   * Returns the id that is used in the REA step table if this attribute is changed
   *
   * @return the id that is used in the REA step table if this attribute is changed
   */
  @Override
  public int getFieldChangeReaStepActionId() {
    return -30;
  }

  /**
   * Formats the target time in minutes as hours and minutes
   *
   * @param aktTargetTime the target time in minutes, can be null
   * @return the formatted time or an empty string
   */
  public static String targetTimeStringFrom( Number aktTargetTime ) {
    if (aktTargetTime == null) {
      return "";
    }
    // Minutes become hours:minutes with at least two digits each, so 125 gives "02:05"; hours do
    // not wrap at a day, so 1500 gives "25:00".
    return String.format("%02d:%02d", aktTargetTime.intValue() / 60, aktTargetTime.intValue() % 60);
  }
}
