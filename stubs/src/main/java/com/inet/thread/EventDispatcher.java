/*
 * Stand-in for the host framework's EventDispatcher: a list of listeners that an event is handed
 * to.
 */
package com.inet.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Listeners of one kind of event.
 * @param <L> the type of the listeners
 */
public class EventDispatcher<L> {

    private final List<L> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a listener; a listener already added is not added twice.
     * @param listener the listener
     */
    public void registerListener( L listener ) {
        if( !listeners.contains( listener ) ) {
            listeners.add( listener );
        }
    }

    /**
     * Removes a listener.
     * @param listener the listener
     */
    public void unregisterListener( L listener ) {
        listeners.remove( listener );
    }

    /**
     * Hands an event to each listener, in the order they were added, in the calling thread.
     * @param event what to do with each listener
     */
    public void dispatchEvent( Consumer<L> event ) {
        for( L listener : listeners ) {
            event.accept( listener );
        }
    }
}
