package srv.automatic;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

/**
 * The automatic tasks of the scheduled cycle that run every tenth cycle, one round each time.
 */
public class AutoProcess
{
    /** Every how many rounds the buffer of the mail attachments is cleaned: about once an hour. */
    private static final int  CLEANUP_ROUNDS = 6;

    /** How old a file in the buffer of the mail attachments must be to be deleted: one day. */
    private static final long BUFFER_AGE     = 24 * 60 * 60 * 1000L;

    private final int         round;

    /** The connection of the cycle, for the tasks that work on the database; the current ones do not. */
    @SuppressWarnings( "unused" )
    private final Connection  con;

    /**
     * @param round the number of the round, counting from 0
     * @param con the connection to the database of the cycle
     */
    public AutoProcess( int round, Connection con )
    {
        this.round = round;
        this.con = con;
    }

    /**
     * Runs the tasks of the round: in the first round and every sixth after it, the files that reading mails left in
     * the buffer of the attachments (when a read was broken off) are deleted once they are a day old. In every round the
     * user and device imports whose schedule is due are started, each kind in a thread of its own, once the plug-in has
     * registered its {@link DataImportConnector}.
     */
    public void work()
    {
        if( !ServerPluginManager.getInstance().get( DataImportConnector.class ).isEmpty() )
        {
            new UserImporter().work();
            new GeraeteImporter().work();
        }
        if( round % CLEANUP_ROUNDS == 0 )
        {
            cleanAttachmentsBuffer( System.currentTimeMillis() - BUFFER_AGE );
        }
    }

    private static void cleanAttachmentsBuffer( long olderThan )
    {
        Path dir = TempDirectory.ATTACHMENTS_PUFFER;
        if( !Files.isDirectory( dir ) )
        {
            return;
        }
        try( DirectoryStream<Path> files = Files.newDirectoryStream( dir ) )
        {
            for( Path file : files )
            {
                if( Files.isRegularFile( file ) && Files.getLastModifiedTime( file ).toMillis() < olderThan )
                {
                    Files.deleteIfExists( file );
                }
            }
        }
        catch( IOException e )
        {
            HDLogger.error( e );
        }
    }
}
