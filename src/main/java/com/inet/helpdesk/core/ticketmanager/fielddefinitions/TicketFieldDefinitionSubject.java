/*
 * Provides the subject field of a ticket. Its display value wraps the subject in a workflow text
 * for workflow tickets, and it also supplies a text-input edit definition, first-letter grouping
 * and a comparator. Editing reads and writes the raw subject through a string map under the field
 * key, while grouping and sorting work on the formatted display value.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The field definition for the subject of a ticket
 */
public class TicketFieldDefinitionSubject extends AbstractTicketFieldDefinitionWithField<String>
{

    public TicketFieldDefinitionSubject( int prio )
    {
        super( Tickets.FIELD_SUBJECT, true, false, prio );
    }

    /**
     * For a workflow ticket whose resource the user can access, the subject is formatted by a
     * localization entry in the current thread's locale. Sub-tickets use "WFNr" with the workflow
     * ID as first argument, and the main ticket uses "WFHaupt" with null in that place. All other
     * tickets get the plain subject.
     */
    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        String displayValue = ticket.getSubject();
        TicketPermissionContext permissionContext = TicketManager.getTicketPermissionChecker()
                .getTicketPermissionInfo( ticket.getID() );
        if( ticket.getWorkflowID() != null && permissionContext.hasResourceAccessToTicket() )
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            LocalizationBundle localizationBundle = spm.getSingleInstance( LocalizationBundle.class );
            Localization localization = localizationBundle.getInstance( ClientLocale.getThreadLocale() );
            if( ticket.isSubTicketInWorkflow() )
            {
                displayValue =
                             localization.getTranslation( "WFNr", new Object[] { ticket.getWorkflowID(), displayValue },
                                                          null );
            }
            else
            {
                displayValue = localization.getTranslation( "WFHaupt", new Object[] { null, displayValue }, null );
            }
        }
        return displayValue;
    }

    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new FieldEditDefinition()
        {

            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                if( tickets != null )
                {
                    // Action -31 is checked against every ticket together with that ticket's own
                    // permission info. A non-null answer from checkAction for any ticket makes the
                    // field unavailable for the whole selection, while a null list leaves it
                    // available.
                    ActionVO action = ActionManager.getInstance().get( -31 );
                    // for each ticket check if the action is allowed
                    for( TicketVO ticket : tickets )
                    {
                        if( TicketManager.getTicketActionChecker().checkAction( action, ticket,
                                                                                TicketManager
                                                                                        .getTicketPermissionChecker()
                                                                                        .getTicketPermissionInfo( ticket ) ) != null )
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
                // Only a missing key leaves the subject unchanged; an empty string is written as
                // the new subject.
                String subject = values.get( getFieldKey() );
                if( subject != null )
                {
                    ticketData.put( Tickets.FIELD_SUBJECT, subject );
                }
                
            }

            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                // Without a ticket, an empty string is offered as the current value.
                if( ticket != null )
                {
                    String subject = ticket.getSubject();
                    values.put( getFieldKey(), String.valueOf( subject ) );
                }
                else
                {
                    values.put( getFieldKey(), "" );
                }
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionSubject.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionSubject.this.getDisplayName();
            }

            @Override
            public String getDisplayType()
            {
                // Tells the client to render a plain text input.
                return "textinput";
            }
        };
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new ByFirstLetterSortGroupInformation( this );
    }

    /**
     * Compares by display value, so workflow tickets sort by the formatted text rather than the
     * raw subject. Case is ignored and null values come first.
     */
    @Override
    public Comparator<TicketVO> getComparator()
    {
        Comparator<String> nullsFirst = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( a, b ) -> {
            String valueA = getDisplayValue( a );
            String valueB = getDisplayValue( b );
            return nullsFirst.compare( valueA, valueB );
        };
    }

}
