/*
 * Stand-in for the host framework's configuration web application: it keeps the service methods
 * that plug-ins add; the start (ServerStart) serves them under /config/service/<method name> to
 * signed-in users with the configuration permission.
 */
package com.inet.report.plugins.config.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.remote.gui.angular.ServiceMethod;

/**
 * The configuration web application.
 */
public class ConfigAngularApplicationServlet {

    private final Map<String, ServiceMethod<?, ?>> methods = new ConcurrentHashMap<>();

    /**
     * Adds a service method; one with the same name is replaced.
     * @param method the method
     */
    public void addServiceMethod( ServiceMethod<?, ?> method ) {
        methods.put( method.getMethodName(), method );
    }

    /**
     * @param name the method name
     * @return the service method of that name, or null
     */
    public ServiceMethod<?, ?> getServiceMethod( String name ) {
        return methods.get( name );
    }
}
