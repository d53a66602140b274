/*
 * Stand-in for the host framework's LoaderUtils: loads classes for plug-ins. This host has one class path, so the
 * class loader of the caller loads everything.
 */
package com.inet.classloader;

/**
 * Loads classes for plug-ins.
 */
public class LoaderUtils {

    /**
     * Loads a class with the class loader of the caller.
     * @param className the name of the class
     * @param context the object or class whose loader is used
     * @return the class
     * @throws ClassNotFoundException if the class is not found
     */
    public static Class<?> classForName( String className, Object context ) throws ClassNotFoundException {
        Class<?> cls = context instanceof Class ? (Class<?>)context : context.getClass();
        return Class.forName( className, true, cls.getClassLoader() );
    }

    /**
     * @return the class loader for classes that can be updated at run time: here the one class path
     */
    public static ClassLoader getUpdateableClassLoader() {
        return LoaderUtils.class.getClassLoader();
    }
}
