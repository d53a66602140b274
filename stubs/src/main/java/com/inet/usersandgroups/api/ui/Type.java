/*
 * Stand-in for the host framework's Type: whether an entry names a user or a group.
 */
package com.inet.usersandgroups.api.ui;

/**
 * User or group.
 */
public enum Type {
    /** a user account */
    user,
    /** a user group */
    group
}
