package com.inet.helpdesk.core.data;

import java.util.function.IntConsumer;

/**
 * Tells the registered listeners when an action (a row of tblAktionen, which the tickets' steps are made of) is
 * created.
 */
public interface ActionCreationNotificator
{
    /**
     * @param listener called with the id of each created action
     */
    void addActionCreationListener( IntConsumer listener );

    /**
     * @param listener a listener added before
     */
    void removeActionCreationListener( IntConsumer listener );

    /**
     * Tells the listeners of a created action.
     *
     * @param actionID the id of the action
     */
    void actionCreated( int actionID );
}
