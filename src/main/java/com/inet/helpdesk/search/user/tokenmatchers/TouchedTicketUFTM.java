/*
 * Turns a ticket id into the ids of the accounts linked to the ticket: its UsrID and the UserID of
 * each step in the ticket's bundle. The value is parsed first, and one UNION query then runs on a
 * connection from the registered ConnectionFactory. Each user id it returns is mapped to an
 * account, and rows with no user or no account are dropped.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The user search token "touchedticket": the users who touched the ticket with the given id, its
 * owner and the users who wrote its steps. A value that is no ticket id finds nobody.
 */
public class TouchedTicketUFTM extends UserConditionTokenMatcher
{
    /**
     * Both halves take the same ticket id, one for each placeholder. UNION drops duplicate ids, so
     * an owner who also wrote steps appears once. The steps are found through the ticket's bundle,
     * so the steps of every ticket in that bundle count.
     */
    private static final String SQL_USERS = "SELECT UsrID FROM tblAuftraege WHERE AufID = ? "
        + "UNION SELECT r.UserID FROM tblRealisierung r JOIN tblAuftraege a ON r.BunID = a.BunID WHERE a.AufID = ?";

    @Override
    public String getTag()
    {
        return "touchedticket";
    }

    @Override
    public String getDisplayName()
    {
        return "touchedticket";
    }

    @Override
    Set<GUID> getAccountIDs( @Nonnull String value )
    {
        Set<GUID> ids = new HashSet<>();
        int ticketID;
        try
        {
            // Surrounding blanks are allowed; a value that is not a number gives an empty set
            // instead of an error, so the search finds nobody.
            ticketID = Integer.parseInt( value.trim() );
        }
        catch( NumberFormatException e )
        {
            return ids;
        }
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        // The connection and the statement are closed on every path by the try-with-resources.
        try( Connection con = factory.getConnection(); PreparedStatement st = con.prepareStatement( SQL_USERS ) )
        {
            st.setInt( 1, ticketID );
            st.setInt( 2, ticketID );
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    // The null test comes first because getInt gives 0 for an SQL NULL, which
                    // would otherwise be looked up as user id 0.
                    UserAccount account = rs.getObject( 1 ) == null ? null : HDUsersAndGroups.getUserAccount( rs.getInt( 1 ) );
                    if( account != null )
                    {
                        ids.add( account.getID() );
                    }
                }
            }
        }
        catch( SQLException e )
        {
            // Database errors become an unchecked exception that names the ticket, since this
            // method declares no checked exceptions.
            throw new IllegalStateException( "Could not read the users of ticket " + ticketID, e );
        }
        return ids;
    }
}
