package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * A user in the old data model: the values of the {@code USERDATA_*} fields of {@link Field}.
 */
@JsonData
public class User
{
    private Map<Field, Object> data = new EnumMap<>( Field.class );

    /**
     * Sets a value; null removes it.
     *
     * @param field the field
     * @param value the value
     */
    public void addData( Field field, Object value )
    {
        if( value == null )
        {
            data.remove( field );
        }
        else
        {
            data.put( field, value );
        }
    }

    /**
     * @param field the field
     * @return the value, null if the user has none
     */
    public Object getData( Field field )
    {
        return data.get( field );
    }

    /**
     * @return the values of the user, one per field that has one
     */
    public ArrayList<DataField> getData()
    {
        ArrayList<DataField> result = new ArrayList<>();
        data.forEach( ( field, value ) -> result.add( new DataField( field, value ) ) );
        return result;
    }
}
