/*
 * Stand-in for the host framework's UF_Visibility: for whom a user field is shown in the user
 * manager and in the user's own settings. Plug-ins may define further visibilities.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * The visibility of a user field.
 */
public class UF_Visibility {

    /** Shown to every user. */
    public static final UF_Visibility VISIBLE_FOR_ALL               = new UF_Visibility( "visibleforall" );

    /** Shown only to users who manage users and groups. */
    public static final UF_Visibility VISIBLE_ONLY_FOR_USER_MANAGER = new UF_Visibility( "visibleonlyforusermanager" ) {

        @Override
        public boolean isVisibleForCurrentUser() {
            return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        }
    };

    /** Shown to nobody. */
    public static final UF_Visibility COMPLETELY_HIDDEN             = new UF_Visibility( "completelyhidden" ) {

        @Override
        public boolean isVisibleForCurrentUser() {
            return false;
        }
    };

    private final String              key;

    /**
     * @param key the key of the visibility, as stored in the field settings
     */
    public UF_Visibility( String key ) {
        this.key = key;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return whether a field of this visibility is shown to the current user; this base shows it
     */
    public boolean isVisibleForCurrentUser() {
        return true;
    }

    @Override
    public String toString() {
        return key;
    }
}
