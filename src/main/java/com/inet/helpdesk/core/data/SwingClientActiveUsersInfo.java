package com.inet.helpdesk.core.data;

import java.util.Set;

import com.inet.id.GUID;

/**
 * Tells which users work with the desktop client right now.
 */
public interface SwingClientActiveUsersInfo
{
    /**
     * @return the accounts of the users who are connected with a desktop client
     */
    Set<GUID> getActiveSwingClientUsers();
}
