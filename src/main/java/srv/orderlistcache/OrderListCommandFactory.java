package srv.orderlistcache;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The command that lists the open orders (tickets) for the desktop client's ticket list: it runs the query of the
 * list on the connection of the call.
 */
public class OrderListCommandFactory extends JavaCommandFactory
{
    private final String name;

    private final String query;

    /**
     * @param name the name the command is registered under
     * @param query the query of the list
     */
    public OrderListCommandFactory( String name, String query )
    {
        this.name = name;
        this.query = query;
    }

    /**
     * @return the name the command is registered under
     */
    public String getName()
    {
        return name;
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException
    {
        return prepareCommand( con, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        PreparedStatement statement = con.prepareStatement( query, resultSetType, resultSetConcurrency );
        return new JavaCommand()
        {
            @Override
            public ResultSet executeQuery() throws SQLException
            {
                statement.setQueryTimeout( getQueryTimeout() );
                return statement.executeQuery();
            }

            @Override
            public void close() throws SQLException
            {
                super.close();
                statement.close();
            }
        };
    }
}
