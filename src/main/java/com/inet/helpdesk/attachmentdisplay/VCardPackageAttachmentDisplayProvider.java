package com.inet.helpdesk.attachmentdisplay;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.lib.json.Json;

/**
 * Shows vCard files (.vcf), which may hold several contacts: the source is a JSON list with one
 * object per contact that maps the property names (FN, N, EMAIL, TEL, ORG, ...) to their values.
 */
public class VCardPackageAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider {

    /**
     * Creates the provider.
     */
    public VCardPackageAttachmentDisplayProvider() {
        super( DISPLAYTYPE_VCARD, mime -> mime.equals( "text/vcard" ) || mime.equals( "text/x-vcard" ) );
    }

    /**
     * {@inheritDoc}
     * @throws UncheckedIOException if the content can not be read
     */
    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        try {
            return new Json().toJson( readComponents( readText( attachment ), "VCARD" ) );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    @Override
    public boolean isJsonSerializedSource() {
        return true;
    }
}
