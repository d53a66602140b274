package com.inet.helpdesk.config.autotext.handler;

import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDuplicator;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper with static methods to get autotext attachments.
 */
public class AutoTextAttachmentHelper
{

    /**
     * Returns all autotex attachment datas with the entered autotext id
     */
    public static List<SavedAttachmentData> getAutoTextAttachments( int autoTextId)
    {
        // Builds one SavedAttachmentData per stored attachment row. The MIME type comes from the
        // file name. SQLException is rethrown as unchecked PersistenceException.
        AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
        try
        {
            ArrayList<SavedAttachmentData> attachments = new ArrayList<SavedAttachmentData>();
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = attService.getFullAttachmentDataFor(
                    AttachmentOwnerType.AutoTextAttachment, Collections.singletonList( autoTextId ) );

            for (AttachmentRow row : fullAttachmentData.keySet())
            {
                attachments.add( new SavedAttachmentData( row.getOwnerId(),
                        row.getStepId(), row.getAdditionalId(), row.getType().getId(),
                        row.getFileName(), MimeTypes.getMimeType( row.getFileName() ), row.getFileLength(),
                        row.getLastModified(), row.isEmbedded(), false) );
            }

            return attachments;
        }
        catch (SQLException ex)
        {
            throw new PersistenceException( ex );
        }
    }


    /**
     * Adds the {@link LargeContent} attachments to the autotext with the given autotext id.
     *
     * @param autoTextId the id of the autotext, to which the attachments should be added
     * @param attachments a list of attachments to add.
     * @throws Throwable if any occurred
     */
    public static void addAttachmentsToAutotext( int autoTextId, List<LargeContent> attachments ) throws Throwable
    {
        // Attachments must be stored before the content text is rewritten, because the REST paths
        // placed into imageMap come from the stored descriptions.
        ExternalImageAttachmentAdder attachmentAdder = ServerPluginManager.getInstance().getSingleInstance(
                ExternalImageAttachmentAdder.class );

        Map<String, String> imageMap = new HashMap<>();

        // A null or empty list skips storing, but the content text is still rewritten below, so
        // external images are converted either way.
        if (attachments != null && attachments.size() > 0)
        {
            for ( LargeContent data : attachments)
            {
                // Autotext attachments always use step id -1; the delete and lookup methods here
                // rely on the same value.
                AttachmentDescription desc = attachmentAdder.addAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, data );

                // Only embedded images are mapped from their name to their REST path, so
                // HtmlConverter can point image references in the HTML at the stored files.
                if (data.getContentType()==AttachmentType.EmbeddedImage) {
                    imageMap.put( data.getName(), desc.getRESTfulFilePath() );
                }
            }
        }

        AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance(
                AutoTextManager.class );

        AutoTextVO autoTextVO = man.get( autoTextId );
        String contentText = autoTextVO.getContentText();
        // Empty content text leaves the autotext unchanged and skips the update.
        if (!StringFunctions.isEmpty(contentText))
        {

            contentText = HtmlConverter.getCompactHtmlText( contentText, imageMap, null, true );

            String changed = attachmentAdder.convertExternalImagesToAttachments( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1,
                    contentText );

            // A null result means no external images were converted, so the compacted text is
            // kept.
            if (changed != null)
            {
                contentText = changed;
            }

            man.update(
                    AutoTextVO.of(
                            autoTextId,
                            autoTextVO.getUserId(),
                            autoTextVO.getLabel(),
                            autoTextVO.getTyp(),
                            contentText,
                            autoTextVO.getShortcut(),
                            autoTextVO.getGroupLabel(),
                            autoTextVO.getMemberships() ),
                    false );
        }
    }

    /**
    * Duplicates the attachments of an existing autotext and replaces the duplicate in the content text of the new autotext.
    */
    public static void addDuplAttachmentsToAutotext( int autoTextId, Integer duplAutotextId ) throws SQLException {

        // Duplicates the attachments of duplAutotextId onto autoTextId, then rewrites references
        // in the new autotext's content to the copies.
        AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );

        AttachmentDuplicator duplicator = ServerPluginManager.getInstance().getSingleInstance( AttachmentDuplicator.class );

        Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = attachmentService.getFullAttachmentDataFor(
                AttachmentOwnerType.AutoTextAttachment, Arrays.asList( duplAutotextId) );

        HashMap<AttachmentKey, AttachmentKey> keyMap = new HashMap<>();
        for (AttachmentRow att : fullAttachmentData.keySet())
        {
            // Each key is duplicated on its own, so the single result at index 0 is the copy of
            // that key.
            List<AttachmentKey> duplicateAttachments = duplicator.duplicateAttachments( Arrays.asList( att.getAttachmentKey() ),
                    AttachmentOwnerType.AutoTextAttachment, autoTextId,
                    -1, -1 );
            keyMap.put( att.getAttachmentKey(), duplicateAttachments.get( 0 ) );
        }

        AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance(
                AutoTextManager.class );

        AutoTextVO autoTextVO = man.get( autoTextId );
        String contentText = autoTextVO.getContentText();

        //Change the content text to replace previous autotext attachments with new attachments
        Set<AttachmentKey> keySet = keyMap.keySet();
        for ( AttachmentKey attachmentKey : keySet )
        {
            AttachmentKey attachmentKey2 = keyMap.get( attachmentKey );
            // Replaces every "ownerId/stepId/fileName" of the source with the copy's, for example
            // "17/-1/logo.png" becomes "42/-1/logo.png". The file name is quoted as a literal pattern
            // and the replacement is quoted, so regex characters and "$" in names are taken
            // literally.
            contentText = contentText.replaceAll( attachmentKey.getOwnerId()+"/"+attachmentKey.getStepId()+"/"+Pattern.quote( attachmentKey.getFileName() ),
                    Matcher.quoteReplacement( attachmentKey2.getOwnerId()+"/"+attachmentKey2.getStepId()+"/"+attachmentKey2.getFileName() ) );
        }

        man.update(
                AutoTextVO.of(
                        autoTextId,
                        autoTextVO.getUserId(),
                        autoTextVO.getLabel(),
                        autoTextVO.getTyp(),
                        contentText,
                        autoTextVO.getShortcut(),
                        autoTextVO.getGroupLabel(),
                        autoTextVO.getMemberships() ) );
    }

    /**
     * Deletes all autotext attachments, which names are included in the list "attachmendName".
     *
     * @param autoTextId the id of the autotext with the attachments, which should be deleted
     * @param attachmentNames the list of all names of the attachment, whitch should be deleted
     * @throws IOException if the execution has an error
     */
    public static void deleteAutoTextAttachments( int autoTextId, List<String> attachmentNames) throws IOException
    {
        // Does nothing when the name list is empty or the attachments plugin is not loaded.
        ServerPluginManager spm = ServerPluginManager.getInstance();

        if( !attachmentNames.isEmpty() &&  spm.isPluginLoaded( "attachments" ) ) {
            AttachmentService attService = spm.getSingleInstance( AttachmentService.class );
            for (String fileName : attachmentNames)
            {
                attService.deleteAttachment( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, fileName );
            }
        }
    }


    /**
     * Deletes all attachments of the autotext with the given autotext id
     *
     * @param autoTextId the id of the autotext, which attachments should be deleted
     * @throws Exception if the execution has an error
     */
    public static void deleteAllAutoTextAttachments( int autoTextId) throws Exception
    {
        // A missing attachments plugin makes this a silent no-op rather than an error.
        ServerPluginManager spm = ServerPluginManager.getInstance();

        if( !spm.isPluginLoaded( "attachments" ) ) {
            return;
        }

        AttachmentService attService = spm.getSingleInstance( AttachmentService.class );
        List<String> allFileNames = attService.getFileNamesFromAttachments( AttachmentOwnerType.AutoTextAttachment, autoTextId, -1 );

        for (String fileName : allFileNames)
        {
            attService.deleteAttachment(AttachmentOwnerType.AutoTextAttachment, autoTextId, -1, fileName );
        }
    }

    /**
     * Converts an attachment into a {@link LargeContent}.
     *
     * @param attachmentData the attachment as {@link SavedAttachmentData}
     * @return the attachment as a {@link LargeContent}
     */
    public static LargeContent convertToLargeContent(SavedAttachmentData attachmentData) throws SQLException {
        // Returns null when the input is null or when the attachment row, file row or stored file
        // cannot be found.
        if ( attachmentData == null)
        {
            return null;
        }

        AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
        // The key is parsed from a RESTful path such as
        // "Attachments/<subcontext>/42/-1/logo.png/"; the trailing slash is part of the built
        // path.
        AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey( "Attachments/"+
                AttachmentOwnerType.getTypeForId( attachmentData.getTypeId() ).getAttachmentSubContext() + "/" +
                attachmentData.getOwnerId() + "/" +
                attachmentData.getStepId() + "/" +
                attachmentData.getFileName() + "/" );

        AttachmentRow row = attService.getAttachment( key );

        if (row != null)
        {
            // The stored file is looked up by the row's checksum and length, not by its name.
            AttachmentFileRow file = attService.getAttachmentFile(row.getChecksum(), row.getFileLength() );

            if (file != null)
            {
                PersistenceEntry entry = AppDataLocation.getAttachmentFile( file.getFilePath() );

                if (entry != null)
                {
                    // The stream is opened lazily on each getStream call. A failure is logged and
                    // yields null instead of throwing. The size is the row's file length.
                    LargeContent lc = new LargeContent(new LargeContent.InputStreamProvider()
                    {
                        @Override
                        public InputStream getStream()
                        {
                            try
                            {
                                return entry.getInputStream();
                            }
                            catch (Exception e)
                            {
                                HDLogger.error( e );
                            }

                            return null;
                        }

                        @Override
                        public long getSize()
                        {
                            return row.getFileLength();
                        }
                    } );
                    // The content type is always Signature, whatever type the source attachment
                    // had.
                    lc.setContentType( AttachmentType.valueOf( AttachmentType.Signature.name() ) );
                    lc.setLastModified( attachmentData.getLastModified() );
                    lc.setName( attachmentData.getFileName() );
                    return lc;
                }
            }
        }

        return null;
    }
}
