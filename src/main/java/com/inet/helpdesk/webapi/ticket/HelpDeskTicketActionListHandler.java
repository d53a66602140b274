package com.inet.helpdesk.webapi.ticket;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extension action handler for "actions" for the {@link HelpDeskTicketWebAPIExtension}
 * <pre>
 * GET: /webapi/ticket/id/actions
 *  | when called with a <ticket_id> parameter the list of all possible action on this ticket are returned
 *  |  possible filters are:
 *  |   <br>
 *  |  filters = {none}
 *  |      return: map with all ticket actions with 
 *  |              key   = id of the action (can be used for the content of 'actionId')
 *  |              value = display name of the action
 *  |   <br>
 * </pre>
 * 
 */
public class HelpDeskTicketActionListHandler extends RequestHandler.WithParentPathToken<Void, Map<String,String>, Integer>
{
    public static final String ACTIONS_REQUEST_HANDLER_NAME = "actions";

    /**
     * Creates a new {@link HelpDeskTicketActionListHandler}.
     */
    public HelpDeskTicketActionListHandler()
    {
        super( ACTIONS_REQUEST_HANDLER_NAME );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.ticket.id.actions"; 
    }

    @Override
    public Map<String,String> handle( HttpServletRequest request, HttpServletResponse response, @Nullable Void inputObject,
                                      @Nullable Integer ticketId, boolean previewModeEnabled ) throws IOException
    {
        // Read access is enough to list actions.
        ticketId = HelpDeskWebAPIHelper.checkTicketReadAccessOrThrow( ticketId, response );

        List<ActionVO> allPossibleActionsForTicket = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket( ticketId );
        
        // A null action list is taken to mean the ticket does not exist; an empty list yields an
        // empty map.
        if (allPossibleActionsForTicket == null)
        {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.notATicket"));
        }

        // Grouping by unique ID avoids Collectors.toMap failing on duplicate keys. Each group
        // keeps list order, so get(0) is the first occurrence. Example: [A "Close", B "Open", A
        // "Done"] gives {A: "Close", B: "Open"}. The map's iteration order is not the list order.
        Map<String, String> responseObject = allPossibleActionsForTicket.stream()
                        .collect( Collectors.groupingBy((e) -> e.getUniqueID() ))
                        .entrySet()
                        .stream()
                        .map(  e -> e.getValue().get( 0 )  ) // if there are duplicates, we always take the first one.
                        .collect( Collectors.toMap( ActionVO::getUniqueID, ActionVO::getDisplayValue ) ); // the value will be the human readable display value

        return responseObject;
    }
}
