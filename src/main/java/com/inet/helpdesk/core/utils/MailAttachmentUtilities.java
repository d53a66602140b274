package com.inet.helpdesk.core.utils;

import java.io.IOException;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Helpers for the parts and attachments of received mails.
 */
public class MailAttachmentUtilities
{
    private MailAttachmentUtilities()
    {
    }

    /**
     * Lists the leaf parts of a mail in their order: multiparts are entered, an attached message
     * (message/rfc822) stays one part.
     *
     * @param part the mail or a part of it
     * @param parts the list the leaf parts are added to
     * @param isAlternative whether the part is a direct child of a multipart/alternative; false for
     *            the mail itself
     * @throws MessagingException if the structure can not be read
     * @throws IOException if the content can not be read
     */
    public static void fetchParts( Part part, List<PartHandler> parts, boolean isAlternative ) throws MessagingException, IOException
    {
        if( part.isMimeType( "multipart/*" ) )
        {
            Object content = part.getContent();
            if( content instanceof Multipart )
            {
                Multipart multipart = (Multipart)content;
                boolean alternative = part.isMimeType( "multipart/alternative" );
                for( int i = 0; i < multipart.getCount(); i++ )
                {
                    fetchParts( multipart.getBodyPart( i ), parts, alternative );
                }
                return;
            }
        }
        Multipart alternativeParent = isAlternative && part instanceof BodyPart ? ( (BodyPart)part ).getParent() : null;
        parts.add( new PartHandler( part, alternativeParent ) );
    }

    /**
     * Returns a file name that none of the attachments has yet (compared without case): the base
     * name and extension, or with "_1", "_2", ... before the extension.
     *
     * @param baseName the name without extension, for example "Message"
     * @param extension the extension with its dot, for example ".mim"
     * @param attachments the attachments of the mail so far
     * @return the file name, for example "Message.mim" or "Message_1.mim"
     */
    public static String getFileName( String baseName, String extension, List<AttachedFile> attachments )
    {
        String name = baseName + extension;
        for( int i = 1; isTaken( name, attachments ); i++ )
        {
            name = baseName + "_" + i + extension;
        }
        return name;
    }

    private static boolean isTaken( String name, List<AttachedFile> attachments )
    {
        for( AttachedFile file : attachments )
        {
            if( name.equalsIgnoreCase( file.getFileName() ) )
            {
                return true;
            }
        }
        return false;
    }
}
