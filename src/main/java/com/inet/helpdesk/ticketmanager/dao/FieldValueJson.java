package com.inet.helpdesk.ticketmanager.dao;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.Field;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Keeps the values of the attributes and fields that have no column of their own as JSON, typed by the value type the
 * field class names for its {@link Field} type parameter.
 */
final class FieldValueJson
{
    private FieldValueJson()
    {
    }

    /**
     * @param value the value, may be null
     * @return the JSON, null for null
     */
    @Nullable
    static String toJson( @Nullable Object value )
    {
        return value == null ? null : new Json().toJson( value );
    }

    /**
     * @param field the field
     * @param json the JSON, may be null
     * @return the value, null for null
     */
    @Nullable
    static Object fromJson( Field<?> field, @Nullable String json )
    {
        if( json == null )
        {
            return null;
        }
        return new Json().fromJson( json, valueType( field.getClass() ) );
    }

    /**
     * Resolves the type argument of {@link Field} for a field class through its super classes.
     *
     * @param fieldClass the class of the field
     * @return the type of the value; Object if the class does not name it
     */
    static Type valueType( Class<?> fieldClass )
    {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        Class<?> clazz = fieldClass;
        while( clazz != null && clazz != Field.class )
        {
            Type superType = clazz.getGenericSuperclass();
            Class<?> superClass = clazz.getSuperclass();
            if( superType instanceof ParameterizedType )
            {
                Type[] args = ( (ParameterizedType)superType ).getActualTypeArguments();
                TypeVariable<?>[] vars = superClass.getTypeParameters();
                for( int i = 0; i < vars.length && i < args.length; i++ )
                {
                    Type arg = args[i];
                    while( arg instanceof TypeVariable && bound.containsKey( arg ) )
                    {
                        arg = bound.get( arg );
                    }
                    bound.put( vars[i], arg );
                }
            }
            clazz = superClass;
        }
        if( clazz == Field.class )
        {
            Type value = bound.get( Field.class.getTypeParameters()[0] );
            if( value != null && !( value instanceof TypeVariable ) )
            {
                return value;
            }
        }
        return Object.class;
    }
}
