/*
 * Keeps ITIL type records from table "tblItil" in one shared instance and customizes how their
 * restrictedTo field moves between the database and the value object. The field is stored as UTF-8
 * JSON bytes mapping a principal type to a set of GUIDs. A NULL or empty column reads back as a
 * map that grants only the all-users group. isUsableByCurrentUser then checks the current user
 * against the stored groups and users, and the privileged account is always let through.
 */
package com.inet.helpdesk.core.ticketmanager.fields.itil;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ItilManager extends GenericFieldsManager<ItilVO> {

    private static ItilManager manager = new ItilManager();


    private ItilManager() {
        super( ItilVO.class, "tblItil" );
    }

    /**
     * Return singleton instance
     * @return ITIL manager
     */
    public static ItilManager getInstance() {
        return manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon( int id, int size ) {
        ItilVO itil = get( id );
        if( itil == null ) {
            return null;
        }
        return resolveImageURL( itil.getImageName(), size );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateModelValueFromResultSet( ItilVO vo, ResultSet rs, int i, Field field )
            throws IllegalAccessException, SQLException {
        // The comparison ignores case because ItilVO declares the field as "RestrictedTo"; every
        // other field is left to the base mapping.
        if( !field.getName().equalsIgnoreCase( "restrictedTo" ) ) {
            super.updateModelValueFromResultSet( vo, rs, i, field );
            return;
        }
        // Default for a NULL or empty column: a single group entry holding the all-users group, so
        // the type is open to everyone.
        Map<Type, Set<GUID>> restrictedTo = new HashMap<>();
        restrictedTo.put( Type.group, new HashSet<GUID>(){
            {
                add( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ALLUSERS ).getID() );
            }
        } );
        // the restriction is stored as UTF-8 encoded JSON in a binary column
        try( InputStream is = rs.getBinaryStream( i ) ) {
            // Per JDBC, getBinaryStream returns null for SQL NULL, which keeps the default.
            if( is != null ) {
                String content = IOFunctions.readString( is, StandardCharsets.UTF_8 );
                if( !StringFunctions.isEmpty( content ) ) {
                    // The parameterized type describes HashMap<Type, HashSet<GUID>>, so keys
                    // become Type values and elements become GUIDs. The parsed map replaces the
                    // default entirely, so stored JSON with no group key grants no group access.
                    restrictedTo = new Json().fromJson( content,
                            new JsonParameterizedType( HashMap.class,
                                    new java.lang.reflect.Type[]{ Type.class,
                                            new JsonParameterizedType( HashSet.class,
                                                    new java.lang.reflect.Type[]{ GUID.class } ) } ) );
                }
            }
        } catch( IOException e ) {
            // Wrapped so the failure fits the method's declared SQLException.
            throw new SQLException( e );
        }
        vo.setRestrictedTo( restrictedTo );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateResultSetValueFromModelValue( ItilVO vo, Field field, ResultSet rs, int i)
            throws IllegalAccessException, SQLException {
        if( !field.getName().equalsIgnoreCase( "restrictedTo" ) ) {
            super.updateResultSetValueFromModelValue( vo, field, rs, i );
            return;
        }
        // Written back with the same UTF-8 encoding the read path decodes.
        Map<Type, Set<GUID>> restrictedTo = vo.getRestrictedTo();
        String json = new Json().toJson( restrictedTo );
        rs.updateObject( i, json.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Check if current user has access to given ITIL
     *
     * @param itilID ITIL to check
     * @return true if user is allowed
     */
    public boolean isUsableByCurrentUser( int itilID ) {

        ItilVO itil = get( itilID );
        if( itil == null ) {
            throw new IllegalArgumentException( "ITIL " + itilID + " null!!!" );
        }

        // getRestrictedTo never returns null; it fills in the all-users default itself.
        Map<Type, Set<GUID>> restrictedTo = itil.getRestrictedTo();
        // This can be null when the map has no group key; isUserInGroups then returns false.
        Set<GUID> allowedGroups = restrictedTo.get( Type.group );
        // A fresh set is used so that adding the privileged account does not change the map stored
        // in the VO.
        Set<GUID> allowedUser = new HashSet<>();
        if( restrictedTo.get( Type.user ) != null ) {
            allowedUser.addAll( restrictedTo.get( Type.user ) );
        }
        allowedUser.add( UserManager.PRIVILEGED_ACCOUNT_ID );

        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        // Example: with restriction {group:[G1]}, a member of G1 gets true, while a non-member
        // gets false unless it is the privileged account.
        return isUserInGroups( allowedGroups, currentUserAccountID ) || allowedUser.contains( currentUserAccountID );
    }

    /**
     * True when any ID in groupIDs is among the user's groups; a null argument or an empty
     * groupIDs gives false.
     */
    private boolean isUserInGroups( Set<GUID> groupIDs, GUID userID ) {
        if( groupIDs == null || userID == null ) {
            return false;
        }

        UserGroupManager ugm = UserGroupManager.getInstance();
        // The user's group IDs are collected into a set so each membership test is a hash lookup.
        Set<GUID> userGroups = ugm.getGroupsForUser( userID )
                .stream()
                .map( UserGroupInfo::getID )
                .collect( Collectors.toSet() );

        return groupIDs.stream().anyMatch( userGroups::contains );
    }
}
