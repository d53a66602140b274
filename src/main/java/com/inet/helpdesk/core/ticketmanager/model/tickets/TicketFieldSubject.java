package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The subject of the ticket as an {@link TicketField}
 */
public class TicketFieldSubject extends TicketField<String> {

  /**
   * The key of the field
   */
  public static final String KEY = "subject";

  /**
   * Default value if none set. Cannot be null.
   */
  public static final String DEFAULT_EMPTY_SUBJECT = "";

  /**
   * Creates a new instance of this field
   */
  public TicketFieldSubject() {
    // The default is an empty string because validate rejects null.
    super(createSearchTag(), DEFAULT_EMPTY_SUBJECT);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 100,
                         () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(KEY));
  }

  @Override
  public String getValidOrDefaultValue(String value, GUID entryID) {
    // Null is replaced by the empty subject before the base class runs, so a missing subject never
    // fails as null.
    if (value == null) {
      return DEFAULT_EMPTY_SUBJECT;
    }
    return super.getValidOrDefaultValue(value, entryID);
  }

  @Override
  public void validate(String value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    // Subjects must be non-null and at most 255 characters; longer text is rejected, not cut.
    BasicFieldValidation.throwIfLengthExceedsLimit(value, 255);
  }

  /**
   * Returns the ticket the field value is read from for a slave ticket shown to an end user.
   * For this field it is the slave.
   *
   * @param master   the MasterTicketVO
   * @param slave    the slave
   * @return the Source for a SlaveTicket, the fieldvalue is read from
   */
  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    // Each slave keeps its own subject rather than showing its master's.
    return slave;
  }

  /**
   * Returns the String representation for this field value
   *
   * @param fieldValue the field value
   * @return the String representation for this field value
   */
  @Override
  public String valueToString( String fieldValue )
  {
    // Returned unchanged; the empty default gives an empty string.
    return fieldValue;
  }

  /**
   * Returns the id that is used in the REA step table if this attribute is changed
   *
   * @return the id that is used in the REA step table if this attribute is changed
   */
  @Override
  public int getFieldChangeReaStepActionId() {
    return -31;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel() {
    return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(getKey());
  }

}
