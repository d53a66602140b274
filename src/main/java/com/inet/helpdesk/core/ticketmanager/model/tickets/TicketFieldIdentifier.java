/*
 * Defines the ticket's text identifier as a custom string field of at most 255 characters, indexed
 * with the default text tokenizer and defaulting to an empty string. Null is normalized to that
 * empty string before the base defaulting runs. Changes are logged under action id -27 with the
 * raw text. An end user viewing a slave ticket sees the slave's own identifier.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * Field for the identifier of a ticket.
 */
public class TicketFieldIdentifier extends TicketFieldCustomField {

  public static final String KEY = "identifier";
  public static final String DEFAULT_EMPTY_IDENTIFIER = "";

  /**
   * Defines the field "identifier" as a string field of the ticket with a maximum length of 255.
   */
  public TicketFieldIdentifier() {
    super(createSearchTag(), DEFAULT_EMPTY_IDENTIFIER, 255);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY,
                         TextSearchTokenizer.DEFAULT,
                         100,
                         () ->HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase(Tickets.FIELD_IDENTIFIER));
  }

  @Override
  public String getValidOrDefaultValue( String value, GUID entryID ) {
    if( value == null) {
      // treat null as empty identifier
      return DEFAULT_EMPTY_IDENTIFIER;
    }
    return super.getValidOrDefaultValue( value, entryID );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return slave;
  }

  @Override
  public String valueToString( String fieldValue ) {
    // With no prefix, each side of the change description may hold (255 - 10) / 2 = 122
    // characters, so a 200-character identifier is cut to its first 121 characters plus "...".
    return fieldValue;
  }

  @Override
  public int getFieldChangeReaStepActionId() {
    // Because this is not -29, the inherited prefix lookup yields null and no field label is
    // prepended.
    return -27;
  }

}
