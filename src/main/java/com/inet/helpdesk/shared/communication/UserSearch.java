package com.inet.helpdesk.shared.communication;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Searches users for the desktop client.
 */
public interface UserSearch
{
    /**
     * @param phrase the search phrase of the user manager
     * @param filterKey the key of a filter of the user list that the users must pass, null for none
     * @param maxResults the most users to answer
     * @return the users found, each as the user response of the server
     * @throws IllegalArgumentException if there is no filter of the key
     */
    List<Map<String, Object>> searchUsers( String phrase, @Nullable String filterKey, int maxResults );
}
