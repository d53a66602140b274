package com.inet.helpdesk.config;

/**
 * Which tickets may be bundled into one.
 */
public enum BundleBehavior
{
    /** any tickets */
    unrestricted,
    /** only tickets of the same owner */
    sameOwnerOnly,
    /** only tickets whose owners have the same location */
    sameLocationOnly,
    /** only tickets whose owners' mail addresses have the same domain */
    sameEmailDomainOnly
}
