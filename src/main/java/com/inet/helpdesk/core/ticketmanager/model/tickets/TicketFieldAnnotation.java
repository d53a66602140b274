/*
 * Defines the ticket's free-text annotation field, indexed with the default text tokenizer and
 * defaulting to an empty string. Null input is normalized to that empty string before the base
 * defaulting. Validation then requires a non-null value of at most 2500 characters. When the
 * annotation changes, the history step gets a fixed localized description instead of the old and
 * new text. An end user viewing a slave ticket sees the slave's own annotation.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Locale;

/**
 * A field for the ticket's annotation.
 *
 *
 */
public class TicketFieldAnnotation extends TicketField<String> {

  public static final String KEY = "annotation";
  public static final String DEFAULT_EMPTY_ANNOTATION = "";

  /**
   * Creates an instance of this field.
   *
   */
  public TicketFieldAnnotation() {
    super(createSearchTag(), DEFAULT_EMPTY_ANNOTATION);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY,
                          TextSearchTokenizer.DEFAULT,
                          100,
                          () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(KEY) );
  }

  @Override
  public String getLabel() {
    return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(KEY);
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return slave;
  }

  @Override
  public String getValidOrDefaultValue(String value, GUID entryID) {
    if( value == null) {
      // treat null as empty annotation
      return DEFAULT_EMPTY_ANNOTATION;
    }
    return super.getValidOrDefaultValue( value, entryID );
  }

  @Override
  public void validate(String value) {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfLengthExceedsLimit( value, 2500 );
  }

  @Override
  public String valueToString(String fieldValue) {
    return fieldValue;
  }

  /**
   * The base method first writes a description built from the old and new values, then copies
   * every included field of the additional data over it, so the FIELD_DESC put here replaces that
   * text. The message is resolved in the JVM default locale, not the server locale used for
   * labels.
   */
  @Override
  public OperationNewReaStep createStringFieldChangeReaStep( String oldFieldValue,
                                                             String newFieldValue,
                                                             MutableReaStepData additionalReaStepData,
                                                             OperationChangedTicket ticket ) {
    // A fresh data object is created when none is passed, so the fixed description can always be
    // attached to the call.
    if( additionalReaStepData == null ) {
      additionalReaStepData = new MutableReaStepData();
    }
    additionalReaStepData.put( ReaStepVO.FIELD_DESC,
                               Tickets.MSG.getMsg(Locale.getDefault(), "field.annotation.changed"));
    return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, additionalReaStepData, ticket );
  }
}
