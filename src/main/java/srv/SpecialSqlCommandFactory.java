package srv;

import com.inet.jj.srv.JJServer;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the {@link SpecialSqlCommand} of a name: the searches of the desktop client, its query templates and the
 * commands that change the status of tickets. {@link #register(JJServer)} registers them under their names.
 */
public class SpecialSqlCommandFactory extends JavaCommandFactory
{
    /** The search whose result the client shows as a tree of two groupings with the count of tickets of each. */
    public static final String META_TREE_SEARCH = "MetaTreeSearch";

    /** The search of tickets; the result lists the tickets found with the name of the owner. */
    public static final String TICKET_SEARCH    = "TicketSearch";

    /** The users of a condition given as the parameter WHERE. */
    public static final String USER_LIST        = "UserList";

    /** The latest users, or the users without open tickets and without resource (parameter 1 below 0). */
    public static final String USER_FILTER      = "UserFilter";

    /** Sets the status of a ticket and the slaves of its bundle and sends the automatic mail. */
    public static final String SET_STATUS       = "SetBuendelStatus";

    /** Cancels the search running under a search id. */
    public static final String CANCEL_SEARCH    = "cancelSearchExecution";

    private final String       name;

    private final String       query;

    private final boolean      search;

    private final int          intParamCount;

    /**
     * @param name the name of the command
     * @param query the query of the command: with a parameter for the search id for a search, with %NAME% for the
     *            named parameters of a template
     * @param search whether the command is a search
     * @param intParamCount the number of its int parameters, 0 for a command of named parameters
     */
    public SpecialSqlCommandFactory( String name, String query, boolean search, int intParamCount )
    {
        this.name = name;
        this.query = query;
        this.search = search;
        this.intParamCount = intParamCount;
    }

    /**
     * Registers the commands on a server under their names.
     *
     * @param server the server
     */
    public static void register( JJServer server )
    {
        server.addCommand( META_TREE_SEARCH, new SpecialSqlCommandFactory( META_TREE_SEARCH, META_TREE_SEARCH, true, 0 ) );
        server.addCommand( TICKET_SEARCH, new SpecialSqlCommandFactory( TICKET_SEARCH, "SELECT tblAuftraege.AufID, tblBuendel.Status, tblAuftraege.DerBetreff, "
            + "tblAuftraege.UsrID as UserID FROM tblBuendel, tblSearchresult, tblAuftraege WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = "
            + "tblSearchresult.BunID AND tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0 ORDER BY tblAuftraege.AufID", true, 0 ) );
        server.addCommand( USER_LIST, new SpecialSqlCommandFactory( USER_LIST, "SELECT UsrID, Nachname, Vorname FROM tblUser WHERE geloescht = 0 AND (%WHERE%) ORDER BY UsrID", false, 0 ) );
        server.addCommand( USER_FILTER, new SpecialSqlCommandFactory( USER_FILTER, null, false, 1 ) );
        server.addCommand( SET_STATUS, new SpecialSqlCommandFactory( SET_STATUS, "UPDATE tblBuendel SET Status = ? WHERE BunID = ?", false, 6 ) );
        server.addCommand( CANCEL_SEARCH, new SpecialSqlCommandFactory( CANCEL_SEARCH, null, false, 1 ) );
    }

    @Override
    public JavaCommand prepareCommand( Connection con ) throws SQLException
    {
        return new SpecialSqlCommand( con, name, query, search, intParamCount );
    }

    @Override
    public JavaCommand prepareCommand( Connection con, int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return new SpecialSqlCommand( con, name, query, resultSetType, resultSetConcurrency, search, intParamCount, false );
    }
}
