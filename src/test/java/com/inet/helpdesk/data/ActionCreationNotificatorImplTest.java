package com.inet.helpdesk.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.jupiter.api.Test;

/**
 * The listeners of created actions are told in their order, also when one of them fails, and no more once removed.
 */
class ActionCreationNotificatorImplTest {

    @Test
    void listenersAreToldOfCreatedActions() {
        ActionCreationNotificatorImpl notificator = new ActionCreationNotificatorImpl();
        List<String> told = new ArrayList<>();
        IntConsumer first = id -> told.add( "first " + id );
        notificator.addActionCreationListener( first );
        notificator.addActionCreationListener( id -> {
            throw new IllegalStateException( "failing listener" );
        } );
        notificator.addActionCreationListener( id -> told.add( "last " + id ) );
        notificator.actionCreated( 12 );
        notificator.removeActionCreationListener( first );
        notificator.actionCreated( 13 );
        assertEquals( List.of( "first 12", "last 12", "last 13" ), told );
    }
}
