package com.inet.helpdesk.core.servlets.rpc;

/**
 * Answers the calls of the desktop client that name it: each call names a method and carries its arguments as JSON.
 * The handlers are registered as extensions of this type; the JSON RPC servlet hands each call to the handler of
 * the name the call gives.
 */
public abstract class PacketHandler {

    /**
     * @return the name the calls give to reach this handler
     */
    public abstract String getName();

    /**
     * Answers a call.
     * @param method the name of the method called
     * @param arguments the arguments as a JSON array
     * @return the answer, to be sent as JSON; null for none
     * @throws NoSuchMethodException if the handler has no method of that name
     * @throws IllegalArgumentException if the arguments do not fit the method
     * @throws Exception what the method throws
     */
    public abstract Object handle( String method, String arguments ) throws Exception;
}
