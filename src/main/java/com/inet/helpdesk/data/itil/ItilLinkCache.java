package com.inet.helpdesk.data.itil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to generate a cache for itil links. The cache is used to receive itil links faster.
 *
 */
public class ItilLinkCache {

    /**
     * Every set here holds at least one slave, because removeLink drops a master's entry once its
     * set empties, so the key set lists only masters with slaves.
     */
    private final Map<Integer, Set<Integer>> masterToSlaveIDs;

    /**
     * Slaves of all masters in one set; a slave counts as exactly one link whatever its master.
     */
    private final Set<Integer> linkedItilSlaves;


    public ItilLinkCache() {
        masterToSlaveIDs = new HashMap<>();
        linkedItilSlaves = new HashSet<>();
    }

    public synchronized void addLink( int masterID, int slaveID ) {
        masterToSlaveIDs.computeIfAbsent( masterID, k -> new HashSet<>() ).add( slaveID );
        linkedItilSlaves.add( slaveID );
    }

    public synchronized void removeLink( int masterID, int slaveID ) {
        Set<Integer> slaves = masterToSlaveIDs.get( masterID );
        if( slaves != null ) {
            slaves.remove( slaveID );
            if( slaves.isEmpty() ) {
                masterToSlaveIDs.remove( masterID );
            }
        }
        linkedItilSlaves.remove( slaveID );
    }

    public synchronized void removeAllLinks( int masterID ) {
        Set<Integer> slaves = masterToSlaveIDs.get( masterID );
        if( slaves != null ) {
            linkedItilSlaves.removeAll( slaves );
            masterToSlaveIDs.remove( masterID );
        }
    }

    /**
     * Returns the number of itil links the given ticket is involved in. For a master this is the number of its
     * slaves, a slave is involved in exactly one link.
     */
    public synchronized int getItilLinkCount( int ticketID ) {
        // The master check comes first, so a ticket that is both master and slave reports its
        // slave count, not 1.
        if( masterToSlaveIDs.containsKey( ticketID ) ) {
            return masterToSlaveIDs.get( ticketID ).size();
        }
        if( linkedItilSlaves.contains( ticketID ) ) {
            return 1;
        }
        return 0;
    }

    /**
     * Return the slaveIDs linked to the given master ticket
     */
    public synchronized Set<Integer> getItilSlavesLinkedTo( int ticketID ) {
        Set<Integer> slaveIDs = masterToSlaveIDs.get( ticketID );
        if( slaveIDs == null ) {
            return Collections.emptySet();
        }
        // A copy, so callers can iterate it after the monitor is released without seeing or
        // causing later changes.
        return new HashSet<>( slaveIDs );
    }

    public synchronized Set<Integer> getItilMastersLinkedToSlaves() {
        return new HashSet<>( masterToSlaveIDs.keySet() );
    }
}
