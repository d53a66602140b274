/*
 * Bridges Web API requests and the attachments plugin in both directions. Multipart upload parts
 * become lazily read LargeContent entries, stored under the attachments extension argument for
 * ticket creation or update. A ticket's stored attachment rows become response records with
 * URL-encoded RESTful paths. Neither method keeps state, and failures are logged rather than
 * thrown, so callers get partial or empty results instead of exceptions.
 */
package com.inet.helpdesk.webapi.util;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.webapi.data.step.AttachmentResponseData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.util.EncodingFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Helper for Attachments as HelpDeskWebAPIAttachmentsPlugin may not be loaded.
 */
public class HelpDeskWebAPIAttachmentsHelper
{
  /**
   * Add Attachments to extension arguments for ticket creation and update.
   *
   * @param extensionArgs
   *          the extension args to add to
   * @param request
   *          the request with attachments
   * @param attachments
   *          the descriptions for attachments
   */
  public static void addAttachmentsToExtensionArguments( ExtensionArguments extensionArgs,
                                                         HttpServletRequest request,
                                                         List<AttachmentDescription> attachments )
  {
    if( attachments == null )
    {
      return;
    }
    // Parts are matched to descriptions by position: the n-th description reads part "attachment"
    // plus n, so three descriptions look up attachment0, attachment1 and attachment2.
    int attachmentCounter = 0;
    List<LargeContent> attachmentsWithData = new ArrayList<>();
    for( AttachmentDescription attachment : attachments )
    {
      try
      {
        // The counter advances before the null check, so a missing part never shifts later
        // descriptions onto the wrong part; if attachment1 is absent, the third description still
        // reads attachment2.
        Part part = request.getPart( "attachment" + attachmentCounter++ );
        if( part == null )
        {
          // skip if no data was sent
          continue;
        }
        // The part's stream is opened only when the provider is asked for it, not here; if it
        // cannot be opened, the error is logged and null is returned.
        LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
        {
          @Override
          public InputStream getStream()
          {
            try
            {
              return part.getInputStream();
            }
            catch( Exception e )
            {
              LogManager.getApplicationLogger().error( e );
              return null;
            }
          }

          @Override
          public long getSize()
          {
            return part.getSize();
          }
        } );
        // Converts between the two AttachmentType enums by constant name, so a name missing from
        // the target enum throws IllegalArgumentException, which the catch below does not cover.
        lc.setContentType( AttachmentType.valueOf( attachment.getAttachmentType().toString() ) );
        lc.setLastModified( attachment.getLastModified() );
        lc.setName( attachment.getName() );
        attachmentsWithData.add( lc );
      }
      catch( IOException | IllegalStateException | ServletException e )
      {
        // A part that cannot be read is logged and skipped, and the loop goes on with the
        // remaining descriptions.
        LogManager.getApplicationLogger().error( e );
      }
    }
    // The argument is set only when at least one part was found, so an upload with no matching
    // parts leaves extensionArgs unchanged.
    if( attachmentsWithData.size() > 0 )
    {
      extensionArgs.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( attachmentsWithData ) );
    }
  }

  /**
   * Get the List with AttachmentResponseData for a TicketID.
   *
   * @param ticketID
   *          the ticketID
   * @return the List with AttachmentResponseData
   */
  public static List<AttachmentResponseData> getAttachmentResponseDataForTicket( int ticketID )
  {
    AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
    try
    {
      // Only the attachment rows, the map's keys, are used; the file rows mapped to them are not
      // read.
      Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataFor = attachmentService.getFullAttachmentDataFor( AttachmentOwnerType.TicketAttachment, Arrays.asList(ticketID) );
      return fullAttachmentDataFor.keySet().stream().map( attachmentRow -> {
            return new AttachmentResponseData( attachmentRow.getStepId(), attachmentRow.getFileName(), attachmentRow.getFileLength(), attachmentRow.getLastModified(),
                                               EncodingFunctions.encodeUrlPath( AttachmentFilePathBuilder.getRestfulPath( attachmentRow.getAttachmentKey() ) ),
                                               attachmentRow.isEmbedded() );
          }).collect( Collectors.toList() );
    }
    catch( SQLException e )
    {
      // A database error yields an empty list instead of reaching the caller.
      LogManager.getApplicationLogger().error( e );
      return Collections.emptyList();
    }
  }
}
