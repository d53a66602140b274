package com.inet.helpdesk.core.permissions;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * All permissions for the helpdesk.
 */
@InternalApi
public class HdPermissions
{
    private static final String CATEGORY_TICKET = "ticket";

    private static final String CATEGORY_ITIL = "itil";

    /**
     * Static initializers run in textual order, so the categories exist before the permission
     * constants below are registered under them.
     */
    static
    {
        Permission.createCategory( CATEGORY_TICKET, 1000, HdPermissions.class );
        Permission.createCategory( CATEGORY_ITIL, 3000, HdPermissions.class );
    }

    private static final Object namedUserPermissionsMonitor = new Object();

    /**
     * Comparator to sort permissions by their translated names.
     */
    public static final Comparator<Permission> PERMISSION_COMPARATOR = new Comparator<Permission>()
    {
        @Override
        public int compare( Permission o1, Permission o2 )
        {
            // Sorts by category display name first, then by permission display name, both ignoring
            // case.
            int val = o1.getCategoryDisplayName().compareToIgnoreCase( o2.getCategoryDisplayName() );
            if( val != 0 )
            {
                return val;
            }
            return o1.getDisplayName().compareToIgnoreCase( o2.getDisplayName() );
        }
    };

    /**
     * Declared above the permission constants on purpose: add() with free set to true writes here
     * during class initialization, and a field declared later would still be null at that point.
     * The same holds for the monitor above.
     */
    private static ArrayList<Permission> freePermissions = new ArrayList<>();

    /**
     * Access to options
     */
    public static final Permission OPTIONS = add( "options", 6100, "administration", false );

    /**
     * Access to ITIL definition and CMDB
     */
    public static final Permission ITIL_DEFINITION = add( "itilDefinition", 3200, CATEGORY_ITIL, false );

    /**
     * Access to ticket template definition
     */
    public static final Permission TEMPLATE_DEFINITION = add( "templateDefinition", 6300, "administration", false );

    /**
     * Access to reports
     */
    public static final Permission REPORTS = add( "reports", 5100, "reports", false );

    /**
     * Access to the dispatcher
     */
    public static final Permission DISPATCHER = add( "dispatcher", 1100, CATEGORY_TICKET, false );

    /**
     * Read Access to resource folders for ticket
     */
    public static final Permission TICKET_RESOURCES_READ = add( "ticketResourcesRead", 1200, CATEGORY_TICKET, false );

    /**
     * Read and write Access to resource folders for ticket
     */
    public static final Permission TICKET_RESOURCES_READ_WRITE = add( "ticketResourcesReadWrite", 1250, CATEGORY_TICKET,
                                                                      TICKET_RESOURCES_READ.getKey(), false );

    private static Permission add( String key, int sortId, String subCategory, boolean free )
    {
        return add( key, sortId, subCategory, null, free );
    }

    private static Permission add( String key, int sortId, String subCategory, String parentKey, boolean free )
    {
        Permission perm = SystemPermissionManager.add( key, subCategory, parentKey, sortId, false,
                                                      HdPermissions.class );
        // free permissions do not require a named user license
        if( free )
        {
            addFreePermission( perm );
        }
        return perm;
    }

    /**
     * Marks a permission as free permission. This means that every user can use this permission even if he has no named
     * user license.
     * 
     * @param permission the permission to grant
     */
    public static void addFreePermission( Permission permission )
    {
        freePermissions.add( permission );
        synchronized( namedUserPermissionsMonitor )
        {
            // An empty array marks the cache as stale, so the next getNamedUserLicensePermissions
            // call recomputes it.
            namedUserPermissions = new Permission[0];
        }
    }

    /**
     * @return a {@link List} with the {@link Permission} instances of all free permissions.
     */
    public static List<Permission> getFreePermissions()
    {
        // Returns the live list, so free permissions added later show up in it.
        return freePermissions;
    }

    private static Permission[] namedUserPermissions = new Permission[0];

    /**
     * @return a array with all {@link Permission} instances that require a named user license.
     */
    public static Permission[] getNamedUserLicensePermissions()
    {
        // Empty means not computed yet; if no permission needs a license, the result is empty and
        // is recomputed on every call.
        if( namedUserPermissions.length > 0 )
        {
            return namedUserPermissions;
        }

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and removeAll
        // would throw once an element has to be removed.
        List<Permission> licensePermissions = new ArrayList<>( Arrays.asList( Permission.values() ) );
        List<Permission> freePermissions = getFreePermissions();
        licensePermissions.removeAll( freePermissions );

        namedUserPermissions = licensePermissions.toArray( new Permission[licensePermissions.size()] );

        return namedUserPermissions;
    }

    /**
     * Returning the permissions in display order.
     * 
     * @return the permissions sorted by display name
     */
    public static Permission[] getSortedPermissions()
    {
        Permission[] permissions = Permission.values();
        Arrays.sort( permissions, HdPermissions.PERMISSION_COMPARATOR );
        return permissions;
    }

}
