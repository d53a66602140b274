/*
 * Serves one step of a ticket, addressed by a numeric step ID below a ticket's steps route. handle
 * reads the ticket ID back out of the request path and checks that the step exists, belongs to
 * that ticket and is readable. It then writes the step, its text and, when the attachments plugin
 * is loaded, that step's attachments as JSON. Inline images are requested through a request
 * attribute.
 */
package com.inet.helpdesk.webapi.ticket.step;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.step.AttachmentResponseData;
import com.inet.helpdesk.webapi.data.step.TicketStepDetailedEntryResponseData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIAttachmentsHelper;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request handler for a step with given ID
 *
 */
@InternalApi
public class HelpDeskTicketStepIdHandler extends RequestHandler.WithCurrentPathToken<Void, ReaStepVO, Integer> {

    /**
     * Name of the request attribute whose presence, whatever its value, turns inline images on in
     * the step response.
     */
    public final static String INLINE_REASTEP_IMAGES = "inlineImages";

    public HelpDeskTicketStepIdHandler() {
        super( "stepId" );
    }

    @Override
    public Integer typeFor( String value ) {
        // Only decimal integers are accepted; anything else, including values beyond the int
        // range, becomes a client error naming the value.
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException nfe) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.step.idNotInteger", value ) );
        }
    }

    public String getHelpPageKey() {
        return "webapi.ticket.id.step.id";
    }

    @Override
    public ReaStepVO handle( HttpServletRequest req, HttpServletResponse resp, @Nullable Void inputObject, @Nullable Integer stepId, boolean previewModeEnabled ) throws IOException {
        // parse given path info to extract matching ticket, as we are a sub handler of the ticket handler
        List<String> tokens = PathTokenizer.convertPathToTokens( req.getPathInfo() );

        // Token 1 is read as the ticket ID, so a path with fewer than two tokens cannot name a
        // ticket.
        if ( tokens.size() < 2 ) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.notATicketId", req.getPathInfo() ) );
        }

        String ticketIdValue = tokens.get( 1 );
        boolean requestedEncoded = HelpDeskWebAPIHelper.requestRequiresEncodedTicketId();
        // Decoded the same way as by the ticket ID handler, honouring the encoded ID setting; -1
        // marks an undecodable value.
        int ticketId = Tickets.decodeTicketID( ticketIdValue, requestedEncoded );
        if ( ticketId == -1 ) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.notATicketId", ticketIdValue ) );
        }

        // we can be sure, that we have a stepId here as we only handled valid integer values
        stepId = HelpDeskWebAPIHelper.checkReaStepReadAccessOrThrow( stepId, resp );

        // The ID returned by the access check is used from here on.
        ReaStepVO reaStep = TicketManager.getReader().getReaStep( stepId );
        if ( reaStep == null ) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.step.notAStepId", stepId ) );
        }

        // Rejects a step reached through another ticket's path, so the step ID must belong to the
        // ticket named in the URL.
        if ( reaStep.getOrgBunID() != ticketId ) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.step.idNotForTicket", stepId, ticketIdValue ) );
        }

        // throws ClientMessageException if no access
        HelpDeskWebAPIHelper.checkReaStepReadAccessOrThrow( stepId, resp );

        // now serialize the reastep from the ticket
        List<String> requestedFields = HelpDeskWebAPIHelper.getRequestedFields( req, (strings) -> {
            // The callback supplies the keys of every attribute and field the step includes for
            // the requested field list.
            strings.addAll( reaStep.getIncludedAttributes().parallelStream().map( a -> a.getKey() ).collect( Collectors.toList() ) );
            strings.addAll( reaStep.getIncludedFields().parallelStream().map( a -> a.getKey() ).collect( Collectors.toList() ) );
        });

        ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText(stepId );

        List<AttachmentResponseData> stepAttachments = null;
        // Without the attachments plugin, the attachment list stays null. With it, all of the
        // ticket's attachments are loaded and those whose step ID differs from this step's ID are
        // dropped.
        if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
            stepAttachments = HelpDeskWebAPIAttachmentsHelper.getAttachmentResponseDataForTicket(ticketId);
            // remove attachments of other steps
            stepAttachments.removeIf(a -> a.getStepId().intValue() != reaStep.getID());
        }

        ResponseWriter.json(resp,
                TicketStepDetailedEntryResponseData.from(reaStep, reaStepText, req.getAttribute(INLINE_REASTEP_IMAGES) != null, requestedFields, stepAttachments));

        return reaStep;
    }

    /**
     * Returns false because handle writes the JSON response itself.
     */
    public boolean shouldSendJsonResponse() {
        return false;
    }
}
