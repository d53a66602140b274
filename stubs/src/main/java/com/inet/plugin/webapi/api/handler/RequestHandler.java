/*
 * Stand-in for the host framework's RequestHandler: a handler of a web API path, with the handlers
 * below it (registered by name, plus one generic handler for any other path token). The web API
 * servlet (WebAPIServlet) picks the handler of each path token and calls the last one.
 */
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the requests of one path token.
 * @param <I> the type of the request's JSON body, Void for a request without body (GET)
 * @param <O> the type of the answer
 */
public abstract class RequestHandler<I, O> {

    private final String                             name;

    private final Map<String, RequestHandler<?, ?>> handlers = new ConcurrentHashMap<>();

    private volatile RequestHandler<?, ?>            genericHandler;

    /**
     * @param name the path token that selects this handler
     */
    protected RequestHandler( String name ) {
        this.name = name;
    }

    /**
     * @return the path token that selects this handler
     */
    public String getHandlerName() {
        return name;
    }

    /**
     * @return the key of the help page of this handler, null if none
     */
    public String getHelpPageKey() {
        return null;
    }

    /**
     * @return whether the servlet writes the returned object as the JSON answer; false if the
     *         handler writes the answer itself
     */
    public boolean shouldSendJsonResponse() {
        return true;
    }

    /**
     * Adds a handler for the path token of its name below this handler.
     * @param handler the handler
     */
    public void registerRequestHandler( RequestHandler<?, ?> handler ) {
        handlers.put( handler.getHandlerName(), handler );
    }

    /**
     * Sets the handler of every path token below this one that no registered handler has.
     * @param handler the handler
     */
    public void setGenericRequestHandler( RequestHandler<?, ?> handler ) {
        genericHandler = handler;
    }

    /**
     * @param token a path token
     * @return the handler registered for the token below this handler, else the generic one,
     *         else null
     */
    public RequestHandler<?, ?> getRequestHandler( String token ) {
        RequestHandler<?, ?> handler = handlers.get( token );
        return handler != null ? handler : genericHandler;
    }

    /**
     * Handles a request whose path ends at this handler.
     * @param request the request
     * @param response the response
     * @param input the request's JSON body, null if it has none
     * @param previewModeEnabled whether the client asks for a preview only
     * @return the answer
     * @throws IOException if writing the answer fails
     */
    public abstract O handle( HttpServletRequest request, HttpServletResponse response, @Nullable I input, boolean previewModeEnabled ) throws IOException;

    /**
     * A handler that gets the path token of its parent handler (for example the ticket id for
     * "ticket/12/steps"), converted by the parent's {@link WithCurrentPathToken#typeFor(String)}.
     * @param <I> the type of the request's JSON body
     * @param <O> the type of the answer
     * @param <T> the type of the parent's path token
     */
    public abstract static class WithParentPathToken<I, O, T> extends RequestHandler<I, O> {

        /**
         * @param name the path token that selects this handler
         */
        protected WithParentPathToken( String name ) {
            super( name );
        }

        /**
         * Handles a request whose path ends at this handler.
         * @param request the request
         * @param response the response
         * @param input the request's JSON body, null if it has none
         * @param parentToken the parent's path token, null if there is none
         * @param previewModeEnabled whether the client asks for a preview only
         * @return the answer
         * @throws IOException if writing the answer fails
         */
        public abstract O handle( HttpServletRequest request, HttpServletResponse response, @Nullable I input, @Nullable T parentToken, boolean previewModeEnabled ) throws IOException;

        @Override
        public O handle( HttpServletRequest request, HttpServletResponse response, I input, boolean previewModeEnabled ) throws IOException {
            return handle( request, response, input, null, previewModeEnabled );
        }
    }

    /**
     * A handler that takes its own path token as a value (for example the ticket id of
     * "ticket/12"); it is installed as a generic handler.
     * @param <I> the type of the request's JSON body
     * @param <O> the type of the answer
     * @param <T> the type of the path token
     */
    public abstract static class WithCurrentPathToken<I, O, T> extends RequestHandler<I, O> {

        /**
         * @param name the name of this handler
         */
        protected WithCurrentPathToken( String name ) {
            super( name );
        }

        /**
         * Converts the path token.
         * @param value the path token
         * @return the value
         */
        public abstract T typeFor( String value );

        /**
         * Handles a request whose path ends at this handler.
         * @param request the request
         * @param response the response
         * @param input the request's JSON body, null if it has none
         * @param currentToken the converted path token of this handler
         * @param previewModeEnabled whether the client asks for a preview only
         * @return the answer
         * @throws IOException if writing the answer fails
         */
        public abstract O handle( HttpServletRequest request, HttpServletResponse response, @Nullable I input, @Nullable T currentToken, boolean previewModeEnabled ) throws IOException;

        @Override
        public O handle( HttpServletRequest request, HttpServletResponse response, I input, boolean previewModeEnabled ) throws IOException {
            return handle( request, response, input, null, previewModeEnabled );
        }
    }
}
