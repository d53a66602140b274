package srv;

import com.inet.jj.srv.JJServer;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The named commands the desktop client runs through the {@link JJServer}: each is registered under its name, and a
 * client (or {@link com.inet.helpdesk.core.data.ConnectionFactory#getCallableStatement(String, Connection)}) runs it
 * by that name. The server's initializer registers them when it starts.
 */
public class ClientCommands
{
    /** The user field settings and the rows of tblSettings, see {@link DialogSettingsCommand}. */
    public static final String DIALOG_SETTINGS = "DialogSettings";

    /** The labels in a language, see {@link SprachLabelsCommand}. */
    public static final String SPRACH_LABELS   = "SprachLabels";

    /** The auto texts of a user, see {@link AutoTextCommand}. */
    public static final String AUTO_TEXT       = "AutoText";

    private ClientCommands()
    {
    }

    /**
     * Registers the commands on a server under their names.
     *
     * @param server the server
     */
    public static void register( JJServer server )
    {
        server.addCommand( DIALOG_SETTINGS, new DialogSettingsCommandFactory() );
        server.addCommand( SPRACH_LABELS, new SprachLabelsCommandFactory() );
        server.addCommand( AUTO_TEXT, new JavaCommandFactory()
        {
            @Override
            public JavaCommand prepareCommand( Connection con ) throws SQLException
            {
                return new AutoTextCommand();
            }

            @Override
            public JavaCommand prepareCommand( Connection con, int resultSetType, int resultSetConcurrency ) throws SQLException
            {
                return new AutoTextCommand();
            }
        } );
    }
}
