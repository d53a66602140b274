package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Map;

/**
 * A custom user field whose values a registered {@link ServerValuesConnector.ValueProvider} gives: the user
 * chooses one of them, the field keeps its key.
 * @param <T> the type of the keys of the values, the type of the field's value
 */
public class ValueProviderUserFieldDefinition<T> extends SelectUserFieldDefinition<T> implements HDUserFieldDefinition
{
    private final ServerValuesConnector.ValueProvider<T, String> valueProvider;

    /**
     * @param panelKey the key of the panel
     * @param field the custom field
     * @param priority the position in the panel
     * @param valueProvider gives the values to choose from, their display values by their keys
     */
    public ValueProviderUserFieldDefinition( String panelKey, UserField<T> field, int priority, ServerValuesConnector.ValueProvider<T, String> valueProvider )
    {
        super( panelKey, field, priority );
        this.valueProvider = valueProvider;
    }

    /**
     * @return the selected value with its display value, the key itself as display value when the provider no
     *         longer gives it; an empty option when the account has no value
     */
    @Override
    public SelectOption getValue( UserAccount userAccount )
    {
        T value = userAccount == null ? null : userAccount.getValue( getUserField() );
        if( value == null || StringFunctions.isEmpty( String.valueOf( value ) ) )
        {
            return new SelectOption( "", "" );
        }
        String label = valueProvider.getValues().get( value );
        return new SelectOption( String.valueOf( value ), label == null ? String.valueOf( value ) : label );
    }

    @Override
    public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize )
    {
        return FieldUtils.getOptions( searchTerm, currentSize, chunkSize, valueProvider.getValues() );
    }

    /**
     * @param json the selected option as JSON
     * @return the key of the selected value, null when none is selected or the provider does not give it
     */
    @Override
    public T convertFromString( String json )
    {
        if( StringFunctions.isEmpty( json ) )
        {
            return null;
        }
        SelectOption option = new Json().fromJson( json, SelectOption.class );
        for( Map.Entry<T, String> entry : valueProvider.getValues().entrySet() )
        {
            if( String.valueOf( entry.getKey() ).equals( option.getValue() ) )
            {
                return entry.getKey();
            }
        }
        return null;
    }
}
