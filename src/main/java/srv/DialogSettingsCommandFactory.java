/*
 * Hands out a DialogSettingsCommand bound to the given connection.
 */
package srv;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

public class DialogSettingsCommandFactory extends JavaCommandFactory
{

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException
    {
        return new DialogSettingsCommand( con );
    }

    /**
     * The result set type and concurrency arguments are ignored, so both overloads build the same
     * command.
     */
    @Override
    public JavaCommand prepareCommand( Connection con, int rsType, int rsConcur ) throws SQLException
    {
        return new DialogSettingsCommand( con );
    }

}
