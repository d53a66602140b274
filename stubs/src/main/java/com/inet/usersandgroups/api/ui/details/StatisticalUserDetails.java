/*
 * Stand-in for the host framework's StatisticalUserDetails: a figure about the users that the user
 * manager shows in its overview.
 */
package com.inet.usersandgroups.api.ui.details;

/**
 * A figure about the users.
 */
public interface StatisticalUserDetails {

    /**
     * @return the key of the figure
     */
    String getKey();

    /**
     * @return the label, in the thread's client locale
     */
    String getDisplayName();

    /**
     * @return the figure
     */
    String getValue();
}
