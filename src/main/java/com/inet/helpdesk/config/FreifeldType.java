package com.inet.helpdesk.config;

/**
 * How the value of a custom ticket field is chosen from the values of its query.
 */
public enum FreifeldType
{
    /** one of the values */
    Single,
    /** several of the values */
    Multi,
    /** one of the values or any text */
    Editable
}
