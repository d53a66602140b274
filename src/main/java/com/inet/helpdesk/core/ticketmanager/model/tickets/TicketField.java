package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class of all ticket fields. A field is identified by a key and can have a search tag and a default value.
 *
 * @param <VALUE> type of the ticket attribute value
 */
@InternalApi
public abstract class TicketField<VALUE> extends Field<VALUE> {

  public static final int DEFAULT_FIELD_PRIORITY = 100;
  /**
   * Shared by all ticket fields. Each new instance takes the next value, starting at 100, so sort
   * order follows construction order. Atomic, so concurrent construction never hands out the same
   * value twice.
   */
  private static final AtomicInteger DEFAULT_SORT_COUNTER = new AtomicInteger(DEFAULT_FIELD_PRIORITY);

  /**
   * Assigned once at construction. For example, the first field created gets 100 and the third
   * gets 102.
   */
  private int defaultSort = DEFAULT_SORT_COUNTER.getAndIncrement();

  /**
   * Standard constructor for fields without default value.
   *
   * @param key globally unique key
   */
  public TicketField(String key) {
    this(key, null);
  }

  /**
   * Standard constructor for fields with specific default value.
   *
   * @param key globally unique key
   * @param defaultValue default value of the field if no value is set
   */
  public TicketField(String key, VALUE defaultValue) {
    super(key, defaultValue);
  }

  /**
   * Alternative constructor for fields that also need a search tag (which defines the key).
   *
   * @param searchTag the search tag that defines the key
   */
  public TicketField(SearchTag searchTag) {
    this(searchTag, null);
  }

  /**
   * Alternative constructor for fields that also need a search tag (which defines the key).
   *
   * @param searchTag the search tag that defines the key
   * @param defaultValue default value of the field if no value is set
   */
  public TicketField(SearchTag searchTag, VALUE defaultValue) {
    super(searchTag, defaultValue);
  }

  /**
   * Gets the sort priority of this field, given in the order the fields were created.
   *
   * @return the sort priority of this field
   */
  public int getSortPrio() {
    return defaultSort;
  }

  /**
   * Gets the storage location info of this field.
   *
   * @return {@link StorageLocationInfo}, by default null
   */
  @Nullable
  public StorageLocationInfo<VALUE> getStorageLocationInfo() {return null;}

  /**
   * Get the ticket whose value of this field is used for a slave ticket shown to an end user.
   *
   * @param master master ticket
   * @param slave slave ticket
   * @return the slave or master ticket according to which field value shall be used
   */
  @Nonnull
  public abstract TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave);

  /**
   * Create an OperationNewReaStep object with the default text for a change of this field.
   * 
   * @param oldFieldValue old field value
   * @param newFieldValue new field value
   * @param additionalReaStepData ReaStep data that should also be part of the resulting step, can be null.
   *        Its values replace the default values.
   * @param ticket the model object
   * @return the new OperationNewReaStep
   */
  public OperationNewReaStep createStringFieldChangeReaStep( VALUE oldFieldValue,
                                                             VALUE newFieldValue,
                                                             @Nullable MutableReaStepData additionalReaStepData,
                                                             OperationChangedTicket ticket ) {
    // Defaults are written first, so entries from additionalReaStepData, copied afterwards,
    // overwrite them.
    MutableReaStepData reaStepData = new MutableReaStepData();
    reaStepData.put( ReaStepVO.FIELD_DESC, constructReaStepDescriptionForFieldChange( oldFieldValue, newFieldValue ) );
    // The step's processing time is taken from the ticket's last-changed attribute.
    reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME,
                     ProcessingTime.of( ticket.getAttributeValue( Tickets.ATTRIBUTE_LAST_CHANGED ) ) );
    if( additionalReaStepData != null ) {
      additionalReaStepData.getIncludedFields().forEach( f -> reaStepData.put( f, additionalReaStepData.get( f ) ) );
    }
    // The step is added under this field's action id with an empty text. Only the data carries the
    // change description.
    return ticket.addReaStep( getFieldChangeReaStepActionId(),
                              reaStepData,
                              MutableReaStepText.empty() );
  }

  /**
   * Construct description of a rea step with description of changes of the field
   *
   * @param oldFieldValue original field value
   * @param newFieldValue new value to save
   * @return description of the rea step
   */
  protected String constructReaStepDescriptionForFieldChange( @Nullable VALUE oldFieldValue, @Nullable VALUE newFieldValue ) {
    // Null on either side shows as an empty string, so a value set for the first time yields the
    // prefix followed by " -> new".
    String oldValue = oldFieldValue == null ? "" : valueToString( oldFieldValue );
    String newValue = newFieldValue == null ? "" : valueToString( newFieldValue );

    String prefix = getFieldChangeReaStepPrefix();
    // A null or empty prefix adds nothing. Any other prefix is followed by ": ".
    if( prefix == null || prefix.isEmpty() ) {
      prefix = "";
    } else {
      prefix = prefix + ": ";
    }
    // max length of each value, longer values are shortened
    int length = (255 - 10 - prefix.length()) / 2;
    // Each value gets half of 255, minus 10 and the prefix length. With the prefix "Status: " (8
    // chars) the limit is 118. A longer value keeps 117 chars plus "...", 120 in all, so the whole
    // description is at most 8 + 120 + 4 + 120 = 252 chars.
    if( oldValue.length() > length ) {
      oldValue = oldValue.substring( 0, length - 1 ) + "...";
    }
    if( newValue.length() > length ) {
      newValue = newValue.substring( 0, length - 1 ) + "...";
    }
    return prefix + oldValue + " -> " + newValue;
  }

  /**
   * Text to mark the user interface part of the changed field.
   *
   * @return the text or null for no prefix
   */
  protected String getFieldChangeReaStepPrefix() {
    // Only fields with the default action id -29 get their label as a prefix, in the server
    // locale. Fields that override the action id, such as category or deadline, produce
    // descriptions without a prefix.
    if( getFieldChangeReaStepActionId() == -29 ) {
      return getLabel( Tickets.serverLocale() );
    }
    return null;
  }

  /**
   * Returns the action type of the rea step created on a change of this field.
   *
   * @return the id of the action type, by default -29
   */
  public int getFieldChangeReaStepActionId() {
    // Overriding this changes the action type of the change step and also drops the label prefix.
    return -29;
  }

  /**
   * Value as string for the field change reastep.
   *
   * @param fieldValue the object value
   * @return value as string
   */
  public abstract String valueToString( @Nonnull VALUE fieldValue );

  @Override
  public String getLabel() {
    // By default the label is the display name translated in the database. Fields with fixed names
    // override this.
    return HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase(this);
  }

  /**
   * Returns the field instance for the given key.
   *
   * @param <VALUE> the type of the field
   * @param string the key of the field
   * @return the field instance
   */
  public static <VALUE> TicketField<VALUE> valueOf(String string) {
    // Resolved by key through the Tickets field lookup.
    return Tickets.getFieldByKey(string);
  }

  /**
   * The base check is plain validate. Subclasses add checks that the value exists, e.g. category
   * and classification.
   */
  public void validateIsValidValue(VALUE value) {
    validate(value);
  }
}
