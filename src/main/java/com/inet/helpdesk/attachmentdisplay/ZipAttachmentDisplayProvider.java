package com.inet.helpdesk.attachmentdisplay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.lib.json.Json;

/**
 * Shows zip archives: the source is a JSON list of their entries, each with name, size (counted when
 * the archive does not tell it) and whether it is a directory.
 */
public class ZipAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider {

    /**
     * Creates the provider.
     */
    public ZipAttachmentDisplayProvider() {
        super( DISPLAYTYPE_ZIP, mime -> mime.equals( "application/zip" ) || mime.equals( "application/x-zip-compressed" ) );
    }

    /**
     * {@inheritDoc}
     * @throws UncheckedIOException if the content can not be read
     */
    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        List<Map<String, Object>> entries = new ArrayList<>();
        try( InputStream in = openContent( attachment ); ZipInputStream zip = new ZipInputStream( in ) ) {
            for( ZipEntry entry; ( entry = zip.getNextEntry() ) != null; ) {
                long size = entry.isDirectory() ? 0 : entry.getSize();
                if( size < 0 ) {
                    size = zip.transferTo( OutputStream.nullOutputStream() );
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put( "name", entry.getName() );
                item.put( "size", Long.valueOf( size ) );
                item.put( "directory", Boolean.valueOf( entry.isDirectory() ) );
                entries.add( item );
            }
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        return new Json().toJson( entries );
    }

    @Override
    public boolean isJsonSerializedSource() {
        return true;
    }
}
