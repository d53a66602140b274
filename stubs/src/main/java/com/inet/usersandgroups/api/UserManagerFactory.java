/*
 * Stand-in for the host framework's UserManagerFactory: the extension through which a plug-in
 * supplies the user manager. UserManager.getInstance() uses the registered one.
 */
package com.inet.usersandgroups.api;

import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Creates the user manager.
 */
public interface UserManagerFactory {

    /**
     * @param useOriginalInRecoveryMode whether the manager is the one used while the server runs in
     *            recovery mode
     * @param searchIndexVeto may forbid building the search index, null for none
     * @return the manager, initialized
     */
    UserManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto );
}
