package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsTicketActionExtensionFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The attachments plug-in: it stores the files of tickets and their steps (see {@link AttachmentService}) and adds the
 * files given with an action ({@link #EXTARG_ATTACHMENTS}) to the step the action creates.
 */
@PluginInfo( id = AttachmentsServerPlugin.PLUGIN_ID )
public class AttachmentsServerPlugin implements ServerPlugin
{
    /** The id of this plug-in. */
    public static final String                                            PLUGIN_ID          = "attachments";

    /** The logger of the attachments. */
    public static final Logger                                            LOGGER             = LogManager.getLogger( "Attachments" );

    /** The files that an action adds to the step it creates (for a new ticket: to its first step). */
    public static final ExtensionArguments.ExtArg<AddAttachmentsExtensionData> EXTARG_ATTACHMENTS = new ExtensionArguments.ExtArg<>( "attachments",
                                                                                                                                 AddAttachmentsExtensionData.class );

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( ExtensionArguments.ExtArg.class, EXTARG_ATTACHMENTS );
        AttachmentService service = new AttachmentService();
        spm.register( AttachmentService.class, service );
        ExternalImageAttachmentAdder adder = new ExternalImageAttachmentAdder( service );
        spm.register( ExternalImageAttachmentAdder.class, adder );
        spm.register( AttachmentDuplicator.class, new AttachmentDuplicator( service ) );
        spm.register( TicketAttachmentsDuplicatorExtension.class, new TicketAttachmentsDuplicator( service ) );
        spm.register( TicketActionExtensionFactory.class, new AddAttachmentsTicketActionExtensionFactory( adder ) );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // everything is registered in registerExtension
    }
}
