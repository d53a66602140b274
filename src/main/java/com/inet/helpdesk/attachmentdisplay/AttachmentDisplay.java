package com.inet.helpdesk.attachmentdisplay;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The service method "attachmentdisplay.getattachmentdata": for the RESTful path of an attachment it
 * answers the display type of the first registered {@link AttachmentDisplayProvider} that is
 * responsible for the attachment with its own type, and that provider's source or HTML content.
 * Without a responsible provider the type is {@link AttachmentDisplayProvider#DISPLAYTYPE_UNKNOWN}
 * and there is no content. Only a signed-in user may call it.
 */
public class AttachmentDisplay extends ServiceMethod<AttachmentDisplay.AttachmentDataRequest, AttachmentDisplay.AttachmentDataResponse> {

    /** The texts of the attachment display, also for the client script. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.attachmentdisplay.i18n.LanguageResources", AttachmentDisplay.class );

    /**
     * The request: the RESTful path of the attachment, URL encoded or not.
     */
    public static class AttachmentDataRequest {

        private String path;

        /**
         * @return the RESTful path of the attachment
         */
        public String getPath() {
            return path;
        }
    }

    /**
     * The answer: the file name, the display type and the provider's source or content.
     */
    public static class AttachmentDataResponse {

        private final String  name;

        private final String  displayType;

        private final String  sourceOrContent;

        private final boolean jsonSerializedSource;

        AttachmentDataResponse( String name, String displayType, String sourceOrContent, boolean jsonSerializedSource ) {
            this.name = name;
            this.displayType = displayType;
            this.sourceOrContent = sourceOrContent;
            this.jsonSerializedSource = jsonSerializedSource;
        }

        /**
         * @return the display type, "unknown" if no provider shows the attachment
         */
        public String getDisplayType() {
            return displayType;
        }

        /**
         * @return the JSON source or the HTML content, null for the type "unknown"
         */
        public String getSourceOrContent() {
            return sourceOrContent;
        }
    }

    @Override
    public String getMethodName() {
        return "attachmentdisplay.getattachmentdata";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     * @throws ClientMessageException if no user is signed in, the path names no stored attachment
     *             or its content can not be read
     */
    @Override
    public AttachmentDataResponse invoke( HttpServletRequest req, HttpServletResponse resp, AttachmentDataRequest payload ) throws IOException {
        if( UserManager.getInstance().getCurrentUserAccount() == null ) {
            throw new ClientMessageException( MSG.getMsg( "attachmentdisplay.notsignedin" ) );
        }
        AttachmentRow attachment;
        try {
            AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey( EncodingFunctions.decodeUrlPath( payload == null || payload.getPath() == null ? "" : payload.getPath() ) );
            attachment = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class ).getAttachment( key );
        } catch( IllegalArgumentException e ) {
            attachment = null;
        } catch( SQLException e ) {
            throw new IOException( e );
        }
        if( attachment == null ) {
            throw new ClientMessageException( MSG.getMsg( "attachmentdisplay.notfound" ) );
        }
        AttachmentDisplayProvider provider = findProvider( attachment );
        if( provider == null ) {
            return new AttachmentDataResponse( attachment.getFileName(), AttachmentDisplayProvider.DISPLAYTYPE_UNKNOWN, null, false );
        }
        try {
            return new AttachmentDataResponse( attachment.getFileName(), provider.getType(), provider.getSourceOrContent( provider.getType(), attachment ),
                                               provider.isJsonSerializedSource() );
        } catch( UncheckedIOException e ) {
            throw new ClientMessageException( MSG.getMsg( "attachmentdisplay.notreadable", e.getCause().getMessage() ) );
        }
    }

    /**
     * @param attachment an attachment
     * @return the first registered provider that is responsible for the attachment with its own
     *         display type, null if none is
     */
    public static AttachmentDisplayProvider findProvider( AttachmentRow attachment ) {
        for( AttachmentDisplayProvider provider : ServerPluginManager.getInstance().get( AttachmentDisplayProvider.class ) ) {
            if( provider.isResponsible( provider.getType(), attachment ) ) {
                return provider;
            }
        }
        return null;
    }
}
