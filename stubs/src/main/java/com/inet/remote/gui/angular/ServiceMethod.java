/*
 * Stand-in for the host framework's ServiceMethod: a method of a web application that the client
 * calls by name with a JSON payload and that answers with JSON.
 */
package com.inet.remote.gui.angular;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service method of a web application.
 * @param <I> the type of the payload
 * @param <O> the type of the answer
 */
public abstract class ServiceMethod<I, O> {

    /**
     * @return the name under which the client calls the method
     */
    public abstract String getMethodName();

    /**
     * @return the kind of the method
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     * @param req the request
     * @param resp the response
     * @param payload the payload read from the request's JSON
     * @return the answer, written as JSON
     * @throws IOException if the method fails
     */
    public abstract O invoke( HttpServletRequest req, HttpServletResponse resp, I payload ) throws IOException;
}
