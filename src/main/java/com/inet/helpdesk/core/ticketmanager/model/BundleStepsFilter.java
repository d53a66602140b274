package com.inet.helpdesk.core.ticketmanager.model;

/**
 * Which rea steps are read for a ticket of a bundle.
 */
public enum BundleStepsFilter
{
    /** The steps of the ticket and, for a bundle master, the steps of its bundle that are shown in the master. */
    WITH_BUNDLE_STEPS,
    /** Only the steps of the ticket itself. */
    ONLY_OWN_STEPS
}
