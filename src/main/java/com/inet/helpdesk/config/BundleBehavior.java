package com.inet.helpdesk.config;

/**
 * Which tickets may be bundled together (the setting {@link HDConfigKeys#BUNDLE_BEHAVIOR}).
 */
public enum BundleBehavior
{
    /** any tickets */
    allTickets,
    /** only tickets whose owners share a mail domain (or have the same owner) */
    sameEmailDomainOnly,
    /** only tickets whose owners have the same location */
    sameLocationOnly,
    /** only tickets of the same owner */
    sameOwnerOnly
}
