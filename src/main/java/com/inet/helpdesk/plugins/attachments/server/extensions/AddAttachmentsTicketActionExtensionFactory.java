package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Adds the files of {@link AttachmentsServerPlugin#EXTARG_ATTACHMENTS} to the step that an action creates; the files
 * of a new ticket go to its first step. A file that is not an embedded image marks the ticket as having attachments.
 * The files are stored once the ticket is written.
 */
public class AddAttachmentsTicketActionExtensionFactory implements TicketActionExtensionFactory
{
    private final ExternalImageAttachmentAdder adder;

    /**
     * @param adder stores the files
     */
    public AddAttachmentsTicketActionExtensionFactory( ExternalImageAttachmentAdder adder )
    {
        this.adder = adder;
    }

    @Override
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction,
                                                     @Nonnull ExtensionArguments extensionArgs, @Nonnull MutableReaStepData reaStepData )
    {
        AddAttachmentsExtensionData data = extensionArgs.get( AttachmentsServerPlugin.EXTARG_ATTACHMENTS );
        if( data == null || data.getAttachments() == null || data.getAttachments().isEmpty() )
        {
            return null;
        }
        List<LargeContent> files = data.getAttachments();
        return ( action, ticket, reaStep, operations ) -> {
            Integer firstStep = ticket.isNew() ? ticket.getNewTicketAttributes().get( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID ) : null;
            if( reaStep == null || ( firstStep != null && firstStep.intValue() != reaStep.getReaStepId() ) )
            {
                // a new ticket has its files in its first step, not in the steps of further actions (the dispatch)
                return;
            }
            if( files.stream().anyMatch( file -> file.getContentType() != AttachmentType.EmbeddedImage ) )
            {
                ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_ATTACHMENTS, Boolean.TRUE );
            }
            int ticketId = ticket.getTicketId();
            int stepId = reaStep.getReaStepId();
            ticket.getAfterWriteOperations().add( () -> {
                for( LargeContent file : files )
                {
                    try
                    {
                        adder.addAttachment( AttachmentOwnerType.TicketAttachment, ticketId, stepId, file );
                    }
                    catch( IOException | SQLException e )
                    {
                        AttachmentsServerPlugin.LOGGER.error( e );
                    }
                }
            } );
        };
    }
}
