package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nonnull;

/**
 * Editing the text of a step (-22): the step the arguments name ({@link ExtensionArguments#EXTARG_CHANGED_REA_STEP})
 * gets the text of the action; the step of the action itself keeps no text but a description of the edit.
 */
public class UpdateReaStepTextExtensionFactory implements TicketActionExtensionFactory
{
    /** The action that edits the text of a step. */
    public static final int ACTION_EDIT_REASTEP_TEXT = -22;

    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction, @Nonnull ExtensionArguments extensionArgs,
                                                     @Nonnull MutableReaStepData reaStepData )
    {
        ExtensionArguments.EditReastepTextActionExtensionData data = extensionArgs.get( ExtensionArguments.EXTARG_CHANGED_REA_STEP );
        if( actualAction.getId() != ACTION_EDIT_REASTEP_TEXT || data == null )
        {
            return null;
        }
        return ( action, ticket, reaStep, operations ) -> {
            MutableReaStepText text = reaStep.getText();
            ticket.changeReaStep( data.getChangedReaStepID(), MutableReaStepText.of( text.getText(), text.isHtml() ) );
            text.setText( "", false );
            if( !reaStep.getFields().containsField( ReaStepVO.FIELD_DESC ) )
            {
                reaStep.getFields().put( ReaStepVO.FIELD_DESC, Tickets.MSG.getMsg( "reastep.textEdited", Integer.valueOf( data.getChangedReaStepID() ) ) );
            }
        };
    }

    @Override
    public int getExecutionPriority()
    {
        // before the other extensions, so that they see the changed text
        return 1000;
    }
}
