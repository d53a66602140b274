package com.inet.helpdesk.core.utils;

import java.io.File;

/**
 * A file read from a part of a mail: its name and the file it was written to. A part with the
 * delivery status of a bounce is marked as such.
 */
public class AttachedFile
{
    /**
     * Stands for the delivery status of a bounce that came without a delivery status part; it has
     * no file.
     */
    public static final AttachedFile GMAIL_RFC_BOUNCE_DUMMY = new AttachedFile( "", true );

    private final String  fileName;

    private final boolean deliveryStatusPart;

    private File          file;

    /**
     * Creates an attachment that is not a delivery status part.
     * @param fileName the name of the file
     */
    public AttachedFile( String fileName )
    {
        this( fileName, false );
    }

    /**
     * Creates an attachment.
     * @param fileName the name of the file
     * @param deliveryStatusPart whether it holds the delivery status of a bounce
     */
    public AttachedFile( String fileName, boolean deliveryStatusPart )
    {
        this.fileName = fileName;
        this.deliveryStatusPart = deliveryStatusPart;
    }

    /**
     * @return the name of the file
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @return the file the part was written to, null if none
     */
    public File getFile()
    {
        return file;
    }

    /**
     * @param file the file the part was written to
     */
    public void setFile( File file )
    {
        this.file = file;
    }

    /**
     * @return whether it holds the delivery status of a bounce
     */
    public boolean isDeliveryStatusPart()
    {
        return deliveryStatusPart;
    }
}
