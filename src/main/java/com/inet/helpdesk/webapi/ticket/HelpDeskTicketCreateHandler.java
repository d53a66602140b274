/*
 * Creates a ticket from a web API JSON request and writes the new ticket's ID back as the JSON
 * response. handle builds the ticket field data, action arguments and attachments from the
 * request, then works out the owner from the caller's account. It rejects preview mode before
 * anything is created. The ID is written as a plain number or in encoded form, depending on how
 * the request asks for ticket IDs, and the plain Integer is returned either way.
 */
package com.inet.helpdesk.webapi.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.HelpDeskTicketCreateRequestData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wraps the creation of a new ticket via the webapi.
 *
 */
@InternalApi
public class HelpDeskTicketCreateHandler extends RequestHandler<HelpDeskTicketCreateRequestData, Integer> {

    public static final String CREATE_REQUEST_HANDLER_NAME = "create";

    public HelpDeskTicketCreateHandler() {
        super(CREATE_REQUEST_HANDLER_NAME);
    }

    public String getHelpPageKey() {
        return "webapi.ticket.create";
    }

    @Override
    public Integer handle( HttpServletRequest req, HttpServletResponse resp, @Nullable HelpDeskTicketCreateRequestData inputObject, boolean messagePreviewEnabled )
                    throws IOException {
        // A request without a body is rejected before any ticket data is built.
        if (inputObject == null) {
            throw new ClientMessageException( WebAPIExtension.getI18nMessages().getMsg( "webapi.jsonEmptyError" ) );
        }

        // Builds the mutable field set for the new ticket from the request's field map; the owner
        // field is put into it further down.
        MutableTicketData mVO = HelpDeskWebAPIHelper.createMutableTicketData( inputObject.getTicketFields(), null );

        ExtensionArguments actionArgumentsMap = HelpDeskWebAPIHelper.createActionArguments( inputObject.getActionArguments() );
        // attachments handling
        HelpDeskWebAPIHelper.addAttachmentsToActionArguments( actionArgumentsMap, req, inputObject.getAttachments() );

        String emailEingang = null;

        // parse the rea step text
        ReaStepTextVO reaStepText = ReaStepTextVO.of( inputObject.getText(), inputObject.isHtmlContent() );

        // only supporters may set an owner GUID; otherwise the current user becomes the owner unless it is the privileged account
        GUID ownerGUID = inputObject.getOwnerGUID();
        UserManager userManager = UserManager.getInstance();
        UserAccount currentUserAccount = userManager.getCurrentUserAccount();
        // Owner rules: without a given owner, the caller becomes the owner. The privileged account
        // and a missing login leave the owner null. A given owner is accepted only from a
        // supporter; anyone else gets a client error.
        if ( ownerGUID == null && currentUserAccount != null && !currentUserAccount.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) ) {
            ownerGUID = currentUserAccount.getID();
        } else if ( ownerGUID != null && (currentUserAccount == null || !HDUsersAndGroups.isSupporter( currentUserAccount )) ) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.step.apply.ownerGUIDMustNotBeGiven" ) );
        }

        // Preview mode is rejected after the owner check and before createTicket, so a request in
        // preview mode never creates a ticket.
        if ( messagePreviewEnabled ) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.previewModeEnabledWhileTicketCreate" ) );
        }

        // The owner is put even when it is null, so the field always reflects the owner rules
        // above.
        mVO.put( Tickets.FIELD_OWNER_GUID,ownerGUID );

        TicketVO newTicket = TicketManager.getManipulator().createTicket( reaStepText, mVO, emailEingang, actionArgumentsMap );

        // A null result from createTicket counts as a failed creation and is reported to the
        // client as an error.
        if ( newTicket == null ) {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.errorWhileCreatingTicket" ) );
        }

        // return the id as number or encoded number string depending on the request setting
        Integer ticketId = newTicket.getID();
        // Example: for ticket 42 the body is the number 42, unless the request wants encoded IDs,
        // in which case it is the value Tickets.encodeTicketId returns for 42.
        boolean encodedReturn = HelpDeskWebAPIHelper.requestRequiresEncodedTicketId();

        ResponseWriter.json( resp, encodedReturn ? Tickets.encodeTicketId( ticketId ) : ticketId );

        return ticketId;
    }

    /**
     * Returns false because handle writes the response body itself through ResponseWriter.json.
     */
    public boolean shouldSendJsonResponse() {
        return false;
    }

}
