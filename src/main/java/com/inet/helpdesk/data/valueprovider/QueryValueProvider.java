package com.inet.helpdesk.data.valueprovider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.plugin.ServerPluginManager;

/**
 * The values of a field read by an SQL query from the HelpDesk database: the first column of each row is the key, the
 * second the display value. A plug-in registers one as {@link ServerValuesConnector.ValueProvider} to give a custom
 * user field its choices.
 */
public class QueryValueProvider implements ServerValuesConnector.ValueProvider<String, String>
{
    private final String fieldKey;

    private final String query;

    /**
     * @param fieldKey the name of the field the values are for
     * @param query the SELECT of the key and display value columns
     */
    public QueryValueProvider( String fieldKey, String query )
    {
        this.fieldKey = fieldKey;
        this.query = query;
    }

    /**
     * @return the query value providers registered in the ServerPluginManager, in the order of their registration
     */
    @SuppressWarnings( "rawtypes" )
    public static List<ServerValuesConnector.ValueProvider> getQueryValueProviders()
    {
        List<ServerValuesConnector.ValueProvider> providers = new ArrayList<>();
        for( ServerValuesConnector.ValueProvider provider : ServerPluginManager.getInstance().get( ServerValuesConnector.ValueProvider.class ) )
        {
            if( provider instanceof QueryValueProvider )
            {
                providers.add( provider );
            }
        }
        return providers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFieldKey()
    {
        return fieldKey;
    }

    /**
     * @return the values of the query's rows in their order; none if the query fails, which is logged
     */
    @Override
    public Map<String, String> getValues()
    {
        Map<String, String> values = new LinkedHashMap<>();
        try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
                        Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( query ) )
        {
            while( rs.next() )
            {
                values.put( rs.getString( 1 ), rs.getString( 2 ) );
            }
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
        return values;
    }
}
