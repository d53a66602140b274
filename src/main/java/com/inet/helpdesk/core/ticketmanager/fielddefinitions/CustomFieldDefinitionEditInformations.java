package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.config.ConfigValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.config.FreifeldSetting;
import com.inet.helpdesk.config.FreifeldSettingList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCustomField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * How a custom ticket field is edited: a field with a setting in {@link HDConfigKeys#FREIFELDER}
 * is a select box whose options are the first column of the rows of a query, else it is a text
 * input. The query is the SQL command registered under the setting's query name, run on the
 * setting's data source (the HelpDesk database if none is set).
 */
class CustomFieldDefinitionEditInformations
{
    private static final ConfigValue<FreifeldSettingList> FREIFELDER = new ConfigValue<>( HDConfigKeys.FREIFELDER );

    /**
     * @param account the user who edits, may be null; the settings are the same for all users
     * @param field the custom field
     * @return the setting of the field, null if it is edited as text
     */
    @Nullable
    static FreifeldSetting getEditInformation( @Nullable UserAccount account, TicketFieldCustomField field )
    {
        Field oldField = HDFieldLocator.getOldDbFieldForNewField( field );
        FreifeldSettingList settings = FREIFELDER.get();
        if( oldField == null || settings == null )
        {
            return null;
        }
        for( FreifeldSetting setting : settings )
        {
            if( setting.getFreifeld() != null && setting.getFreifeld().name().equals( oldField.getKey() ) )
            {
                return setting;
            }
        }
        return null;
    }

    /**
     * @param account the user who edits, may be null
     * @param field the custom field
     * @param addEmptyOption whether an empty option comes first
     * @return all options of the field, null if the field has no setting or the query fails
     */
    @Nullable
    static SelectOptionResult<String> getData( @Nullable UserAccount account, TicketFieldCustomField field, boolean addEmptyOption )
    {
        FreifeldSetting setting = getEditInformation( account, field );
        if( setting == null )
        {
            return null;
        }
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        Object command = connectionFactory.getCommand( setting.getQueryName() );
        if( !( command instanceof String ) )
        {
            HDLogger.error( "No SQL command is registered as \"" + setting.getQueryName() + "\" for the values of the field " + field.getKey() );
            return null;
        }
        List<SelectOption<String>> options = new ArrayList<>();
        if( addEmptyOption )
        {
            options.add( new SelectOption<>( "", "" ) );
        }
        String database = setting.getDatabase();
        try( Connection con = StringFunctions.isEmpty( database ) ? connectionFactory.getConnection() : connectionFactory.getConnection( database );
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( (String)command ) )
        {
            while( rs.next() )
            {
                String value = rs.getString( 1 );
                if( value != null )
                {
                    options.add( new SelectOption<>( value, value ) );
                }
            }
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
            return null;
        }
        return new SelectOptionResult<>( options.size(), options );
    }
}
