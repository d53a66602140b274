/*
 * Defines the identifier custom field: how it sorts and how it is edited. getEditDefinition looks
 * up the current user's custom-field edit setting. With no setting it builds a free-text edit
 * definition; otherwise it hands over to getSelectEditDefinition with flags that depend on the
 * setting's type. For a new ticket, the text field is filled in from the owner's user account,
 * using the user field that DefaultValuesManager names for identifier values.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.config.FreifeldSetting;
import com.inet.helpdesk.config.FreifeldType;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * {@link TicketFieldDefinition} für Matrikelnummer Ticketfelddefinition
 *
 *
 */
public class TicketFieldDefinitionIdentifier extends AbstractTicketFieldDefinitionForCustomFields
{

  /**
   * Erzeugt eine neue Instanz
   * 
   * @param prio Priorität des Felds
   */
  public TicketFieldDefinitionIdentifier( int prio )
  {
    super( Tickets.FIELD_IDENTIFIER, prio );
  }

  @Override
  public Comparator<TicketVO> getComparator()
  {
    Comparator<String> nullsFirst = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
    // Compares the values case-insensitively, with tickets whose identifier is null sorting before
    // all others.
    return ( t1, t2 ) -> nullsFirst.compare( (String)t1.getForKey( getKey() ), (String)t2.getForKey( getKey() ) );
  }

  @Override
  public FieldEditDefinition getEditDefinition()
  {
    FreifeldSetting editInformation = CustomFieldDefinitionEditInformations.getEditInformation( UserManager.getInstance().getCurrentUserAccount(),
                                                                                                Tickets.FIELD_IDENTIFIER );
    // No edit setting for this user and field means a plain text input rather than a selection.
    if( editInformation == null )
    {
      return new FieldEditDefinition()
      {
        @Override
        public boolean isAvailable( List<TicketVO> tickets )
        {
          // Non-supporters never get the field; for a non-null selection, each ticket must also
          // pass the checker for the action with ID -27, and a single non-null result disables the
          // field for all of them.
          if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
          {
            return false;
          }
          if( tickets != null )
          {
            ActionVO action = ActionManager.getInstance().get( -27 );
            for( TicketVO ticket : tickets )
            {
              if( TicketManager.getTicketActionChecker().checkAction( action, ticket, TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null )
              {
                return false;
              }
            }
          }
          return true;
        }

        @Override
        public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
        {
          // A missing key leaves the identifier unchanged; any present value is stored as given,
          // so an empty string is kept rather than turned into null.
          String identifier = values.get( getFieldKey() );
          if( identifier != null )
          {
            ticketData.put( Tickets.FIELD_IDENTIFIER, identifier );
          }
        }

        @Override
        public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
        {
          // An existing ticket shows its stored identifier, with null shown as an empty string.
          if( ticket != null )
          {
            String identifier = ticket.getIdentifier();
            values.put( getFieldKey(), identifier != null ? identifier : "" );
          }
          else
          {
            // For a new ticket the value comes from the owner's account. It stays empty if no user
            // field is configured for identifiers, no owner is given, the account is unknown, or
            // the account has no value in that field.
            String value = "";
            DefaultValuesManager defaultValuesManager = ServerPluginManager.getInstance().getSingleInstance( DefaultValuesManager.class );
            UserField<String> fieldForIdentifierValue = defaultValuesManager.getFieldForIdentifierValue();
            if( fieldForIdentifierValue != null && ownerId != null )
            {
              UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerId );
              if( userAccount != null )
              {
                String fieldValue = userAccount.getValue( fieldForIdentifierValue );
                if( fieldValue != null )
                {
                  value = fieldValue;
                }
              }
            }
            values.put( getFieldKey(), value );
          }
        }

        @Override
        public String getFieldKey()
        {
          return TicketFieldDefinitionIdentifier.this.getKey();
        }

        @Override
        public String getDisplayType()
        {
          return "textinput";
        }

        @Override
        public String getDisplayName()
        {
          return TicketFieldDefinitionIdentifier.this.getDisplayName();
        }
      };
    }
    // Multi and Editable settings each pass a different pair of flags to getSelectEditDefinition;
    // every other type passes both flags as false.
    if( editInformation.getFreifeldType() == FreifeldType.Multi )
    {
      return getSelectEditDefinition( Tickets.FIELD_IDENTIFIER, true, false );
    }
    else if( editInformation.getFreifeldType() == FreifeldType.Editable )
    {
      return getSelectEditDefinition( Tickets.FIELD_IDENTIFIER, false, true );
    }
    return getSelectEditDefinition( Tickets.FIELD_IDENTIFIER, false, false );
  }
}
