package com.inet.helpdesk.config;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This factory class is responsible for providing different lists of {@link LocalizedKey}s.
 */
public class LocalizedKeyListFactory {
    /**
     * Type segment of the resource icon path. For example, deleted resource 5 gets
     * "images/data/47123/5/deleted".
     */
    public static final int TYPE_DELETABLE_RESOURCE = 47123;

    /**
     * This method calls {@link #getResources(boolean)} with <code>true</code>.
     */
    public static List<LocalizedKey> getResources() {
        return getResources( true );
    }

    /**
     * Gets a list of {@link LocalizedKey}s that represent resources. The field <code>key</code>
     * contains the id of the resource, and the field <code>displayName</code> contains the full pathname of the
     * resource.
     * 
     * @param includeDeleted <code>true</code> if the list shall contain resources that have been marked for deletion,
     *            else <code>false</code>.
     */
    public static List<LocalizedKey> getResources( boolean includeDeleted ) {

        Set<UserGroupInfo> resources =
                includeDeleted ? UserGroupManager.getInstance().getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE )
                        : UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE );
        // Lookup table for the parent walk below. It always holds the deactivated groups too, so
        // a deactivated parent of a listed resource is found as well.
        Map<GUID, UserGroupInfo> idToResource = new HashMap<>();
        ( includeDeleted ? resources : UserGroupManager.getInstance().getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) ).forEach( ugi -> idToResource.put( ugi.getID(), ugi ) );

        return resources.stream().map( ugi -> {
            String displayName = ugi.getDisplayName();
            boolean isDeleted = !ugi.isActive();
            GUID parent = ugi.getParentID();
            // Prepends each ancestor until a root with no parent is reached. For example,
            // "Printer" under "Hardware" under "IT" becomes "IT/Hardware/Printer".
            while( parent != null ) {
                UserGroupInfo parentRes = idToResource.get( parent );
                displayName = parentRes.getDisplayName() + '/' + displayName;
                parent = parentRes.getParentID();
            }
            // The key is the numeric resource id, not the GUID. The entries are then sorted
            // case-insensitively by full path.
            int resourceId = HDUsersAndGroups.getResourceId( ugi.getID() );
            String iconPath = "images/data/" + TYPE_DELETABLE_RESOURCE + "/" + resourceId;
            if( isDeleted ) {
                iconPath += "/deleted";
            }
            return new LocalizedKeyWithIcon( resourceId + "", displayName, iconPath );
        } ).sorted( ( o1, o2 ) -> o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() ) )
                                  .collect( Collectors.toList() );
    }

    /**
     * Returns the list of resource names as {@link LocalizedKey}s
     * 
     * @param connectionFactory the connection factory
     * @return the resource list
     */
    public static List<LocalizedKey> getResourceNames( ConnectionFactory connectionFactory ) {
        List<LocalizedKey> resources = new ArrayList<LocalizedKey>();

        // The resources are closed in all cases. On an SQLException the error is logged and the
        // rows read so far are returned, which may be an empty list.
        try( Connection con = connectionFactory.getConnection();
                PreparedStatement st = con.prepareStatement(
                                                             "select ResBezeichnung from tblRessourcen WHERE geloescht = 0 ORDER BY ResBezeichnung ASC" );
                ResultSet rs = st.executeQuery() ) {
            while( rs.next() ) {
                String bez = rs.getString( 1 );
                // The name serves as both key and display name, so duplicate names give duplicate
                // keys.
                resources.add( new LocalizedKey( bez, bez ) );
            }
        } catch( SQLException e ) {
            HDLogger.error( e );
        }

        return resources;
    }

    /**
     * Returns a list of priorities as {@link LocalizedKey}s
     * 
     * @param connectionFactory the connection factory
     * @return the priority list
     */
    public static List<LocalizedKey> getPriorities( ConnectionFactory connectionFactory ) {
        List<LocalizedKey> priorities = new ArrayList<LocalizedKey>();

        try( Connection con = connectionFactory.getConnection();
                PreparedStatement st = con.prepareStatement(
                                                             "select PriID, PriBezeichnung from tblPrioritaeten WHERE geloescht = 0 ORDER BY PriID DESC" );
                ResultSet rs = st.executeQuery() ) {
            // Highest priority id comes first. The key is the id as a string.
            while( rs.next() ) {
                int priID = rs.getInt( 1 );
                String bez = rs.getString( 2 );
                priorities.add( new LocalizedKey( priID + "", bez ) );
            }
        } catch( SQLException e ) {
            HDLogger.error( e );
        }
        return priorities;
    }

    /**
     * Returns a list of categories as {@link LocalizedKey}s
     * 
     * @param svc ValueConnector
     * 
     * @return the category list
     */
    public static List<LocalizedKey> getCategories( ServerValuesConnector svc ) {

        List<LocalizedKey> result = new ArrayList<>();
        // Without a current user, the method returns an empty list and never calls the connector.
        if( UserManager.getRecoveryEnabledInstance().getCurrentUserAccount() == null ) {
            return result;
        }

        try {
            List<Entry> categories = svc.getData( ContextType.supporter, 4, false );
            // A failed fetch is logged and yields an empty list.
            addEntriesTo( result, categories, "" );
        } catch( ServerDataException e ) {
            HDLogger.error( e );
        }
        return result;
    }

    /**
     * Flattens the tree depth-first, with each parent ahead of its children. Child names are
     * prefixed with the parent path and a backslash, e.g. "Hardware\Printer".
     */
    static void addEntriesTo( List<LocalizedKey> result, List<Entry> entries, String prefix ) {
        for( Entry e : entries ) {
            String displayName = prefix + e.getDisplayName();
            result.add( new LocalizedKey( displayName, displayName ) );
            addEntriesTo( result, e.getChildren(), displayName + "\\" );
        }
    }

    /**
     * Returns a list of details fields and details attributes names which are visible by the enduser
     *
     * @return the details fields and details attributes names list
     */
    public static List<LocalizedKey> getTicketFieldAndAttributeNamesForEnduser() {
        List<LocalizedKey> result = new ArrayList<>();

        List<TicketFieldDefinition> dynamicFields = DynamicExtensionManager.getInstance().get(
                                                                                               TicketFieldDefinition.class );
        for( TicketFieldDefinition att : dynamicFields ) {
            // Only fields grouped as TICKET with DEFAULT enduser visibility are listed.
            if( att.getGrouping().equals( TicketFieldDefinition.FIELD_GROUPING.TICKET )
                && ( att.getEnduserVisibility() == TicketFieldDefinition.ENDUSER_VISIBILITY.DEFAULT ) ) {
                result.add( new LocalizedKey( att.getKey(), att.getDisplayName() ) );
            }
        }
        // Resort by display name
        Collections.sort( result, new Comparator<LocalizedKey>()
        {

            @Override
            public int compare( LocalizedKey o1, LocalizedKey o2 ) {
                return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
            }
        } );

        return result;
    }

}
