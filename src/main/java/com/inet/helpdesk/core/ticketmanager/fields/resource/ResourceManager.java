package com.inet.helpdesk.core.ticketmanager.fields.resource;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * @deprecated Use the UserAndGroupsManager to get the needed data.
 */
@Deprecated
public class ResourceManager extends GenericFieldsManager<ResourceVO> {

    /**
     * Deprecated facade: resources are user groups of type RESOURCE, read and written through
     * UserGroupManager instead of the table given to the super constructor.
     */
    private static ResourceManager manager = new ResourceManager();


    /**
     * Keeps the wrapper created for each listener so the same wrapper can be unregistered later.
     */
    private Map<DataChangeListener, EventProxy> listeners = new HashMap<>();

    private ResourceManager() {
        super( ResourceVO.class, "tblRessourcen" );
    }

    /**
     * Return singleton instance
     * @return resource manager
     */
    public static ResourceManager getInstance() {
        return manager;
    }

    /**
     * Not supported, resources are created with the UserAndGroupsManager-API.
     *
     * @param newEntry VO with the new data
     * @return never returns
     * @throws IllegalStateException always
     */
    @Override
    public int add( ResourceVO newEntry ) throws SQLException {
        // Resources can only be created through the user and group API. This manager only reads,
        // updates and removes them.
        throw new IllegalStateException(
                "ResourceManager.add() is not supported. Use the UserAndGroupsManager-API to create resources." );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDataChangeListener( DataChangeListener pl ) {
        // Group events are filtered to resource groups by the proxy before reaching the listener.
        EventProxy wrapper = new EventProxy( pl );
        UserGroupManager.getInstance().registerListener( wrapper );
        listeners.put( pl, wrapper );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDataChangeListener( DataChangeListener pl ) {
        EventProxy wrapper = listeners.remove( pl );
        if( wrapper == null ) {
            return;
        }
        // Only a listener registered earlier has a wrapper. Unknown listeners are ignored.
        UserGroupManager.getInstance().unregisterListener( wrapper );
    }

    /**
     * Load resource
     *
     * @param resourceId the id of the resource
     * @return the resource or null if not exists
     */
    @Override
    public ResourceVO get( int resourceId ) {
        return groupToVO( HDUsersAndGroups.getResource( resourceId ) );
    }

    /**
     * Returns null for a missing group. The resource ID is unboxed directly and must be present on
     * every resource group.
     */
    private static ResourceVO groupToVO( UserGroupInfo ri ) {
        if( ri == null ) {
            return null;
        }

        int id = ri.getValue( HDUsersAndGroups.RES_FIELD_ID );
        String name = ri.getName();
        GUID parentGUID = ri.getParentID();
        // Stays 0 when the group has no parent or the parent group no longer exists.
        int parentResourceID = 0;
        if( parentGUID != null ) {
            UserGroupInfo parentResource = UserGroupManager.getInstance().getGroup( parentGUID );
            if( parentResource != null ) {
                parentResourceID = getInt( parentResource.getValue( HDUsersAndGroups.RES_FIELD_ID ) );
            }
        }

        String email = ri.getValue( HDUsersAndGroups.RES_FIELD_EMAIL );
        int escalationResourceID = getInt( ri.getValue( HDUsersAndGroups.RES_FIELD_ESC_RES_ID ) );
        double hourlyRate = getDouble( ri.getValue( HDUsersAndGroups.RES_FIELD_HOURLY_RATE ) );
        int message = getInt( ri.getValue( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS ) );
        long permissions = getLong( ri.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS ) );
        // Deactivated groups are reported as deleted resources.
        boolean deleted = !ri.isActive();

        return new ResourceVO( id, name, parentResourceID, email, escalationResourceID, hourlyRate, message,
                permissions, deleted );
    }

    /**
     * Missing numeric group values read as 0, so callers never see null here.
     */
    private static int getInt( Number resField ) {
        return resField != null ? resField.intValue() : 0;
    }

    private static long getLong( Number resField ) {
        return resField != null ? resField.longValue() : 0L;
    }

    private static double getDouble( Number resField ) {
        return resField != null ? resField.doubleValue() : 0D;
    }

    private MutableUserGroupData voToGroupData( ResourceVO vo ) {
        MutableUserGroupData data = new MutableUserGroupData();

        data.put( HDUsersAndGroups.RES_FIELD_EMAIL, vo.getEmail() );
        data.put( HDUsersAndGroups.RES_FIELD_ESC_RES_ID, vo.getEscalationID() );
        data.put( HDUsersAndGroups.RES_FIELD_HOURLY_RATE, vo.getHourlyRate() );
        data.put( HDUsersAndGroups.RES_FIELD_ID, vo.getId() );
        data.put( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, vo.getMsg() );
        data.put( HDUsersAndGroups.RES_FIELD_PARENT_ID, vo.getParentID() );
        // The flags are stored as an int, so only the low 32 bits of the long value are written.
        data.put( HDUsersAndGroups.RES_FIELD_SETTINGS, ( int )vo.getPermissionFlags() );

        return data;
    }

    /**
     * Load all resources
     *
     * @param onlyActiveEntries true if only active resources should be included
     * @return the list of resources
     */
    @Override
    public List<ResourceVO> getAll( boolean onlyActiveEntries ) {
        UserGroupManager um = UserGroupManager.getInstance();

        Set<UserGroupInfo> resources;
        // Deactivated groups appear only when inactive entries are requested.
        if( onlyActiveEntries ) {
            resources = um.getGroups( HDUsersAndGroups.RESOURCE );
        } else {
            resources = um.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE );
        }

        return resources.stream().map( ResourceManager::groupToVO ).collect( Collectors.toList() );
    }

    /**
     * Loads a map with ID&rarr;displayName for all resources. Similar to {@link #getAll(boolean)} with less
     * overhead.
     *
     * @param onlyActiveEntries true if only active resources should be included
     */
    @Override
    public Map<Integer, String> getAllAttributeDisplayNames( boolean onlyActiveEntries ) {
        UserGroupManager um = UserGroupManager.getInstance();

        Set<UserGroupInfo> resources;
        if( onlyActiveEntries ) {
            resources = um.getGroups( HDUsersAndGroups.RESOURCE );
        } else {
            resources = um.getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE );
        }

        // Names are mapped null to "" because Collectors.toMap rejects null values. Two groups
        // with the same resource ID would make toMap throw IllegalStateException.
        return resources.stream().collect( Collectors.toMap( r -> {
                    return r.getValue( HDUsersAndGroups.RES_FIELD_ID );
                }, r -> {
                    return r.getName() == null ? "" : r.getName();
                }
        ) );
    }

    /**
     * Remove the resource with the assigned ID.
     *
     * @param id the id of the resource
     * @return the removed resource
     */
    @Override
    public ResourceVO remove( int id ) throws SQLException {
        // Removing an unknown ID does nothing and returns null.
        UserGroupInfo ri = HDUsersAndGroups.getResource( id );
        if( ri != null ) {
            UserGroupManager.getInstance().deleteGroup( ri.getID() );
        }
        return groupToVO( ri );
    }

    /**
     * Update an existing resource with the id assigned in the ResourceVO object
     *
     * @param entryData VO with the new data
     */
    @Override
    public void update( ResourceVO entryData ) throws SQLException {
        UserGroupInfo oldData = HDUsersAndGroups.getResource( entryData.getId() );
        if( oldData == null ) {
            throw new IllegalArgumentException(
                    "Cannot update entry ID " + entryData.getId() + " since there is no such entry in the database" );
        }

        MutableUserGroupData data = voToGroupData( entryData );
        // ID and parent ID are not updated as group data
        data.remove( HDUsersAndGroups.RES_FIELD_ID );
        data.remove( HDUsersAndGroups.RES_FIELD_PARENT_ID );
        UserGroupManager ugm = UserGroupManager.getInstance();
        ugm.updateGroupData( oldData.getID(), data );

        // Rename only when the display name actually changed, so no rename event fires for
        // unchanged names.
        if( !entryData.getDisplayValue().equals( oldData.getDisplayName() ) ) {
            ugm.renameGroup( oldData.getID(), entryData.getDisplayValue() );
        }

        GUID op = oldData.getParentID();
        GUID np = null;
        // A parent ID of 0 or less, or one that no longer resolves, means "no parent". It detaches
        // the group from its current parent.
        if( entryData.getParentID() > 0 ) {
            UserGroupInfo parentResource = HDUsersAndGroups.getResource( entryData.getParentID() );
            if( parentResource != null ) {
                np = parentResource.getID();
            }
        }
        // Null-safe comparison, so the parent is set only when it differs. Null to null counts as
        // unchanged.
        if( op != null ? !op.equals( np ) : np != null ) {
            ugm.setParentGroup( oldData.getID(), np );
        }

        // Only the active-to-deleted transition is applied. Clearing the deleted flag does not
        // reactivate a group.
        if( oldData.isActive() && entryData.isDeleted() ) {
            ugm.deactivateGroup( oldData.getID(), false );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon( int id, int size ) {
        IHelpDeskUserGroupManager groupManager =
                (IHelpDeskUserGroupManager)UserGroupManager.getInstance();

        UserGroupInfo ressourceGroup = groupManager.getUserGroupInfoForResourceId( id );

        // Checks run from broadest to narrowest, so the admin permission wins before per-resource
        // write, then read, access.
        String iconName;
        if( ressourceGroup == null ) {
            iconName = "delete_16.gif";
        } else if( SystemPermissionChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ_WRITE ) ) {
            // user has all permissions as admin
            iconName = "resources_16.gif";
        } else if( HDUsersAndGroups.hasWritePermissionInResource( UserManager.getInstance().getCurrentUserAccountID(),
                ressourceGroup ) ) {
            iconName = "resources_16.gif";
        } else if( HDUsersAndGroups.hasReadPermissionInResource( UserManager.getInstance().getCurrentUserAccountID(),
                ressourceGroup ) ) {
            iconName = "resources_read_16.gif";
        } else {
            iconName = "resource_forign_16.gif";
        }

        return resolveImageURL( iconName, size );
    }

    /**
     * Method to get all resources, which the user has access to.
     *
     * @param checkReadWriteAllPermissions true, if this check for the permissions {@link HdPermissions#TICKET_RESOURCES_READ} or
     *            {@link HdPermissions#TICKET_RESOURCES_READ_WRITE} should be checked.
     *            There is no need if it is already checked.
     * @param userAccount the user to check the access for.
     * @return all allowed resources. Or null, if the user has access to all resources.
     */
    public int[] getResources( UserAccount userAccount, boolean checkReadWriteAllPermissions ) {
        // No user means no resources: an empty array, which differs from null.
        if( userAccount == null ) {
            return new int[0];
        }

        if( checkReadWriteAllPermissions && SystemPermissionChecker.hasAnyPermission( userAccount,
                new Permission[]{ HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE } ) ) {
            // Null means access to all resources. Callers must tell it apart from an empty array.
            return null;
        }
        // Deactivated resources are included so access to them is still reported.
        Set<UserGroupInfo> allRessourceGroups =
                UserGroupManager.getInstance().getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE );

        // Same filter as getResourceUUIDs but yields the numeric resource IDs.
        return allRessourceGroups.stream().
                filter( r -> { return HDUsersAndGroups.hasAccessInResource( userAccount.getID(), r ); } ).
                mapToInt( r -> { return r.getValue( HDUsersAndGroups.RES_FIELD_ID ); } ).
                toArray();
    }

    /**
     * Method to get all resource uuids, which the user has access to.
     *
     * @param checkReadWriteAllPermissions if this check for the permissions {@link HdPermissions#TICKET_RESOURCES_READ} or
     *            {@link HdPermissions#TICKET_RESOURCES_READ_WRITE} should be checked.
     *            There is no need if it is already checked.
     * @param userAccount Provide the user account you want to check.
     * @return all allowed ressources. Or null, if the user has access to all Resources.
     */
    public GUID[] getResourceUUIDs( UserAccount userAccount, boolean checkReadWriteAllPermissions ) {
        if( userAccount == null ) {
            return new GUID[0];
        }
        if( checkReadWriteAllPermissions && SystemPermissionChecker.hasAnyPermission( userAccount,
                new Permission[]{ HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE } ) ) {
            return null;
        }
        Set<UserGroupInfo> allRessourceGroups =
                UserGroupManager.getInstance().getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE );

        return allRessourceGroups.stream().
                filter( r -> { return HDUsersAndGroups.hasAccessInResource( userAccount.getID(), r ); } ).
                map( UserGroupInfo::getID ).
                toArray( GUID[]::new );
    }

    /**
     * Adapts user group events to a DataChangeListener and forwards only events for resource
     * groups.
     */
    private static class EventProxy implements UserGroupEventListener {

        private DataChangeListener forwardTo;

        /**
         * @param forwardTo the listener to notify on resource changes
         */
        public EventProxy( DataChangeListener forwardTo ) {
            super();
            this.forwardTo = forwardTo;
        }

        private void checkNotification(UserGroupInfo groupInfo) {
            // Every resource event, of any kind, maps to a single cacheUpdated() call.
            if (groupInfo.getType() == HDUsersAndGroups.RESOURCE) {
                forwardTo.cacheUpdated();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void groupCreated(UserGroupInfo groupInfo) {
            checkNotification(groupInfo);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void groupRenamed(String previousGroupName, UserGroupInfo groupInfo) {
            checkNotification(groupInfo);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void groupParentChanged(UserGroupInfo groupInfo) {
            checkNotification(groupInfo);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void groupDataUpdated(UserGroupInfo groupInfo) {
            checkNotification(groupInfo);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void groupMembersUpdated(UserGroupInfo groupInfo) {
            checkNotification(groupInfo);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void groupDeleted(UserGroupInfo groupInfo) {
            checkNotification(groupInfo);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void groupDeactivated(UserGroupInfo groupInfo) {
            checkNotification(groupInfo);
        }
    }

}
