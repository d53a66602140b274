package com.inet.helpdesk.core.ticketmanager.fields.usergroup;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The groups of users, stored in tblBenutzerGruppe.
 */
public class UserGroupVOManager extends GenericFieldsManager<UserGroupVO>
{
    private static final UserGroupVOManager MANAGER = new UserGroupVOManager();

    private UserGroupVOManager()
    {
        super( UserGroupVO.class, "tblBenutzerGruppe" );
    }

    /**
     * @return the instance
     */
    public static UserGroupVOManager getInstance()
    {
        return MANAGER;
    }

    /**
     * Groups of users have no icons.
     */
    @Override
    public URL getIcon( int id, int size )
    {
        return null;
    }

    /**
     * A user who supervises a group of users, stored in tblBenutzerGruppeSupervisor.
     */
    public static class SupervisorMemberShip
    {
        private final int    userID;

        private final int    groupID;

        private final String source;

        /**
         * @param userID the user id of the supervisor
         * @param groupID the id of the supervised group
         * @param source the name of the import that manages the membership, null or empty if none
         */
        public SupervisorMemberShip( int userID, int groupID, String source )
        {
            this.userID = userID;
            this.groupID = groupID;
            this.source = source;
        }

        /**
         * @return the user id of the supervisor
         */
        public int getUserID()
        {
            return userID;
        }

        /**
         * @return the id of the supervised group
         */
        public int getGroupID()
        {
            return groupID;
        }

        /**
         * @return the name of the import that manages the membership, null or empty if none
         */
        public String getSource()
        {
            return source;
        }
    }

    /**
     * @return all supervisor memberships
     */
    public List<SupervisorMemberShip> getAllSupervisorMemberShips()
    {
        List<SupervisorMemberShip> memberShips = new ArrayList<>();
        try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
                        Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( "SELECT UsrID, BgrID, Source FROM tblBenutzerGruppeSupervisor" ) )
        {
            while( rs.next() )
            {
                memberShips.add( new SupervisorMemberShip( rs.getInt( 1 ), rs.getInt( 2 ), rs.getString( 3 ) ) );
            }
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
        return memberShips;
    }

    /**
     * Makes a user the supervisor of a group, or changes the import that manages the membership.
     *
     * @param userID the user id of the supervisor
     * @param groupID the id of the group
     * @param source the name of the import that manages the membership, null or empty if none
     * @throws IllegalStateException if it can not be stored
     */
    public void addOrUpdateSupervisorMemberShip( int userID, int groupID, String source )
    {
        try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
                        PreparedStatement update = con.prepareStatement( "UPDATE tblBenutzerGruppeSupervisor SET Source=? WHERE UsrID=? AND BgrID=?" ) )
        {
            update.setString( 1, source );
            update.setInt( 2, userID );
            update.setInt( 3, groupID );
            if( update.executeUpdate() == 0 )
            {
                try( PreparedStatement insert = con.prepareStatement( "INSERT INTO tblBenutzerGruppeSupervisor (UsrID, BgrID, Source) VALUES (?,?,?)" ) )
                {
                    insert.setInt( 1, userID );
                    insert.setInt( 2, groupID );
                    insert.setString( 3, source );
                    insert.executeUpdate();
                }
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @param accountID the account of a user, may be null
     * @return the groups, not deleted, that the user supervises
     */
    public List<UserGroupVO> getGroupsWhereUserIsSupervisor( GUID accountID )
    {
        Integer userID = HDUsersAndGroups.getUserID( accountID );
        List<UserGroupVO> groups = new ArrayList<>();
        if( userID == -1 )
        {
            return groups;
        }
        for( SupervisorMemberShip memberShip : getAllSupervisorMemberShips() )
        {
            UserGroupVO group = memberShip.getUserID() == userID.intValue() ? get( memberShip.getGroupID() ) : null;
            if( group != null && !group.isDeleted() )
            {
                groups.add( group );
            }
        }
        return groups;
    }

    /**
     * Ends the supervision of a group by a user.
     *
     * @param userID the user id of the supervisor
     * @param groupID the id of the group
     * @throws IllegalStateException if it can not be removed
     */
    public void removeSupervisorMemberShip( int userID, int groupID )
    {
        try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
                        PreparedStatement delete = con.prepareStatement( "DELETE FROM tblBenutzerGruppeSupervisor WHERE UsrID=? AND BgrID=?" ) )
        {
            delete.setInt( 1, userID );
            delete.setInt( 2, groupID );
            delete.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
