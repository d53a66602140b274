package com.inet.helpdesk.ticketmanager;

import com.inet.thread.ServerLock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The locks of the tickets: a change of a ticket runs while its lock is held, so that changes of one ticket do not
 * overlap. The locks are reentrant, so an operation may take the lock of a ticket again.
 */
public class TicketManipulatorSync
{
    private static final ConcurrentHashMap<Integer, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private TicketManipulatorSync()
    {
    }

    /**
     * Takes the lock of a ticket, waiting until it is free.
     *
     * @param ticketId the ticket id
     * @return the held lock; closing it releases it
     */
    public static ServerLock getTicketLock( int ticketId )
    {
        return new ServerLock( LOCKS.computeIfAbsent( Integer.valueOf( ticketId ), id -> new ReentrantLock() ) );
    }
}
