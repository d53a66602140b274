package com.inet.helpdesk.core.ticketmanager;

import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

import javax.annotation.Nullable;

/**
 * The veto of the ticket manager: while changes of tickets are being written, the actions of its {@link #TYPE} (those
 * that must not run in the middle of a ticket change, such as stopping the server or taking its database away) wait.
 * The plug-in registers a {@link com.inet.plugin.veto.VetoPower} of this type that asks
 * {@link TicketManager#getVetoPower()}.
 */
public interface TicketManagerVetoPower
{
    /** The actions that wait while tickets are being written. */
    VetoType TYPE = new VetoType( "Ticket changes", 300 );

    /**
     * @return the veto while changes of tickets are being written, null if none is
     */
    @Nullable
    VetoSemaphore checkForVeto();
}
