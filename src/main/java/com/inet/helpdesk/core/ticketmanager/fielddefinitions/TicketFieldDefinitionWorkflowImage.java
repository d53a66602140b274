/*
 * Gives a text-less column that shows an icon per ticket. getValueAsStringForIcon maps a ticket to
 * "main", "sub" or null from its workflow id and sub-ticket flag. The icons, the sort groups and
 * the comparator are all derived from that one key.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.Comparator;

/**
 * The column with the icon that marks tickets of a workflow: the main ticket and its sub tickets
 * get different icons, other tickets none.
 */
public class TicketFieldDefinitionWorkflowImage extends TicketFieldDefinition
{
    private static final String MAIN = "main";

    private static final String SUB  = "sub";

    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionWorkflowImage( int prio )
    {
        super( FIELD_GROUPING.TICKET, "workflowImage", false, true, prio );
    }

    @Override
    public String getDisplayName()
    {
        return Tickets.MSG.getMsg( ClientLocale.getThreadLocale(), "field.workflowimage" );
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // Sizes up to 16 get the base image, up to 32 the @2x image, and anything larger the @3x
        // image; for example, 24 gets @2x.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/workflow_16.png" );
        }
        else if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/workflow_16@2x.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/workflow_16@3x.png" );
    }

    /**
     * @return "main" for the main ticket of a workflow, "sub" for a sub ticket, null for a ticket
     *         outside of workflows
     */
    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        // A ticket without a workflow id counts as outside workflows, whatever its sub-ticket flag
        // says.
        if( ticket.getWorkflowID() == null )
        {
            return null;
        }
        return ticket.isSubTicketInWorkflow() ? SUB : MAIN;
    }

    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        // Only the two keys yield an icon; any other string, null included, gives null. The size
        // is not used, so the same images come back for every size.
        if( MAIN.equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/workflow_main_16.gif" );
        }
        if( SUB.equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/workflow_sub_16.gif" );
        }
        return null;
    }

    /**
     * The column shows only the icon.
     */
    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        return null;
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // The empty key, standing for tickets outside workflows, becomes a group with the
        // no-workflow message, no icon and a null key. Other keys take their name from the
        // "field.workflowimage." message plus the key, for example "field.workflowimage.sub".
        return new ByIDSortGroupInformation( "workflowImage", key -> {
            if( StringFunctions.isEmpty( key ) )
            {
                return new SortGroup( Tickets.MSG.getMsg( "field.workflowimage.noworkflow" ), false, null );
            }
            return new SortGroup( Tickets.MSG.getMsg( "field.workflowimage." + key ), true, key );
        } )
        {
            // Groups by the icon key instead of a stored field value, using "" for tickets without
            // workflow so they land in the empty-key group.
            @Override
            public String getSortGroupKey( TicketVO ticket )
            {
                String value = getValueAsStringForIcon( ticket );
                return value == null ? "" : value;
            }
        };
    }

    /**
     * Tickets outside of workflows first, then sub tickets, then main tickets.
     */
    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Ranks 0 for no workflow, 1 for sub and 2 for main, so ascending order follows that
        // sequence.
        return Comparator.comparingInt( ticket -> {
            String value = getValueAsStringForIcon( ticket );
            return value == null ? 0 : SUB.equals( value ) ? 1 : 2;
        } );
    }
}
