package com.inet.helpdesk.shared.communication;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Bundles tickets and takes them out of bundles.
 */
public interface BundleTickets
{
    /**
     * Bundles tickets with a master.
     *
     * @param masterId the ticket that becomes the master
     * @param slaveIds the tickets that become its slaves
     * @return the id of the step of the bundling
     */
    int bundleTickets( int masterId, List<Integer> slaveIds );

    /**
     * Takes slaves out of the bundle of a master.
     *
     * @param masterId the master
     * @param slaveIds the slaves to take out, null or empty for all
     * @return the id of the step of the unbundling
     */
    int unbundleTickets( int masterId, @Nullable List<Integer> slaveIds );
}
