package com.inet.helpdesk.config;

import java.nio.file.Path;
import java.nio.file.Paths;

import com.inet.persistence.PersistenceEntry;

/**
 * Where the server keeps its data files. The setting {@link HDConfigKeys#APPDATA_LOCATION} names the
 * directory; a relative path is taken from the working directory.
 */
public class AppDataLocation {

    /**
     * @return the absolute path of the data directory
     */
    public static Path getBaseLocationPath() {
        String location = HDConfigKeys.APPDATA_LOCATION.getCurrent();
        return Paths.get( location ).toAbsolutePath().normalize();
    }

    /**
     * @return the directory of the mail templates, one sub directory per template set
     */
    public static Path getMailTemplatesPath() {
        return getBaseLocationPath().resolve( "mailtemplates" );
    }

    /**
     * @return the directory of the stored attachment files
     */
    public static PersistenceEntry getAttachmentDirectory() {
        return new PersistenceEntry( getBaseLocationPath().resolve( "attachments" ) );
    }

    /**
     * @param filePath the path of a stored file below the attachment directory
     * @return the stored file, null if it does not exist
     */
    public static PersistenceEntry getAttachmentFile( String filePath ) {
        PersistenceEntry entry = getAttachmentDirectory().resolve( filePath );
        return entry.exists() ? entry : null;
    }

    /**
     * @return the directory of the uploaded images, for example the icons of the ticket values
     */
    public static PersistenceEntry getImageDirectory() {
        return new PersistenceEntry( getBaseLocationPath().resolve( "images" ) );
    }

    /**
     * @param fileName the name of an image file of the client, for example the splash image
     * @return the path of the file in the client image directory, which need not exist; the
     *         directory itself for an empty name
     */
    public static Path getClientImageFilePath( String fileName ) {
        Path dir = getBaseLocationPath().resolve( "client" ).resolve( "images" );
        return fileName == null || fileName.trim().isEmpty() ? dir : dir.resolve( Paths.get( fileName ).getFileName() );
    }
}
