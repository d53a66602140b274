package com.inet.helpdesk.mail.reader;

/**
 * The kind of content of a mail.
 */
public enum MailType
{
    /** plain text */
    TEXT,
    /** HTML */
    HTML;

    /**
     * Returns the type of a content type.
     * @param contentType a content type such as "text/html" or "text/plain", or a subtype such as
     *            "html"; may be null
     * @return HTML for an HTML content type, TEXT for any other
     */
    public static MailType of( String contentType )
    {
        return contentType != null && contentType.toLowerCase().contains( "html" ) ? HTML : TEXT;
    }
}
