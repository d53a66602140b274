/*
 * Limits the progressive web app install prompt to supporters. canShowPWAPrompt checks the current
 * user account, and getDisplayName supplies a localized label for the filter.
 */
package com.inet.helpdesk.config;

import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.remote.gui.angular.PWAPromptFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * Show the prompt only for supporters.
 *
 */
public class PWAPromptFilterSupporter implements PWAPromptFilter
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName() {
        return "supporter";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canShowPWAPrompt() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // With no logged-in account the prompt is never shown. The null check comes first, so
        // isSupporter only ever receives an account.
        return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        // The label comes from the config message bundle, looked up by this key.
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "pwapromptfilter.supporter" );
    }

}
