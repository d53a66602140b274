package com.inet.helpdesk.core.data;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Who has a ticket open: the one session that may write it and the sessions that read it.
 */
public class TicketAccessInfo
{
    /**
     * A session that has a ticket open.
     */
    public static class TicketAccessor
    {
        private final GUID   user;

        private final int    sessionID;

        private final String userDisplayName;

        private final String clientID;

        /**
         * @param user the user of the session
         * @param sessionID the id of the session
         * @param userDisplayName the name of the user
         * @param clientID the id of the client of the session, may be null
         */
        public TicketAccessor( GUID user, int sessionID, String userDisplayName, @Nullable String clientID )
        {
            this.user = user;
            this.sessionID = sessionID;
            this.userDisplayName = userDisplayName;
            this.clientID = clientID;
        }

        /**
         * @return the user of the session
         */
        public GUID getUser()
        {
            return user;
        }

        /**
         * @return the id of the session
         */
        public int getSessionID()
        {
            return sessionID;
        }

        /**
         * @return the name of the user
         */
        public String getUserDisplayName()
        {
            return userDisplayName;
        }

        /**
         * @return the id of the client of the session, null if unknown
         */
        @Nullable
        public String getClientID()
        {
            return clientID;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash( user, Integer.valueOf( sessionID ) );
        }

        @Override
        public boolean equals( Object obj )
        {
            return obj instanceof TicketAccessor && ( (TicketAccessor)obj ).sessionID == sessionID && Objects.equals( ( (TicketAccessor)obj ).user, user );
        }
    }

    private final TicketAccessor       writeSession;

    private final List<TicketAccessor> readSessions;

    /**
     * @param writeSession the session that may write the ticket, null for none
     * @param readSessions the sessions that read it
     */
    public TicketAccessInfo( @Nullable TicketAccessor writeSession, List<TicketAccessor> readSessions )
    {
        this.writeSession = writeSession;
        this.readSessions = Collections.unmodifiableList( new ArrayList<>( readSessions ) );
    }

    /**
     * @return the session that may write the ticket, null for none
     */
    @Nullable
    public TicketAccessor getWriteSession()
    {
        return writeSession;
    }

    /**
     * @return the sessions that read the ticket
     */
    public List<TicketAccessor> getReadSessions()
    {
        return readSessions;
    }
}
