package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Container to store all informations about {@link TicketField} and {@link TicketAttribute} extensions.
 */
public class RegisteredTicketFieldsContainer
{
  /** Storages fields */
  private List<TicketField<Object>> baseFields;

  /** Virtual fields */
  private List<TicketField<Object>> additionalFields;

  /** Attributes */
  private List<TicketAttribute<Object>> additionalAttributes;

  /**
   * Registered reastep fields that are none of the fixed ReaStepVO fields listed in the
   * constructor.
   */
  private List<ReaStepField> reaStepAdditionalFields;

  /**
   * Registered reastep fields that are one of the fixed ReaStepVO fields, in registration order.
   */
  private List<ReaStepField> reaStepDefaultFields;

  /**
   * Creates the container containing all registered extensions.
   */
  public RegisteredTicketFieldsContainer()
  {
    // Ticket and reastep fields come from DynamicExtensionManager, but attributes come from
    // ServerPluginManager.
    this( DynamicExtensionManager.getInstance().get( TicketField.class ),
          DynamicExtensionManager.getInstance().get( ReaStepField.class ),
          ServerPluginManager.getInstance().get( TicketAttribute.class ) );
  }

  /**
   * Creates the container filled with given additional ui fields, ui fields and attributes.
   *
   * @param registeredFields the additional ui fields which will be mapped to {@link Tickets#getFieldsWithValuesInOwnColumns()} or
   *                         the additional fields.
   * @param reaStepFields the registered reastep fields which will be split into default and additional reastep fields.
   * @param registeredAttributes the additional attributes which will be mapped to {@link Tickets#getAttributesWithValuesInOwnColumn()}
   *                             or the additional attributes.
   */
  @SuppressWarnings("unchecked")
  protected RegisteredTicketFieldsContainer( @Nonnull List<TicketField> registeredFields,
                                             @Nonnull List<ReaStepField> reaStepFields,
                                             @Nonnull List<TicketAttribute> registeredAttributes )
  {
    // base fields: get static field objects and if the fields are registered
    List<TicketField<Object>> fieldWithValuesInOwnColumns = (List)Tickets.getFieldsWithValuesInOwnColumns();
    // Registered fields that carry storage location info join the static own-column fields. The
    // list from Tickets is changed in place by add and retainAll, so it must be mutable.
    registeredFields.stream()
                    .filter( f -> f.getStorageLocationInfo() != null )
                    .forEach( f -> fieldWithValuesInOwnColumns.add( (TicketField<Object>)f ) );
    // This runs after the adds so that static fields which are not registered are dropped. As a
    // result, base fields only ever hold registered fields. Matching uses equals.
    fieldWithValuesInOwnColumns.retainAll( registeredFields );
    baseFields = Collections.unmodifiableList( fieldWithValuesInOwnColumns );

    // additional fields: get the registered fields and remove the base fields
    List<TicketField<Object>> otherFields = new ArrayList<>( (List)registeredFields );
    // removeAll drops every element equal to a base field, duplicates included. Each registered
    // field therefore ends up either in base or in additional fields, never both.
    otherFields.removeAll( baseFields );
    additionalFields = Collections.unmodifiableList( otherFields );

    // reastep fields: copy the registered fields
    List<ReaStepField> reaFields = new ArrayList<>( reaStepFields );
    List<ReaStepField> extraReaFields = new ArrayList<>();
    // move all fields which are not default fields to the additional fields
    reaFields.removeIf( f -> {
      // These are identity comparisons against the ReaStepVO constants. An equal but distinct
      // instance is treated as an additional field.
      if( f != ReaStepVO.FIELD_DESC
          && f != ReaStepVO.FIELD_EMAIL_AN
          && f != ReaStepVO.FIELD_EMAIL_BCC
          && f != ReaStepVO.FIELD_EMAIL_CC
          && f != ReaStepVO.FIELD_EMAIL_IN
          && f != ReaStepVO.FIELD_PROCESSING_TIME
          && f != ReaStepVO.FIELD_USER_DISPLAY_NAME ) {
        extraReaFields.add( f );
        return true;
      }
      return false;
    } );
    reaStepAdditionalFields = Collections.unmodifiableList( extraReaFields );
    reaStepDefaultFields = Collections.unmodifiableList( reaFields );

    // attributes
    List<TicketAttribute<?>> attributesWithValuesInOwnColumns = Tickets.getAttributesWithValuesInOwnColumn();
    registeredAttributes.stream()
                        .filter( f -> f.getStorageLocationInfo() != null )
                        .forEach( f -> attributesWithValuesInOwnColumns.add( (TicketAttribute<?>)f ) );
    // Same rule as for the fields. This list is only used to work out the additional attributes
    // and is not kept.
    attributesWithValuesInOwnColumns.retainAll( registeredAttributes );
    List<TicketAttribute<Object>> otherAttributes = new ArrayList<>( (List)registeredAttributes );
    otherAttributes.removeAll( attributesWithValuesInOwnColumns );
    additionalAttributes = Collections.unmodifiableList( otherAttributes );
  }

  /**
   * Returns {@link TicketField} which stores there values in own columns of the database.
   *
   * @return the ticket fields. Never null.
   */
  public List<TicketField<Object>> getBaseFields()
  {
    return baseFields;
  }

  /**
   * Returns all ui fields which are registered and are not stored in own columns at the database.
   *
   * @return the ticket fields. Never null.
   */
  public List<TicketField<Object>> getAdditionalFields()
  {
    return additionalFields;
  }

  /**
   * Returns all ui fields which are registered.
   *
   * @return the ticket fields. Never null.
   */
  public List<TicketField<Object>> getAllFields()
  {
    // A new list is built on every call, with base fields first and then additional fields.
    List<TicketField<Object>> allFields = new ArrayList<>();
    allFields.addAll( baseFields );
    allFields.addAll( additionalFields );
    return Collections.unmodifiableList( allFields );
  }

  public List<ReaStepField> getReaStepAdditionalFields()
  {
    return reaStepAdditionalFields;
  }

  public List<ReaStepField> getReaStepDefaultFields()
  {
    return reaStepDefaultFields;
  }

  /**
   * Returns all attributes which are registered and are not stored in own columns at the database.
   *
   * @return the ticket attributes. Never null.
   */
  public List<TicketAttribute<Object>> getAdditionalAttributes()
  {
    return additionalAttributes;
  }
}
