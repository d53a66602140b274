package com.inet.helpdesk.core.data;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The server's directories for temporary files, below the temporary directory of the JVM.
 */
public class TempDirectory
{
    /**
     * The buffer for the attachments of mails being read: the mail reader writes each part here and
     * deletes the files when the mail is processed. It is created when the first file is written.
     */
    public static final Path ATTACHMENTS_PUFFER = Paths.get( System.getProperty( "java.io.tmpdir" ), "helpdesk", "attachmentspuffer" )
                                                .toAbsolutePath().normalize();

    private TempDirectory()
    {
    }
}
