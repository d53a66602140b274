package com.inet.helpdesk.core.attachmentdisplay;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;

/**
 * AttachmentDisplayProvider to interpret attachments and return a html-/custom-panel string to represent the attachment
 */
@InternalApi
public interface AttachmentDisplayProvider
{
    /**
     * Display type keys: getType returns one of these or a custom type, and the displayType
     * arguments carry the same strings.
     */
    public final static String DISPLAYTYPE_UNKNOWN = "unknown";
    public final static String DISPLAYTYPE_IMAGE = "image";
    public final static String DISPLAYTYPE_VIDEO = "video";
    public final static String DISPLAYTYPE_PLAINTEXT = "plaintext";
    public final static String DISPLAYTYPE_HTMLTEXT = "htmltext";
    public final static String DISPLAYTYPE_THUMBNAIL = "thumbnail";
    public final static String DISPLAYTYPE_VCARD = "vcard";
    public final static String DISPLAYTYPE_CALENDAR = "calendar";
    public final static String DISPLAYTYPE_PDF = "pdf";
    public final static String DISPLAYTYPE_ZIP = "zip";

    /**
     * Get displaytype implemented by this provider.
     * Standard types are declared in this class (DISPLAYTYPE_IMAGE, ...)
     */
    public String getType();

    /**
     * Create partial source or HTML content to display the attachment.
     * If {@link #isJsonSerializedSource()} returns {@code true} then a JSON serialized source is created,
     * otherwise a String with HTML content.
     *
     * @param displayType as provided in the getAttachmentData() response
     *                    ("displayType" key)
     * @param attachment  Attachment to display
     * @return Partial source to be parsed or HTML content for representation
     * of the given attachment.
     */
    public String getSourceOrContent(String displayType, AttachmentRow attachment);

    /**
     * Returns true if this provider is responsible for a specific displayType.
     *
     * @param displayType as provided in the getAttachmentData() response
     *                    ("displayType" key)
     * @param attachment  Attachment to display
     * @return True, if this provider is responsible for this displayType
     */
    public boolean isResponsible(String displayType, AttachmentRow attachment);

    /**
     * If this returns {@code true} then {@link #getSourceOrContent(String, AttachmentRow) getSourceOrContent()} returns a
     * JSON serialized source.<br>
     * Default implementation returns false.
     *
     * @return {@code true} or {@code false}
     */
    default boolean isJsonSerializedSource()
    {
        // By default getSourceOrContent is taken to return HTML content. A provider that returns a
        // JSON serialized source must override this method.
        return false;
    }

}
