/*
 * Stand-in for the host framework's Permission: a system permission that can be given to users and
 * groups, sorted into categories. Display names come from the i18n bundle next to the class that
 * registered the permission ("<package>.i18n.LanguageResources", keys "permission.<key>" and
 * "permission.category.<key>").
 */
package com.inet.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.classloader.I18nMessages;

/**
 * A system permission.
 */
public class Permission {

    private static final Map<String, Permission>   PERMISSIONS = new LinkedHashMap<>();

    private static final Map<String, I18nMessages> CATEGORIES  = new LinkedHashMap<>();

    /** The permission to change the configuration of the server. */
    public static final Permission                 CONFIGURATION = register( new Permission( "configuration", "administration", null, 6000, false, Permission.class ) );

    private final String                           key;

    private final String                           category;

    private final String                           parentKey;

    private final int                              sortId;

    private final boolean                          hidden;

    private final I18nMessages                     messages;

    Permission( String key, String category, String parentKey, int sortId, boolean hidden, Class<?> context ) {
        this.key = key;
        this.category = category;
        this.parentKey = parentKey;
        this.sortId = sortId;
        this.hidden = hidden;
        this.messages = messagesFor( context );
    }

    private static I18nMessages messagesFor( Class<?> context ) {
        return new I18nMessages( context.getPackage().getName() + ".i18n.LanguageResources", context );
    }

    /**
     * Registers a category of permissions.
     * @param key the key of the category
     * @param sortId the position of the category in lists
     * @param context the class whose i18n bundle holds the display name
     */
    public static void createCategory( String key, int sortId, Class<?> context ) {
        synchronized( PERMISSIONS ) {
            CATEGORIES.put( key, messagesFor( context ) );
        }
    }

    static Permission register( Permission permission ) {
        synchronized( PERMISSIONS ) {
            Permission existing = PERMISSIONS.putIfAbsent( permission.key, permission );
            return existing != null ? existing : permission;
        }
    }

    /**
     * @return all permissions that are not hidden, in the order of registration
     */
    public static Permission[] values() {
        synchronized( PERMISSIONS ) {
            List<Permission> list = new ArrayList<>();
            for( Permission permission : PERMISSIONS.values() ) {
                if( !permission.hidden ) {
                    list.add( permission );
                }
            }
            return list.toArray( new Permission[list.size()] );
        }
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the key of the permission this one extends, null if none
     */
    public String getParentKey() {
        return parentKey;
    }

    /**
     * @return the position in lists
     */
    public int getSortId() {
        return sortId;
    }

    /**
     * @return the display name in the thread's client locale
     */
    public String getDisplayName() {
        return messages.getMsg( "permission." + key );
    }

    /**
     * @return the display name of the category in the thread's client locale
     */
    public String getCategoryDisplayName() {
        I18nMessages categoryMessages;
        synchronized( PERMISSIONS ) {
            categoryMessages = CATEGORIES.get( category );
        }
        return ( categoryMessages != null ? categoryMessages : messages ).getMsg( "permission.category." + category );
    }

    @Override
    public String toString() {
        return key;
    }

    /**
     * @param key the key of a registered permission
     * @return the permission
     * @throws IllegalArgumentException if no permission has the key
     */
    public static Permission valueOf( String key ) {
        synchronized( PERMISSIONS ) {
            Permission permission = PERMISSIONS.get( key );
            if( permission == null ) {
                throw new IllegalArgumentException( "No permission " + key );
            }
            return permission;
        }
    }

    /**
     * Returns the permission of a key, registering it first if no plug-in has registered it yet (for example the
     * permission of an optional plug-in that is not loaded); the plug-in that owns it takes the registered one.
     * @param key the key of the permission
     * @return the permission
     */
    public static Permission valueOfExistingOrCreate( String key ) {
        return register( new Permission( key, "other", null, 0, false, Permission.class ) );
    }
}
