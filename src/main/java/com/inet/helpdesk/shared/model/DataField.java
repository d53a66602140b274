package com.inet.helpdesk.shared.model;

/**
 * The value of one field of the old data model.
 */
public class DataField
{
    private final Field  field;

    private final Object value;

    /**
     * @param field the field
     * @param value the value, may be null
     */
    public DataField( Field field, Object value )
    {
        this.field = field;
        this.value = value;
    }

    /**
     * @return the field
     */
    public Field getField()
    {
        return field;
    }

    /**
     * Returns the value as the given type. A value of another type is converted: any value to its
     * string form, a string with ';' separated parts to a string array, a string or number to a
     * number type.
     *
     * @param <T> the type
     * @param type the type, usually the class type of the field
     * @return the value, null if there is none
     * @throws IllegalArgumentException if the value can not be converted
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getValue( Class<T> type )
    {
        if( value == null || type.isInstance( value ) )
        {
            return (T)value;
        }
        if( type == String.class )
        {
            return (T)( value instanceof String[] ? String.join( ";", (String[])value ) : value.toString() );
        }
        if( type == String[].class )
        {
            return (T)value.toString().split( ";" );
        }
        try
        {
            String str = value.toString().trim();
            if( type == Integer.class )
            {
                return (T)Integer.valueOf( value instanceof Number ? ( (Number)value ).intValue() : Integer.parseInt( str ) );
            }
            if( type == Long.class )
            {
                return (T)Long.valueOf( value instanceof Number ? ( (Number)value ).longValue() : Long.parseLong( str ) );
            }
            if( type == Double.class )
            {
                return (T)Double.valueOf( value instanceof Number ? ( (Number)value ).doubleValue() : Double.parseDouble( str ) );
            }
            if( type == Boolean.class )
            {
                return (T)Boolean.valueOf( value instanceof Number ? ( (Number)value ).intValue() != 0 : Boolean.parseBoolean( str ) );
            }
        }
        catch( NumberFormatException e )
        {
            throw new IllegalArgumentException( field + ": " + value + " is no " + type.getSimpleName(), e );
        }
        throw new IllegalArgumentException( field + ": " + value + " can not be converted to " + type.getName() );
    }
}
