/*
 * Stand-in for the host framework's UF_Editability: who may change the value of a user field.
 */
package com.inet.usersandgroups.api.ui.fields.user;

/**
 * The editability of a user field.
 */
public enum UF_Editability {
    /** the users may change their own value, user managers every value */
    USERS_CAN_CHANGE,
    /** only user managers may change the value */
    ONLY_USER_MANAGER_CAN_CHANGE,
    /** nobody may change the value; it is set by the server */
    READ_ONLY_FOR_ALL
}
