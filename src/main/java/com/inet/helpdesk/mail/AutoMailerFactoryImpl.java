package com.inet.helpdesk.mail;

import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.shared.model.Status;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.AutoMailSender;

/**
 * Makes the automatic mail of an action: its type is the one {@link AutoMailSender#getMailType} gives for the action,
 * the mails the arguments allow ({@link ExtensionArguments#EXTARG_AUTO_MAIL}, all if not given) and the change of the
 * ticket's status; the mail is sent by {@link AutoMailSender}, which also tells the ticket's resource.
 */
public class AutoMailerFactoryImpl implements AutoMailerFactory
{
    @Override
    @Nullable
    public OperationAfterWriteAction createAutoMailer( @Nonnull OperationChangedTicket ticket, @Nonnull ActionVO action, @Nonnull ExtensionArguments extensionArgs )
    {
        TicketDataConnector.MailNotification notification = extensionArgs.get( ExtensionArguments.EXTARG_AUTO_MAIL );
        if( notification == null )
        {
            notification = TicketDataConnector.MailNotification.ALWAYS;
        }
        TicketVO before = ticket.getOldTicket().orElse( null );
        int statusAfter = ticket.createIntermediateTicketVO().getStatusID();
        boolean closedOrDeleted = Status.isClosedOrDeletedStatus( statusAfter );
        boolean openToClosed = closedOrDeleted && ( before == null || Status.isOpenStatus( before.getStatusID() ) );
        int mailType = AutoMailSender.getMailType( notification, action.getId(), openToClosed, closedOrDeleted );
        if( mailType <= 0 )
        {
            return null;
        }
        int ticketId = ticket.getTicketId();
        UserAccount producer = UserManager.getInstance().getCurrentUserAccount();
        return () -> AutoMailSender.sendAutoMailAndNotifyResourceIfNeeded( ticketId, mailType, producer );
    }
}
