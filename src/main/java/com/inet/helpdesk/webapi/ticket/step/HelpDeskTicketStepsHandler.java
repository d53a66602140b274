/*
 * Lists the steps of a ticket as JSON, taking the ticket ID from the parent path token. A further
 * token below the steps route goes to HelpDeskTicketStepIdHandler, which is set as the generic
 * handler. An optional since query parameter drops steps that ended before the given value.
 */
package com.inet.helpdesk.webapi.ticket.step;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.webapi.data.step.TicketStepEntryResponseData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.logging.LogManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Focuses on the {@code /steps} route under a ticket root element.
 *
 */
@InternalApi
public class HelpDeskTicketStepsHandler extends RequestHandler.WithParentPathToken<Void, List<ReaStepVO>, Integer> {

    public static final String STEPS_REQUEST_HANDLER_NAME = "steps";

    public HelpDeskTicketStepsHandler() {
        super( STEPS_REQUEST_HANDLER_NAME );

        setGenericRequestHandler( new HelpDeskTicketStepIdHandler() );
    }

    public String getHelpPageKey() {
        return "webapi.ticket.id.steps";
    }

    @Override
    public List<ReaStepVO> handle( HttpServletRequest req, HttpServletResponse resp, @Nullable Void inputObject, @Nullable Integer ticketId, boolean previewModeEnabled ) throws IOException {
        // throws ClientMessageException if no access
        ticketId = HelpDeskWebAPIHelper.checkTicketReadAccessOrThrow( ticketId, resp );

        // Steps are loaded for the ID returned by the read access check.
        List<ReaStepVO> reaStepsForTicket = TicketManager.getReader().getReaStepsForTicket( ticketId, null );

        // apply the steps since filter by the "since" query parameter
        String sinceParameter = req.getParameter( "since" );
        // since is compared with each step's end date: since=1000 keeps a step ending at 1000 and
        // drops one ending at 999. A value that does not parse as a long is only logged, and all
        // steps are returned.
        if ( sinceParameter != null ) {
            try {
                long sinceLong = Long.parseLong( sinceParameter );
                reaStepsForTicket.removeIf( (r) -> r.getEndDate() < sinceLong );
            } catch (NumberFormatException exception) {
                LogManager.getApplicationLogger().error( "The given 'since' parameter can not be parsed: " + sinceParameter );
            }
        }

        ResponseWriter.json( resp, TicketStepEntryResponseData.from( reaStepsForTicket ) );

        return reaStepsForTicket;
    }

    /**
     * Returns false because handle writes the JSON response itself.
     */
    public boolean shouldSendJsonResponse() {
        return false;
    }
}
