/*
 * Describes the signed-in user: the map from UserResponseCreator, extended with a supporter flag
 * and the ascending ids of the resources linked to the user in tblRessourcenUser. The user's
 * HelpDesk id links the account to that table. Database failures are wrapped in IOException.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.shared.communication.CurrentUser;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Answers the desktop client's calls of {@link CurrentUser}; the resources of the user are read from tblRessourcenUser.
 */
public class CurrentUserHandler extends SignedInPacketHandler implements CurrentUser
{
    private final ConnectionFactory   connectionFactory;

    /**
     * One creator serves every call of this handler.
     */
    private final UserResponseCreator builder = new UserResponseCreator();

    /**
     * @param connectionFactory gives the connections to the database
     */
    public CurrentUserHandler( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return CurrentUser.class;
    }

    @Override
    public Map<String, Object> getCurrentUser() throws IOException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            // Checked here because every later step needs the account.
            throw new IOException( "No user is signed in" );
        }
        // createResponse must return a modifiable map, since two entries are added to it below.
        Map<String, Object> response = builder.createResponse( account );
        response.put( "supporter", Boolean.valueOf( HDUsersAndGroups.isSupporter( account ) ) );
        List<Integer> resources = new ArrayList<>();
        Integer userID = HDUsersAndGroups.getUserID( account );
        try( Connection con = connectionFactory.getConnection(); PreparedStatement st = con.prepareStatement( "SELECT ResID FROM tblRessourcenUser WHERE UsrID = ? ORDER BY ResID" ) )
        {
            // An account without a HelpDesk id is queried with -1 instead of a NULL parameter.
            st.setInt( 1, userID == null ? -1 : userID.intValue() );
            try( ResultSet rs = st.executeQuery() )
            {
                while( rs.next() )
                {
                    // Each row adds one id; ORDER BY keeps the list ascending, for example 2, 5,
                    // 9.
                    resources.add( Integer.valueOf( rs.getInt( 1 ) ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new IOException( e );
        }
        // With no rows the client gets an empty list, never null.
        response.put( "resources", resources );
        return response;
    }
}
