package com.inet.helpdesk.core.servlets.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

/**
 * A packet handler that implements a remote interface itself: it is called by the name of that interface, and a
 * call runs the method of the interface that the call names on this object, with the JSON arguments converted to
 * the method's parameter types.
 */
public abstract class ProxyPacketHandler extends PacketHandler {

    /**
     * @return the remote interface this handler implements and answers
     */
    public abstract Class<?> getRemoteInterface();

    /**
     * {@inheritDoc}
     * @return the name of the remote interface
     */
    @Override
    public String getName() {
        return getRemoteInterface().getName();
    }

    /**
     * Runs the method of the remote interface with the name given whose parameters the arguments fit.
     * {@inheritDoc}
     */
    @Override
    public Object handle( String method, String arguments ) throws Exception {
        Object target = getRemoteInterface().cast( this );
        boolean found = false;
        for( Method candidate : getRemoteInterface().getMethods() ) {
            if( candidate.getName().equals( method ) ) {
                found = true;
                Object[] values;
                try {
                    values = new Json().fromJsonArray( arguments, candidate.getGenericParameterTypes() );
                } catch( JsonException e ) {
                    continue;
                }
                try {
                    return candidate.invoke( target, values );
                } catch( InvocationTargetException e ) {
                    throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
                }
            }
        }
        if( found ) {
            throw new IllegalArgumentException( "The arguments do not fit " + getName() + "." + method + ": " + arguments );
        }
        throw new NoSuchMethodException( getName() + " has no method " + method );
    }
}
