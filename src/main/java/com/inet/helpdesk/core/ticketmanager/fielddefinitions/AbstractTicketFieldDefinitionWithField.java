package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;

/**
 * Abstract implementation for the definition of a field from the ticket or a ticket attribute and its usage in the
 * list.
 *
 * @param <VALUE> the type of the field value.
 */
public abstract class AbstractTicketFieldDefinitionWithField<VALUE> extends TicketFieldDefinition {

  private TicketField<VALUE> field;

  /**
   * Create new Instance for a Ticket Field/Ticket Attribute from this product.
   *
   * @param grouping of the field
   * @param field of the field
   * @param supportsText if the column display type supports text
   * @param supportsIcon if the column display type supports icon
   * @param prio of the ticket field
   */
  protected AbstractTicketFieldDefinitionWithField(FIELD_GROUPING grouping, TicketField<VALUE> field,
                                                   boolean supportsText, boolean supportsIcon, int prio) {
    super(grouping, field, supportsText, supportsIcon, prio);
    // The typed field is kept so that values can be converted with the field's own valueToString.
    this.field = field;
  }

  /**
   * Create new Instance for a Ticket Field/Ticket Attribute from this product.
   *
   * @param field of the field
   * @param supportsText if the column display type supports text
   * @param supportsIcon if the column display type supports icon
   * @param prio of the ticket field
   */
  protected AbstractTicketFieldDefinitionWithField(TicketField<VALUE> field, boolean supportsText, boolean supportsIcon,
                                                   int prio) {
    super(field, supportsText, supportsIcon, prio);
    // The typed field is kept here for the same reason as in the constructor above.
    this.field = field;
  }

  @Override
  public String getDisplayValue(TicketVO ticket) {
    VALUE value = ticket.getFieldOrAttributeValue(this.field);
    // A missing value is shown as nothing rather than as text.
    if (value == null) {
      return null;
    }
    // The conversion to text is left to the field, so each field type controls its own display
    // format.
    return this.field.valueToString(value);
  }

  @Override
  public String getDisplayName() {
    // The column name is the label of the field.
    return this.field.getLabel();
  }
}
