package com.inet.helpdesk.attachmentdisplay;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.lib.json.Json;

/**
 * Shows calendar files (.ics): the source is a JSON list with one object per event that maps the
 * property names (SUMMARY, DTSTART, DTEND, LOCATION, ...) to their values.
 */
public class CalendarAttachmentDisplayProvider extends AbstractAttachmentDisplayProvider {

    /**
     * Creates the provider.
     */
    public CalendarAttachmentDisplayProvider() {
        super( DISPLAYTYPE_CALENDAR, mime -> mime.equals( "text/calendar" ) );
    }

    /**
     * {@inheritDoc}
     * @throws UncheckedIOException if the content can not be read
     */
    @Override
    public String getSourceOrContent( String displayType, AttachmentRow attachment ) {
        try {
            return new Json().toJson( readComponents( readText( attachment ), "VEVENT" ) );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    @Override
    public boolean isJsonSerializedSource() {
        return true;
    }
}
