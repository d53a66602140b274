/*
 * Serves requests addressed to a single ticket. The path token after the handler's own token is
 * decoded to a ticket ID, and handle writes that ticket's data as JSON after a read access check.
 * The constructor registers sub handlers for applying actions, listing steps and listing actions.
 */
package com.inet.helpdesk.webapi.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.HelpDeskTicketIdResponseData;
import com.inet.helpdesk.webapi.ticket.step.HelpDeskTicketStepsHandler;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles a requests which are routed to a ticket by an ID in the route.
 *
 */
@InternalApi
public class HelpDeskTicketIdHandler extends RequestHandler.WithCurrentPathToken<Void, TicketVO, Integer> {

    public HelpDeskTicketIdHandler() {
        super( "ticket" );

        registerRequestHandler( new HelpDeskTicketActionApplyHandler() );
        registerRequestHandler( new HelpDeskTicketStepsHandler() );
        registerRequestHandler( new HelpDeskTicketActionListHandler() );
    }

    @Override
    public Integer typeFor( String value ) {
        // decode the ticket ID, plain or encoded depending on the request setting
        boolean requestedEncoded = HelpDeskWebAPIHelper.requestRequiresEncodedTicketId();
        // Decodes plain or encoded IDs according to the request setting; decodeTicketID signals an
        // undecodable token with -1, which becomes a client error naming the raw value.
        int decodedTicketID = Tickets.decodeTicketID( value, requestedEncoded );
        if ( decodedTicketID == -1 ) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.notATicketId", value ) );
        }

        return decodedTicketID;
    }

    public String getHelpPageKey() {
        return "webapi.ticket.id";
    }

    @Override
    public TicketVO handle(HttpServletRequest req, HttpServletResponse resp, @Nullable Void inputObject, @Nullable Integer ticketId, boolean messagePreviewEnabled ) throws IOException {
        // throws ClientMessageException if no access
        ticketId = HelpDeskWebAPIHelper.checkTicketReadAccessOrThrow( ticketId, resp );

        // The ID returned by the access check, not the raw path value, is the one loaded here.
        TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
        // An ID that decodes but has no stored ticket is still a client error, not an empty
        // response.
        if ( ticket == null ) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.notATicket" ) );
        }

        // The callback fills the helper's list with the keys of every attribute and field the
        // ticket includes; the resulting list selects what HelpDeskTicketIdResponseData.from
        // serializes.
        List<String> requestedFields = HelpDeskWebAPIHelper.getRequestedFields( req, (strings) -> {
            strings.addAll( ticket.getIncludedAttributes().parallelStream().map( a -> a.getKey() ).collect( Collectors.toList() ) );
            strings.addAll( ticket.getIncludedFields().parallelStream().map( a -> a.getKey() ).collect( Collectors.toList() ) );
        });

        ResponseWriter.json( resp, HelpDeskTicketIdResponseData.from( ticket, requestedFields ) );

        return ticket;
    }

    /**
     * Returns false because handle writes the JSON response itself.
     */
    public boolean shouldSendJsonResponse() {
        return false;
    }
}
