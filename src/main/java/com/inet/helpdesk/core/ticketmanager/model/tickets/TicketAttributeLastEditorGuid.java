/*
 * Declares the ticket attribute holding a GUID under the key "lasteditorid", indexed with the GUID
 * tokenizer and searchable as an ID type. It has no default value, and copying returns the very
 * same GUID reference. Whenever an end user views a slave ticket, this value is read from the
 * master ticket.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

/**
 * A field for the last editor GUID of a ticket.
 *
 *
 */
public class TicketAttributeLastEditorGuid extends TicketAttribute<GUID> {

  public static final String KEY = "lasteditorid";

  /**
   * Creates an instance of this field.
   *
   */
  public TicketAttributeLastEditorGuid() {
    super(createSearchTag(), null);
  }

  /**
   * The display name is handed over as a supplier, so the lookup in the static ticket field names
   * is deferred to whoever calls it rather than done here.
   */
  private static SearchTag createSearchTag() {
    return new SearchTag(KEY,
                         SearchDataType.ID,
                         true,
                         GuidTokenizer.INSTANCE,
                         100,
                         () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(KEY),
                         false);
  }

  @Override
  public GUID copyValue(GUID value) {
    // the same instance is used as copy
    return value;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return master;
  }

}
