package com.inet.helpdesk.usersandgroups;

import java.util.ArrayList;
import java.util.List;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserSearchDataCache;
import com.inet.helpdesk.usersandgroups.user.persistence.HelpDeskUserPersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;

/**
 * Registers what the users tests need as the plug-in registers it, and unregisters it afterwards.
 */
final class UsersTestSetup {

    private static final List<Object[]> REGISTERED = new ArrayList<>();

    private UsersTestSetup() {
    }

    static <T> void register( Class<T> type, T extension ) {
        ServerPluginManager.getInstance().register( type, extension );
        REGISTERED.add( new Object[] { type, extension } );
    }

    /**
     * The user and group fields of the HelpDesk, as the plug-in registers them.
     */
    static void registerFields() {
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> register( UserField.class, field ) );
        HDUsersAndGroups.getGroupFieldsForRegistration().forEach( field -> register( UserGroupField.class, field ) );
        register( UserGroupField.class, HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS );
    }

    /**
     * A user manager over the HelpDesk's user persistence in the registered database, for the tests
     * of the groups and fields: the accounts get their numeric user ids from tblUser.
     */
    static void registerUserManagerOverDatabase() {
        HelpDeskUserPersistence persistence = new HelpDeskUserPersistence();
        persistence.connectionCreated( ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ) );
        BaseUserManager manager = new BaseUserManager( persistence, new IndexSearchEngine<>( "users" ) ) {

            @Override
            protected UserSearchDataCache createSearchDataCache( UserPersistence userPersistence ) {
                return new HelpDeskUserSearchDataCache( userPersistence );
            }
        };
        manager.init();
        register( UserManagerFactory.class, ( recovery, veto ) -> manager );
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static void unregister( Class<?> type ) {
        REGISTERED.removeIf( entry -> {
            if( entry[0] == type ) {
                ServerPluginManager.getInstance().unregister( (Class)entry[0], entry[1] );
                return true;
            }
            return false;
        } );
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static void unregisterAll() {
        for( Object[] entry : REGISTERED ) {
            ServerPluginManager.getInstance().unregister( (Class)entry[0], entry[1] );
        }
        REGISTERED.clear();
    }
}
