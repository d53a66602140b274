/*
 * Mirrors the resource groups between the HelpDesk database and the inherited group manager.
 * connectionCreated reads every resource row and every membership row first, and only then hands
 * each resource to load. persist writes one resource: it inserts a bare row when the resource has
 * no numeric id yet, updates all of its columns, and replaces its member rows. unpersist deletes
 * the member rows and then the resource row. persist needs connectionCreated to have run first,
 * because both methods depend on the shared connectionFactory field that connectionCreated sets.
 */
package com.inet.helpdesk.usersandgroups.groups;

import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The user group manager of the HelpDesk. The resources (groups of the type
 * {@link HDUsersAndGroups#RESOURCE}) are kept in the HelpDesk database: a row of tblRessourcen each,
 * with the numeric resource id (ResID), the id of the group, its name, parent, the values of the
 * {@code RES_FIELD_*} fields, its allowed actions and its system permissions, and a row of
 * tblRessourcenUser for each member (by numeric user id). They are read when the connection to the
 * database is created. The groups of other types are kept in memory.
 */
public class HelpDeskUserGroupManager extends UserGroupManager implements IHelpDeskUserGroupManager, ConnectionCreationListener
{
    /**
     * Null until connectionCreated runs. While it is null, persist throws and unpersist does
     * nothing. It is volatile so that a value set on the thread that runs connectionCreated is
     * seen by threads that later call persist or unpersist.
     */
    private volatile ConnectionFactory connectionFactory;

    /**
     * Creates the manager; the resources are read when the connection is created.
     */
    HelpDeskUserGroupManager()
    {
        super();
    }

    @Override
    public void connectionCreated()
    {
        connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        // The rows are gathered in maps keyed by ResID before anything is loaded. A parent's GUID
        // can only be looked up once every row has been read, because a parent row may come after
        // its child.
        Map<Integer, GUID> groupIDs = new HashMap<>();
        Map<Integer, Integer> parents = new HashMap<>();
        Map<Integer, Object[]> rows = new HashMap<>();
        try( Connection con = connectionFactory.getConnection(); Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( "SELECT ResID, GroupGUID, ResBezeichnung, ParentID, Email, EscResID, Stundensatz, Msg, Rechte, "
                + "WorkingHours, AllowedActions, Permissions, geloescht FROM tblRessourcen" ) )
            {
                while( rs.next() )
                {
                    int resID = rs.getInt( "ResID" );
                    groupIDs.put( resID, new GUID( rs.getString( "GroupGUID" ) ) );
                    // JDBC getInt returns 0 for SQL NULL, so a NULL ParentID, EscResID, Msg or
                    // Rechte is read as 0, and a NULL Stundensatz as 0.0.
                    parents.put( resID, rs.getInt( "ParentID" ) );
                    Map<String, Object> values = new HashMap<>();
                    values.put( HDUsersAndGroups.RES_FIELD_ID.getKey(), resID );
                    values.put( HDUsersAndGroups.RES_FIELD_PARENT_ID.getKey(), rs.getInt( "ParentID" ) );
                    values.put( HDUsersAndGroups.RES_FIELD_EMAIL.getKey(), rs.getString( "Email" ) );
                    values.put( HDUsersAndGroups.RES_FIELD_ESC_RES_ID.getKey(), rs.getInt( "EscResID" ) );
                    values.put( HDUsersAndGroups.RES_FIELD_HOURLY_RATE.getKey(), rs.getDouble( "Stundensatz" ) );
                    values.put( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS.getKey(), rs.getInt( "Msg" ) );
                    values.put( HDUsersAndGroups.RES_FIELD_SETTINGS.getKey(), rs.getInt( "Rechte" ) );
                    String hours = rs.getString( "WorkingHours" );
                    // A NULL WorkingHours leaves the field out of the map rather than storing
                    // null.
                    if( hours != null )
                    {
                        values.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS.getKey(), new Json().fromJson( hours, ResourceFieldWorkingHours.WorkingHours.class ) );
                    }
                    String actions = rs.getString( "AllowedActions" );
                    if( actions != null )
                    {
                        // The JSON list becomes a set, so repeated actions collapse: "[3,5,3]"
                        // gives {3,5}.
                        values.put( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS.getKey(),
                                    new HashSet<Integer>( new Json().fromJson( actions, List.class, Integer.class ) ) );
                    }
                    // Slots of the array: 0 is the name, 1 the field values, 2 the permissions, 3
                    // the active flag. A geloescht of 0 means active; any other value, such as 1,
                    // means deactivated.
                    rows.put( resID, new Object[] { rs.getString( "ResBezeichnung" ), values, toPermissions( rs.getString( "Permissions" ) ),
                        Boolean.valueOf( rs.getInt( "geloescht" ) == 0 ) } );
                }
            }
            Map<Integer, Set<GUID>> members = new HashMap<>();
            // The join turns numeric user ids into user GUIDs. Member rows whose UsrID has no row
            // in tblUser are dropped. The LinkedHashSet keeps the order of the result and ignores
            // repeated pairs.
            try( ResultSet rs = st.executeQuery( "SELECT ru.ResID, u.UserGUID FROM tblRessourcenUser ru JOIN tblUser u ON u.UsrID = ru.UsrID" ) )
            {
                while( rs.next() )
                {
                    members.computeIfAbsent( rs.getInt( 1 ), k -> new LinkedHashSet<>() ).add( new GUID( rs.getString( 2 ) ) );
                }
            }
            for( Map.Entry<Integer, Object[]> row : rows.entrySet() )
            {
                Object[] data = row.getValue();
                @SuppressWarnings( "unchecked" )
                Map<String, Object> values = (Map<String, Object>)data[1];
                @SuppressWarnings( "unchecked" )
                Set<Permission> permissions = (Set<Permission>)data[2];
                // A ParentID of 0 looks up ResID 0, which gives a null parent unless some row has
                // ResID 0. getOrDefault gives a resource without members an empty set.
                load( groupIDs.get( row.getKey() ), HDUsersAndGroups.RESOURCE, (String)data[0], groupIDs.get( parents.get( row.getKey() ) ),
                      ( (Boolean)data[3] ).booleanValue(), members.getOrDefault( row.getKey(), new HashSet<>() ), values, permissions );
            }
        }
        catch( SQLException e )
        {
            // Both queries finish before the first load call, so a failure while reading loads no
            // resource at all.
            throw new IllegalStateException( "Could not read the resources", e );
        }
    }

    @Override
    @Nullable
    public UserGroupInfo getUserGroupInfoForResourceId( int resourceId )
    {
        // A linear scan over all resources, including deactivated ones. It returns null when no
        // resource carries the given id.
        for( UserGroupInfo group : getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) )
        {
            Integer id = group.getValue( HDUsersAndGroups.RES_FIELD_ID );
            if( id != null && id.intValue() == resourceId )
            {
                return group;
            }
        }
        return null;
    }

    /**
     * Writes a resource to tblRessourcen and its members to tblRessourcenUser; a new resource gets its
     * numeric id there. Its parent id follows the parent group.
     */
    @Override
    protected UserGroupInfo persist( UserGroupInfo group )
    {
        // Groups of other types are returned as the same instance, with no database access.
        if( group.getType() != HDUsersAndGroups.RESOURCE )
        {
            return group;
        }
        Map<String, Object> values = new HashMap<>();
        // Collects the values of the registered group fields. Allowed actions and the parent id
        // are added after this loop.
        for( com.inet.usersandgroups.api.UserGroupField<?> field : HDUsersAndGroups.getGroupFieldsForRegistration() )
        {
            values.put( field.getKey(), group.getValue( field ) );
        }
        values.put( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS.getKey(), group.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS ) );
        // The parent id is the parent group's RES_FIELD_ID. A parent with RES_FIELD_ID 7 gives
        // ParentID 7. A missing parent, or a parent without a resource id, gives 0, which
        // connectionCreated reads back as no parent.
        UserGroupInfo parent = getGroup( group.getParentID() );
        Integer parentID = parent == null ? null : parent.getValue( HDUsersAndGroups.RES_FIELD_ID );
        values.put( HDUsersAndGroups.RES_FIELD_PARENT_ID.getKey(), parentID == null ? Integer.valueOf( 0 ) : parentID );
        // The volatile field is read once, so the null check and the later use see the same
        // factory.
        ConnectionFactory factory = connectionFactory;
        if( factory == null )
        {
            throw new IllegalStateException( "Resources can not be stored before the connection to the database is created." );
        }
        try( Connection con = factory.getConnection() )
        {
            // A null resource id means the resource has never been stored. The INSERT creates a
            // row holding only the GUID to obtain the generated ResID, and the UPDATE below then
            // fills every column, so new and existing resources share one write path.
            Integer resID = (Integer)values.get( HDUsersAndGroups.RES_FIELD_ID.getKey() );
            if( resID == null )
            {
                try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblRessourcen (GroupGUID) VALUES (?)", Statement.RETURN_GENERATED_KEYS ) )
                {
                    st.setString( 1, group.getID().toString() );
                    st.executeUpdate();
                    try( ResultSet keys = st.getGeneratedKeys() )
                    {
                        keys.next();
                        resID = Integer.valueOf( keys.getInt( 1 ) );
                    }
                }
                values.put( HDUsersAndGroups.RES_FIELD_ID.getKey(), resID );
            }
            try( PreparedStatement st = con.prepareStatement( "UPDATE tblRessourcen SET GroupGUID = ?, ResBezeichnung = ?, ParentID = ?, Email = ?, EscResID = ?, "
                + "Stundensatz = ?, Msg = ?, Rechte = ?, WorkingHours = ?, AllowedActions = ?, Permissions = ?, geloescht = ? WHERE ResID = ?" ) )
            {
                st.setString( 1, group.getID().toString() );
                st.setString( 2, group.getName() );
                st.setObject( 3, values.get( HDUsersAndGroups.RES_FIELD_PARENT_ID.getKey() ) );
                st.setObject( 4, values.get( HDUsersAndGroups.RES_FIELD_EMAIL.getKey() ) );
                st.setObject( 5, values.get( HDUsersAndGroups.RES_FIELD_ESC_RES_ID.getKey() ) );
                st.setObject( 6, values.get( HDUsersAndGroups.RES_FIELD_HOURLY_RATE.getKey() ) );
                st.setObject( 7, values.get( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS.getKey() ) );
                st.setObject( 8, values.get( HDUsersAndGroups.RES_FIELD_SETTINGS.getKey() ) );
                // Working hours and allowed actions are written as JSON, the same form
                // connectionCreated parses back.
                st.setString( 9, new Json().toJson( values.get( HDUsersAndGroups.RES_FIELD_WORKING_HOURS.getKey() ) ) );
                st.setString( 10, new Json().toJson( values.get( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS.getKey() ) ) );
                List<String> permissions = new ArrayList<>();
                group.getPermissions().forEach( p -> permissions.add( p.getKey() ) );
                // Permission keys are joined with commas, which toPermissions splits again when
                // reading.
                st.setString( 11, String.join( ",", permissions ) );
                // The inverse of the read: an active group is stored as 0, a deactivated one as 1.
                st.setInt( 12, group.isActive() ? 0 : 1 );
                st.setInt( 13, resID.intValue() );
                st.executeUpdate();
            }
            // Members are replaced wholesale: every old row for the resource is deleted, then one
            // row is inserted per current member.
            try( PreparedStatement st = con.prepareStatement( "DELETE FROM tblRessourcenUser WHERE ResID = ?" ) )
            {
                st.setInt( 1, resID.intValue() );
                st.executeUpdate();
            }
            try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblRessourcenUser (ResID, UsrID) VALUES (?, ?)" ) )
            {
                for( GUID member : group.getMemberIDs() )
                {
                    // Members for which getUserID returns -1 get no row.
                    Integer userID = HDUsersAndGroups.getUserID( member );
                    if( userID != -1 )
                    {
                        st.setInt( 1, resID.intValue() );
                        st.setInt( 2, userID.intValue() );
                        st.executeUpdate();
                    }
                }
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( "Could not store the resource " + group.getName(), e );
        }
        // withValues receives the map that now also holds the resource id, including a newly
        // generated one, and the derived parent id.
        return withValues( group, values );
    }

    @Override
    protected void unpersist( UserGroupInfo group )
    {
        Integer resID = group.getValue( HDUsersAndGroups.RES_FIELD_ID );
        ConnectionFactory factory = connectionFactory;
        // Nothing is deleted for groups of other types, for resources never stored, or before the
        // connection exists.
        if( group.getType() != HDUsersAndGroups.RESOURCE || resID == null || factory == null )
        {
            return;
        }
        try( Connection con = factory.getConnection() )
        {
            // Member rows are deleted before the resource row itself.
            for( String table : new String[] { "tblRessourcenUser", "tblRessourcen" } )
            {
                try( PreparedStatement st = con.prepareStatement( "DELETE FROM " + table + " WHERE ResID = ?" ) )
                {
                    st.setInt( 1, resID.intValue() );
                    st.executeUpdate();
                }
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( "Could not delete the resource " + group.getName(), e );
        }
    }

    /**
     * Splits the comma-separated keys and checks each one against every Permission value. Keys
     * that match no permission are ignored, and null gives an empty set.
     */
    private static Set<Permission> toPermissions( String keys )
    {
        Set<Permission> permissions = new HashSet<>();
        if( keys != null )
        {
            for( String key : keys.split( "," ) )
            {
                for( Permission permission : Permission.values() )
                {
                    if( permission.getKey().equals( key ) )
                    {
                        permissions.add( permission );
                    }
                }
            }
        }
        return permissions;
    }
}
