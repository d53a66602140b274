package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * {@link TicketFieldDefinition} for the enquiry date
 *
 *
 */
public class TicketFieldDefinitionInquiryDate extends AbstractTicketFieldDefinitionWithDate
{

  /**
   * Constructor
   * 
   * @param prio of the field
   */
  public TicketFieldDefinitionInquiryDate( int prio )
  {
    // Keyed by the inquiry date attribute, not by a ticket field constant.
    super( Tickets.ATTRIBUTE_INQUIRY_DATE, true, prio );
  }
}
