package com.inet.helpdesk.core.utils;

import java.io.File;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * One leaf part of a mail, as {@link MailAttachmentUtilities#fetchParts} lists them: the part, its
 * content type, and the multipart/alternative it is one choice of.
 */
public class PartHandler
{
    private final Part      part;

    @Nullable
    private final Multipart alternativeParent;

    private final String    contentType;

    @Nullable
    private final String    charset;

    /**
     * Creates the handler of a part.
     * @param part the part
     * @param alternativeParent the multipart/alternative whose direct child the part is, null if none
     * @throws MessagingException if the content type can not be read
     */
    public PartHandler( Part part, @Nullable Multipart alternativeParent ) throws MessagingException
    {
        this.part = part;
        this.alternativeParent = alternativeParent;
        String type = part.getContentType();
        String baseType = "text/plain";
        String cs = null;
        if( type != null )
        {
            try
            {
                ContentType ct = new ContentType( type );
                baseType = ct.getBaseType();
                cs = ct.getParameter( "charset" );
            }
            catch( ParseException e )
            {
                // a broken content type: take what stands before the parameters
                int semi = type.indexOf( ';' );
                baseType = ( semi < 0 ? type : type.substring( 0, semi ) ).trim();
            }
        }
        this.contentType = baseType.toLowerCase( Locale.ROOT );
        this.charset = cs;
    }

    /**
     * @return the part
     */
    public Part getPart()
    {
        return part;
    }

    /**
     * @return the content type without parameters in lower case, for example "text/html"
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * @return the charset parameter of the content type, null if none
     */
    @Nullable
    public String getCharset()
    {
        return charset;
    }

    /**
     * @return the multipart/alternative whose direct child the part is, null if none
     */
    @Nullable
    public Multipart getAlternativeParent()
    {
        return alternativeParent;
    }

    /**
     * Returns the file name the part names, decoded, without directories and without characters a
     * file name can not hold.
     * @return the file name, null if the part names none
     */
    @Nullable
    public String getFileName()
    {
        String name;
        try
        {
            name = part.getFileName();
        }
        catch( MessagingException e )
        {
            name = null;
        }
        if( name == null || name.trim().isEmpty() )
        {
            return null;
        }
        try
        {
            name = MimeUtility.decodeText( name );
        }
        catch( Exception e )
        {
            // keep the name as it came
        }
        name = name.replace( '\\', '/' );
        name = name.substring( name.lastIndexOf( '/' ) + 1 );
        name = name.replaceAll( "[\\x00-\\x1f:*?\"<>|" + File.pathSeparator + "]", "_" ).trim();
        return name.isEmpty() || name.equals( "." ) || name.equals( ".." ) ? null : name;
    }

    /**
     * Returns whether the part is an attachment rather than the text of the mail: its disposition
     * says so, or it names a file.
     * @return true for an attachment
     */
    public boolean isAttachment()
    {
        try
        {
            if( Part.ATTACHMENT.equalsIgnoreCase( part.getDisposition() ) )
            {
                return true;
            }
        }
        catch( MessagingException e )
        {
            // no readable disposition: decide by the file name
        }
        return getFileName() != null;
    }
}
