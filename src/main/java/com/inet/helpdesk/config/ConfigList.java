package com.inet.helpdesk.config;

import java.util.ArrayList;

import com.inet.lib.json.Json;

/**
 * A list that is stored in the configuration as a JSON array. Its {@link #toString()} is the stored
 * form, the same as {@code new Json().toJson( list )}.
 * @param <T> the type of the entries
 */
public class ConfigList<T> extends ArrayList<T>
{
    private static final long serialVersionUID = 1L;

    /**
     * Reads a list from its stored form.
     * @param <L> the type of the list
     * @param str the JSON array, may be null or empty
     * @param listClass the class of the list
     * @return the list, empty for null or empty input
     */
    public static <L extends ConfigList<?>> L valueOf( String str, Class<L> listClass )
    {
        L list = str == null || str.trim().isEmpty() ? null : new Json().fromJson( str, listClass );
        if( list == null )
        {
            try
            {
                list = listClass.getConstructor().newInstance();
            }
            catch( ReflectiveOperationException e )
            {
                throw new IllegalArgumentException( e );
            }
        }
        return list;
    }

    /**
     * @return the stored form: the list as a JSON array
     */
    @Override
    public String toString()
    {
        return new Json().toJson( this );
    }
}
