package com.inet.helpdesk.shared.model.general;

/**
 * For whom values are given: supporters see all of them, end users only those meant for them.
 */
public enum ContextType
{
    /** a supporter, who sees all values */
    supporter,
    /** an end user, who does not see the values hidden from end users */
    enduser
}
