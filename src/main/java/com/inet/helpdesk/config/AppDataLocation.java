package com.inet.helpdesk.config;

import java.nio.file.Path;
import java.nio.file.Paths;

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
}
