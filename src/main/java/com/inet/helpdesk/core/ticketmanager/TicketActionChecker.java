package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks whether the current user may apply an action to a ticket.
 */
public interface TicketActionChecker
{
    /**
     * @param fields the new values of an update of ticket data, may be null
     * @return whether they change nothing but the links of the ticket (true for null or none)
     */
    static boolean ticketDataOnlyContainsTicketLinkings( @Nullable MutableTicketData fields )
    {
        return fields == null || fields.getIncludedFields().stream().allMatch( field -> (Object)field == Tickets.FIELD_LINKS );
    }

    /**
     * @param ticketid the ticket id
     * @return the actions the current user may apply to the ticket; empty for an unknown ticket
     */
    List<ActionVO> getAllPossibleActionsForTicket( int ticketid );

    /**
     * @param action the action
     * @param ticket the ticket
     * @param ticketPermissionInfo the permissions of the current user on the ticket
     * @return null if the action may be applied, else why not
     */
    @Nullable
    ActionCheckError checkAction( ActionVO action, @Nonnull TicketVO ticket, TicketPermissionContext ticketPermissionInfo );

    /**
     * @param action the action
     * @param ticketid the ticket id
     * @return null if the action may be applied, else why not
     */
    @Nullable
    ActionCheckError checkAction( ActionVO action, int ticketid );

    /**
     * @param masterid the master ticket id
     * @param slaveTicketIDs the tickets to bundle to the master
     * @return null if the tickets may be bundled, else why not
     */
    @Nullable
    ActionCheckError checkAktionBuendeln( int masterid, List<Integer> slaveTicketIDs );

    /**
     * @param reaid the id of a step
     * @return null if the text of the step may be edited, else why not
     */
    @Nullable
    ActionCheckError checkAktionEditReastepText( int reaid );

    /**
     * @param ticketId the ticket id
     * @return null if the fields of the ticket may be changed, else why not
     */
    @Nullable
    ActionCheckError checkAktionUpdateTicketData( int ticketId );

    /**
     * @param ticketId the ticket id
     * @param fields the new values
     * @return null if the fields may be changed to the values, else why not
     */
    @Nullable
    ActionCheckError checkAktionUpdateTicketData( int ticketId, MutableTicketData fields );

    /**
     * @param ticket the ticket
     * @param fields the new values
     * @return null if the fields may be changed to the values, else why not
     */
    @Nullable
    ActionCheckError checkAktionUpdateTicketData( TicketVO ticket, MutableTicketData fields );

    /**
     * @param uniqueID the unique id of an action, also of one a plug-in adds for the ticket
     * @param ticketId the ticket id
     * @return the action, null if there is none with the id
     */
    @Nullable
    ActionVO getActionByUniqueID( String uniqueID, int ticketId );

    /**
     * @param actionId the id of an action
     * @return whether the current user may apply the action at all
     */
    boolean checkCurrentUserHasPermissionToExecuteAction( int actionId );

    /**
     * @return the ids of the actions the current user may apply
     */
    Set<Integer> getEffectiveAllowedActionsForCurrentUser();

    /**
     * @param action the action
     * @param ticketId the ticket id
     * @return whether the action is allowed on the ticket directly or through a transformation of a plug-in
     */
    boolean checkActionIndirectlyAllowed( ActionVO action, int ticketId );

    /**
     * @param ticket the ticket
     * @return null if the data of the steps of the ticket may be edited, else why not
     */
    @Nullable
    ActionCheckError checkEditReastepData( TicketVOSingle ticket );
}
