package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.mail.reader.ProcessingMailData;
import com.inet.helpdesk.mail.reader.RawReadMailData;
import com.inet.helpdesk.mail.reader.TMReceivedMailDataArgument;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Files a read mail ({@link ExtensionArguments#EXTARG_EMAIL_DATA}) into its ticket: the first step of a ticket created
 * from the mail, or the step of the answer (-9) or the bounce (-11) it adds to an existing ticket, gets the sender,
 * recipients and message id of the mail, the note of the reader, and the mail's files as attachments (through
 * {@link AttachmentsServerPlugin#EXTARG_ATTACHMENTS}); an answer step gets the mail's text and the ticket the values
 * that the mail's parameters and trigger changed; the trigger's status and resubmission date are set. Registered as
 * {@link CreateTicketExtensionFactory} for new tickets and as {@link TicketActionExtensionFactory} for the answers.
 */
public class CreateTicketFromMailExtension implements CreateTicketExtensionFactory, TicketActionExtensionFactory
{
    /** The answer by mail to a ticket. */
    public static final int ACTION_MAIL_ANSWER = -9;

    /** A mail of the ticket that came back undelivered. */
    public static final int ACTION_MAIL_BOUNCE = -11;

    @Override
    @Nullable
    public CreateTicketExtension createIfApplicable( @Nonnull OperationChangedTicket newTicket, @Nonnull ExtensionArguments extensionArgs )
    {
        TMReceivedMailDataArgument mail = getMail( extensionArgs );
        if( mail == null )
        {
            return null;
        }
        putAttachments( mail.getRawData(), extensionArgs );
        return ( ticket, operations ) -> {
            Integer firstStepId = ticket.getNewTicketAttributes().get( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID );
            for( OperationNewReaStep step : ticket.getAddedReaSteps() )
            {
                if( firstStepId != null && step.getReaStepId() == firstStepId.intValue() )
                {
                    fillStep( step, mail );
                }
            }
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_INQUIRY_DATE, Long.valueOf( mail.getMailData().getReceivedDate() ) );
            fillTicket( ticket, mail.getMailData() );
        };
    }

    @Override
    @Nullable
    public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket actualOperation, @Nonnull ActionVO actualAction,
                                                     @Nonnull ExtensionArguments extensionArgs, @Nonnull MutableReaStepData reaStepData )
    {
        TMReceivedMailDataArgument mail = getMail( extensionArgs );
        if( mail == null || actualOperation.isNew() || ( actualAction.getId() != ACTION_MAIL_ANSWER && actualAction.getId() != ACTION_MAIL_BOUNCE ) )
        {
            return null;
        }
        putAttachments( mail.getRawData(), extensionArgs );
        return ( action, ticket, reaStep, operations ) -> {
            ProcessingMailData mailData = mail.getMailData();
            if( reaStep != null )
            {
                MutableReaStepText text = reaStep.getText();
                if( text.getText() == null || text.getText().isEmpty() )
                {
                    text.setText( mailData.getContentText().getText(), mailData.getContentText().isHtml() );
                }
                fillStep( reaStep, mail );
            }
            if( !mailData.getChangedTicketFields().isEmpty() )
            {
                ticket.getNewTicketData().putAll( mailData.getChangedTicketFields() );
            }
            fillTicket( ticket, mailData );
        };
    }

    @Override
    public int getExecutionPriority()
    {
        // before the attachments plug-in, which stores the files this puts into the arguments
        return 100;
    }

    @Nullable
    private static TMReceivedMailDataArgument getMail( ExtensionArguments extensionArgs )
    {
        Object data = extensionArgs.get( ExtensionArguments.EXTARG_EMAIL_DATA );
        return data instanceof TMReceivedMailDataArgument ? (TMReceivedMailDataArgument)data : null;
    }

    /**
     * Sets the mail's sender, recipients, message id and the reader's note in a step.
     */
    private static void fillStep( OperationNewReaStep step, TMReceivedMailDataArgument mail )
    {
        ProcessingMailData mailData = mail.getMailData();
        RawReadMailData rawData = mail.getRawData();
        MutableReaStepData fields = step.getFields();
        putIfSet( fields, ReaStepVO.FIELD_EMAIL_IN, mailData.getSenderMail() );
        putIfSet( fields, ReaStepVO.FIELD_EMAIL_AN, rawData.getReceiverMail() );
        putIfSet( fields, ReaStepVO.FIELD_EMAIL_CC, rawData.getReceiverCCMail() );
        putIfSet( fields, ReaStepVO.FIELD_EMAIL_MESSAGE_ID, rawData.getHeaderValues().get( "message-id" ) );
        putIfSet( fields, ReaStepVO.FIELD_USER_DISPLAY_NAME, mailData.getSenderName() );
        if( !fields.containsField( ReaStepVO.FIELD_DESC ) )
        {
            putIfSet( fields, ReaStepVO.FIELD_DESC, mailData.getAcknowledgeString() );
        }
    }

    private static void putIfSet( MutableReaStepData fields, ReaStepField<String> field, @Nullable String value )
    {
        if( value != null && !value.isEmpty() )
        {
            fields.put( field, value );
        }
    }

    /**
     * Sets the status and the resubmission date that the mail's trigger set.
     */
    private static void fillTicket( OperationChangedTicket ticket, ProcessingMailData mailData )
    {
        if( mailData.getTicketStatusChangedByTrigger() != null )
        {
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, mailData.getTicketStatusChangedByTrigger() );
        }
        if( mailData.getWiedervorlageDateChangedByTrigger() > 0 )
        {
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE, Long.valueOf( mailData.getWiedervorlageDateChangedByTrigger() ) );
        }
    }

    /**
     * Hands the mail's files to the attachments plug-in, which stores them with the step once the ticket is written.
     */
    private static void putAttachments( RawReadMailData rawData, ExtensionArguments extensionArgs )
    {
        List<LargeContent> files = new ArrayList<>();
        for( AttachedFile attached : rawData.getAttachments() )
        {
            File file = attached.getFile();
            if( file == null || !file.isFile() )
            {
                continue;
            }
            LargeContent content = new LargeContent( new LargeContent.InputStreamProvider() {
                @Override
                public InputStream getStream()
                {
                    try
                    {
                        return new FileInputStream( file );
                    }
                    catch( IOException e )
                    {
                        AttachmentsServerPlugin.LOGGER.error( e );
                        return null;
                    }
                }

                @Override
                public long getSize()
                {
                    return file.length();
                }
            } );
            content.setName( attached.getFileName() );
            content.setLastModified( file.lastModified() );
            files.add( content );
        }
        if( !files.isEmpty() )
        {
            extensionArgs.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( files ) );
        }
    }
}
