package com.inet.helpdesk.core.mail;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Makes the automatic mails of the actions on tickets. Registered in the {@link com.inet.plugin.ServerPluginManager};
 * the ticket manager asks it for each action it applies and sends the mail after the change was written.
 */
public interface AutoMailerFactory
{
    /**
     * @param ticket the change of the ticket, with the action applied
     * @param action the action
     * @param extensionArgs the arguments of the action, among them which mails it may send
     *            ({@link ExtensionArguments#EXTARG_AUTO_MAIL})
     * @return the sending of the mail of the action, to be run after the change was written; null if the action sends
     *         none
     */
    @Nullable
    OperationAfterWriteAction createAutoMailer( @Nonnull OperationChangedTicket ticket, @Nonnull ActionVO action, @Nonnull ExtensionArguments extensionArgs );
}
