/*
 * Stand-in for the host framework's UserAccountType: the kinds of user accounts.
 */
package com.inet.usersandgroups.api.user;

/**
 * The kind of a user account.
 */
public enum UserAccountType {
    /** a normal account */
    Standard,
    /** an account with restricted rights */
    Guest,
    /** an account with all rights */
    Administrator,
    /** an account that exists for a short time only */
    Temp
}
