/*
 * Stand-in for the host framework's UserGroupManagerFactory: the extension through which a plug-in
 * supplies the user group manager. UserGroupManager.getInstance() uses the registered one.
 */
package com.inet.usersandgroups.api;

import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * Creates the user group manager.
 */
public interface UserGroupManagerFactory {

    /**
     * @param useOriginalInRecoveryMode whether the manager is the one used while the server runs in
     *            recovery mode
     * @return the manager
     */
    UserGroupManager createManager( boolean useOriginalInRecoveryMode );
}
