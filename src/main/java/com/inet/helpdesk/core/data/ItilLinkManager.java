package com.inet.helpdesk.core.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The ITIL links of tickets: a master ticket has any number of slaves, a slave has one master. The link count of a
 * master is the number of its slaves, that of a slave 1.
 */
public interface ItilLinkManager
{
    /**
     * The change of the link count of one ticket.
     */
    class ItilCountChange
    {
        private final int oldCount;

        private final int newCount;

        /**
         * @param oldCount the count before
         * @param newCount the count after
         */
        public ItilCountChange( int oldCount, int newCount )
        {
            this.oldCount = oldCount;
            this.newCount = newCount;
        }

        /**
         * @return the count before
         */
        public int getOldCount()
        {
            return oldCount;
        }
    }

    /**
     * The tickets whose link count changed with one call.
     */
    class ItilLinkChangeEvent
    {
        private final Map<Integer, ItilCountChange> changedItils;

        /**
         * @param changedItils the changes by ticket id
         */
        public ItilLinkChangeEvent( Map<Integer, ItilCountChange> changedItils )
        {
            this.changedItils = Collections.unmodifiableMap( new HashMap<>( changedItils ) );
        }

        /**
         * @return the changes by ticket id
         */
        public Map<Integer, ItilCountChange> getChangedItils()
        {
            return changedItils;
        }
    }

    /**
     * Told after links changed.
     */
    @FunctionalInterface
    interface ItilLinkChangeListener
    {
        /**
         * @param event the tickets whose link count changed
         */
        void dataChanged( ItilLinkChangeEvent event );
    }

    /**
     * @param listener the listener to add; null is ignored
     */
    void registerListener( ItilLinkChangeListener listener );

    /**
     * @param listener the listener to remove; null is ignored
     */
    void unregisterListener( ItilLinkChangeListener listener );

    /**
     * Links tickets as slaves to a master; a slave linked to another master before leaves it.
     *
     * @param itilMasterID the master
     * @param itilSlaveIDs the slaves
     * @param producerEmail the mail address of who links them, for the mail to the owner of the master
     * @return a positive number if the open-order list was changed
     */
    int linkItilSlavesToItilMaster( int itilMasterID, @Nonnull Set<Integer> itilSlaveIDs, @Nonnull String producerEmail );

    /**
     * @param itilSlaveID a slave
     * @return a positive number if the open-order list was changed
     */
    int removeLinkFromItilSlaveToItilMaster( int itilSlaveID );

    /**
     * @param itilMasterID a master
     * @return a positive number if the open-order list was changed
     */
    int removeAllLinksToItilMaster( int itilMasterID );

    /**
     * @param ticketID a ticket
     * @return the number of its slaves for a master, 1 for a slave, else 0
     */
    int getItilLinkCount( int ticketID );

    /**
     * @return the masters that have slaves
     */
    Set<Integer> getItilMastersLinkedToSlaves();

    /**
     * @param itilMasterID a master
     * @return its slaves
     */
    Set<Integer> getItilSlavesLinkedTo( int itilMasterID );
}
