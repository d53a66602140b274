package com.inet.helpdesk.core.data;

import javax.annotation.Nullable;

/**
 * Keeps who has which ticket open: one session of a client may write a ticket (bundle), any number read it. The
 * sessions are those of the clients (by client id) of the current user.
 */
public interface TicketAccessInformationsProvider
{
    /**
     * The change of the occupancy of a ticket.
     */
    class TicketAccessChangedEvent
    {
        private final int              ticketId;

        private final TicketAccessInfo accessInfo;

        /**
         * @param ticketId the id of the ticket (bundle)
         * @param accessInfo the occupancy now, null if nobody has it open
         */
        public TicketAccessChangedEvent( int ticketId, @Nullable TicketAccessInfo accessInfo )
        {
            this.ticketId = ticketId;
            this.accessInfo = accessInfo;
        }

        /**
         * @return the id of the ticket (bundle)
         */
        public int getTicketId()
        {
            return ticketId;
        }

        /**
         * @return the occupancy now, null if nobody has it open
         */
        @Nullable
        public TicketAccessInfo getAccessInfo()
        {
            return accessInfo;
        }
    }

    /**
     * Told when the occupancy of a ticket changes.
     */
    @FunctionalInterface
    interface TicketAccessChangedListener
    {
        /**
         * @param event the change
         */
        void ticketAccessChanged( TicketAccessChangedEvent event );
    }

    /**
     * @param ticketId the ticket id
     * @return the occupancy of the ticket, null if nobody has it open
     */
    @Nullable
    TicketAccessInformations getTicketAccessInformations( int ticketId );

    /**
     * Opens a ticket for reading in the session of the client of the current user.
     *
     * @param clientID the id of the client
     * @param ticket the ticket id
     */
    void accessTicketRead( String clientID, int ticket );

    /**
     * Opens a ticket for writing in the session of the client of the current user; it is granted if nobody else
     * writes it and the user may change it.
     *
     * @param clientID the id of the client
     * @param ticket the ticket id
     * @return whether the session may write the ticket
     */
    boolean accessTicketWrite( String clientID, int ticket );

    /**
     * @param clientID the id of the client
     * @param tickets the ids of the tickets the client leaves
     */
    void leaveTickets( String clientID, int... tickets );

    /**
     * @param clientID the id of the client that leaves all its tickets
     */
    void leaveAllTickets( String clientID );

    /**
     * @param ticketID the ticket id
     * @return the sessions that have the ticket open, null if nobody has it open
     */
    @Nullable
    TicketAccessInfo getTicketAccessInfo( int ticketID );

    /**
     * @param listener the listener to add
     */
    void addTicketAccessChangedListener( TicketAccessChangedListener listener );

    /**
     * @param listener the listener to remove
     */
    void removeTicketAccessChangedListener( TicketAccessChangedListener listener );
}
