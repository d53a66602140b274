/*
 * Ticket-list column that shows one field from the ticket owner's user account. The display value
 * is found by going from the ticket's owner ID to the user account, then formatting the value
 * according to the kind of user field definition. Sorting compares these formatted strings, while
 * sorted iteration is described by joining the ticket's "ownerid" with the user search engine. The
 * label, description and availability come from the user field definition.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinFieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.CurrencyUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.DateUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.DoubleUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Abstract implementation for the definition of a field from the owner of a ticket and its usage in the list. If the
 * field can be changed depends on the implemented EditDefinition
 *
 * @param <VALUE> the type of the value of the owner's user field
 * @param <DISPLAY> the type of the data its field value shows
 */
@InternalApi
public class AbstractTicketFieldDefinitionForTicketOwner<VALUE, DISPLAY> extends TicketFieldDefinition {

  private UserFieldDefinition<?> fieldInstance;

  /**
   * The column key is this prefix plus the user field key, for example "ticketowner.phone".
   */
  public static final String TICKETOWNER_PREFIX = "ticketowner.";

  /**
   * Create new Instance for a Ticket Field from the ticket owner
   *
   * @param fieldInstance of the field
   * @param prio of the ticket field
   */
  public AbstractTicketFieldDefinitionForTicketOwner( UserFieldDefinition<?> fieldInstance, int prio ) {
    super( TicketFieldDefinition.FIELD_GROUPING.TICKET_OWNER,
           TICKETOWNER_PREFIX + fieldInstance.getFieldKey(),
           true,
           false,
           prio );
    this.fieldInstance = fieldInstance;
  }

  @Override
  public String getDisplayValue( TicketVO ticket ) {
    // Tickets without an owner, and owners whose account cannot be found, show no value.
    GUID ownerID = ticket.getOwnerID();
    if( ownerID == null ) {
      return null;
    }

    UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerID );
    if( userAccount != null ) {
      // Select fields are returned as the raw stored String.
      if( fieldInstance instanceof SelectUserFieldDefinition ) {
        return (String)userAccount.getValue( fieldInstance.getUserField() );
      } else if( fieldInstance instanceof CurrencyUserFieldDefinition ) {
        Double val = (Double)userAccount.getValue( fieldInstance.getUserField() );
        if (val == null) {
          return null;
        }
        // Currency is formatted with the JVM default locale, whereas plain numbers and dates use
        // the client's thread locale.
        return NumberFormat.getCurrencyInstance( Locale.getDefault() ).format( val );
      } else if( fieldInstance instanceof DoubleUserFieldDefinition ) {
        Double val = (Double)userAccount.getValue( fieldInstance.getUserField() );
        if (val == null) {
          return null;
        }
        return NumberFormat.getNumberInstance( ClientLocale.getThreadLocale() ).format( val );

      } else if( fieldInstance instanceof DateUserFieldDefinition ) {
        Long val = (Long)userAccount.getValue( fieldInstance.getUserField() );
        if (val == null) {
          return null;
        }
        // Dates are stored as epoch milliseconds and shown in MEDIUM date style, without the time.
        String format =
                      DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() ).format( new Date( val.longValue() ) );
        return format;
      }

      // Any other field kind is formatted by the definition itself.
      return fieldInstance.getFieldValue( userAccount ).getValue();
    }
    return null;
  }

  @Override
  public String getDisplayName() {
    return fieldInstance.getLabel();
  }

  @Override
  public SortGroupInformation getSortGroupInformation() {
    // Groups rows by the first letter of the display value.
    return new ByFirstLetterSortGroupInformation(this);
  }

  @Override
  public Comparator<TicketVO> getComparator() {
    Comparator<String> c = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
    // Formatted strings are compared, so numbers sort as text; "1,000" comes before "999". Each
    // comparison looks up both owners' accounts again.
    return ( t1, t2 ) -> c.compare( getDisplayValue( t1 ), getDisplayValue( t2 ) );
  }

  @Override
  public FieldSortedIteratorDefinition getSortedDefinition() {
    return new JoinFieldSortedIteratorDefinition("ownerid", UserManager.getInstance().getSearchEngine(),
                                                 fieldInstance.getFieldKey() );
  }

  @Override
  public boolean isAvailable() {
    // Looks up the user field definition again by key and asks it for availability without a user
    // context.
    return UsersAndGroups.getUserFieldDefinitionByKey( fieldInstance.getFieldKey() ).isAvailable( null );
  }

  @Override
  public String getDescription() {
    return fieldInstance.getDescription();
  }
}
