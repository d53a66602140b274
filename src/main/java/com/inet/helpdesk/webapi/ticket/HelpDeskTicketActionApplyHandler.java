package com.inet.helpdesk.webapi.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.HelpDeskTicketApplyActionRequestData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extension action handler for "apply" for the {@link HelpDeskTicketWebAPIExtension}
 * <pre>
 * POST: /webapi/ticket/id/apply
 *  | when called with a <ticket_id> parameter the reastep is created
 *  |  and returned with the created id
 * </pre>
 * 
 */
@InternalApi
public class HelpDeskTicketActionApplyHandler extends RequestHandler.WithParentPathToken<HelpDeskTicketApplyActionRequestData, ReaStepVO, Integer>
{
    public static final String APPLY_REQUEST_HANDLER_NAME = "apply";

    /**
     * Creates a new {@link HelpDeskTicketActionApplyHandler}.
     */
    public HelpDeskTicketActionApplyHandler( )
    {
        super( APPLY_REQUEST_HANDLER_NAME  );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.ticket.id.apply"; 
    }

    /**
     * The framework must not serialize the returned ReaStepVO, because the response body is
     * written by hand as the new step ID only.
     */
    @Override
    public boolean shouldSendJsonResponse()
    {
        return false;
    }

    @Override
    public ReaStepVO handle( HttpServletRequest request, HttpServletResponse response,
                                @Nullable HelpDeskTicketApplyActionRequestData requestData,
                                @Nullable Integer ticketID, boolean previewModeEnabled ) throws IOException
    {
        // The write-access check runs before anything else and replaces ticketID with the value it
        // returns.
        ticketID = HelpDeskWebAPIHelper.checkTicketWriteAccessOrThrow( ticketID, response );
        TicketVO ticket = TicketManager.getReader().getTicket( ticketID );
        if (ticket == null )
        {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.notATicket" ) );
        }

        // This check comes after the ticket lookup, so a missing ticket reports notATicket even
        // when the body is empty.
        if (requestData == null)
        {
            throw new ClientMessageException( WebAPIExtension.getI18nMessages().getMsg( "webapi.jsonEmptyError" ) );
        }

        UserManager userManager = UserManager.getInstance();
        UserAccount currentUserAccount = userManager.getCurrentUserAccount();

        if (currentUserAccount == null)
        {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.step.apply.noUserLoggedIn" ) );
        }
        // Only the privileged account may act as another user.
        if (currentUserAccount.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ))
        {
            // if PRIVILEGED_ACCOUNT_ID is used a different user can be provided for simulation
            GUID userGUID = requestData.getUserGUID();
            // An unknown or null GUID falls through to the privileged account's own scope rather
            // than failing.
            if (userGUID != null)
            {
                UserAccount userAccount = userManager.getUserAccount( userGUID );
                if (userAccount != null)
                {
                    // Try-with-resources ends the simulated user scope once the step is created or
                    // an exception escapes.
                    try (UserAccountScope scope = UserAccountScope.create( userGUID ))
                    {
                        return createReaStepInUserAccountScope( request, response, ticket, requestData, previewModeEnabled );
                    }
                }
                // This case exists because of simulation, in case of wrong simulation user we just take the user from the request
            }
        }
        else
        {
            // if PRIVILEGED_ACCOUNT_ID is not used, a simulation user is not allowed
            if (requestData.getUserGUID() != null )
            {
                // A non-privileged caller who sends userGUID is rejected rather than having the
                // value ignored.
                throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.step.apply.userGUIDMustNotBeGiven" ) );
            }
        }
        // create the reaStep in the current user scope
        return createReaStepInUserAccountScope( request, response, ticket, requestData, previewModeEnabled );
    }

    /**
     * Creates the reaStep data that should have been applied by this ticket action
     * 
     * @param request HTTP request
     * @param response HTTP response
     * @param ticket the object of the ticket
     * @param requestData the additional request data
     * @param previewModeEnabled if true, a {@link ClientMessageException} is thrown because a preview is not supported
     * @return the resulting reaStep
     * @throws IOException error writing the response
     */
    @SuppressWarnings( "unchecked" )
    private ReaStepVO createReaStepInUserAccountScope( HttpServletRequest request, HttpServletResponse response,
                                               TicketVO ticket, HelpDeskTicketApplyActionRequestData requestData,
                                               boolean previewModeEnabled ) throws IOException
    {
        // All request parts are converted before the action lookup, so conversion errors surface
        // before actionNotFound.
        MutableTicketData mutableTicketData = HelpDeskWebAPIHelper.createMutableTicketData( requestData.getTicketFields(), ticket );

        MutableReaStepData reaStepData = HelpDeskWebAPIHelper.createMutableReaStepData( requestData.getStepFields() );

        ExtensionArguments actionArguments = HelpDeskWebAPIHelper.createActionArguments( requestData.getActionArguments() );

        HelpDeskWebAPIHelper.addAttachmentsToActionArguments( actionArguments, request, requestData.getAttachments() );

        List<ActionVO> allPossibleActionsForTicket = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket( ticket.getID() );

        // A null action list is reported the same way as an unknown action ID.
        if (allPossibleActionsForTicket == null)
        {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.step.apply.actionNotFound", requestData.getActionId() ) );
        }

        // The first action whose unique ID equals the requested ID exactly is used. A null
        // actionId never matches.
        Optional<ActionVO> actionOptional = allPossibleActionsForTicket.stream().filter(a -> a.getUniqueID().equals( requestData.getActionId()  )).findFirst();

        if (!actionOptional.isPresent())
        {
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.step.apply.actionNotFound", requestData.getActionId() ) );
        }

        ActionVO action = actionOptional.get();

        // Empty request ticket fields leave any EXTARG_TICKET_DATA from the action arguments
        // untouched.
        if (!mutableTicketData.isEmpty() )
        {
            // Request ticket fields are written into the existing argument data with putAll, so on
            // the same key the request value wins. Example: arguments {a:1, b:2} plus request
            // {b:3} gives {a:1, b:3}.
            MutableTicketData data = actionArguments.get( ExtensionArguments.EXTARG_TICKET_DATA );
            if (data != null)
            {
                // merge ticket data with the field values given in the extension arguments
                data.putAll( mutableTicketData );
                mutableTicketData = data;
            }
            actionArguments.put( ExtensionArguments.EXTARG_TICKET_DATA, mutableTicketData );
        }

        ReaStepTextVO reastepText = ReaStepTextVO.of( requestData.getText(), requestData.isHtmlContent() );

        // Preview is refused only after all inputs have been validated, so a preview call still
        // reports input errors and never applies the action.
        if (previewModeEnabled)
        {
            // a preview is not supported when applying an action
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.previewModeEnabledWhileModifyingCreate" ));
        }

        // applyAction returns the new step's ID. That ID is written as the bare JSON response, and
        // the stored step is then read back for the return value.
        int reaStep = TicketManager.getManipulator().applyAction( ticket.getID(), reaStepData, reastepText, action, actionArguments );
        ResponseWriter.json( response, reaStep );
        return TicketManager.getReader().getReaStep( reaStep );
    }
}
