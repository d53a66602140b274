package com.inet.helpdesk.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ActionCreationNotificator;

/**
 * Keeps the listeners in the order they were added; a listener that fails is logged and does not keep the others from
 * being told.
 */
public class ActionCreationNotificatorImpl implements ActionCreationNotificator
{
    private final List<IntConsumer> listeners = new CopyOnWriteArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void addActionCreationListener( IntConsumer listener )
    {
        listeners.add( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeActionCreationListener( IntConsumer listener )
    {
        listeners.remove( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionCreated( int actionID )
    {
        for( IntConsumer listener : listeners )
        {
            try
            {
                listener.accept( actionID );
            }
            catch( RuntimeException e )
            {
                HDLogger.error( e );
            }
        }
    }
}
