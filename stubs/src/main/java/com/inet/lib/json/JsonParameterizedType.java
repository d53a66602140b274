/*
 * Stand-in for the host framework's JsonParameterizedType: a generic type given to Json.fromJson.
 */
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * A parameterized type such as Map&lt;String, Set&lt;GUID&gt;&gt;.
 */
public class JsonParameterizedType implements ParameterizedType {

    private final Class<?> raw;

    private final Type[]   arguments;

    /**
     * Creates the type.
     * @param raw the raw class
     * @param arguments the type arguments
     */
    public JsonParameterizedType( Class<?> raw, Type[] arguments ) {
        this.raw = raw;
        this.arguments = arguments.clone();
    }

    @Override
    public Type[] getActualTypeArguments() {
        return arguments.clone();
    }

    @Override
    public Type getRawType() {
        return raw;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ParameterizedType && raw.equals( ( (ParameterizedType)obj ).getRawType() )
                        && Arrays.equals( arguments, ( (ParameterizedType)obj ).getActualTypeArguments() );
    }

    @Override
    public int hashCode() {
        return raw.hashCode() ^ Arrays.hashCode( arguments );
    }
}
