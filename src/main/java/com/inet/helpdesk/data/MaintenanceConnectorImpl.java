package com.inet.helpdesk.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.MaintenanceConnector;

/**
 * The maintenance of the HelpDesk database over the connection factory of the plug-in.
 */
public class MaintenanceConnectorImpl implements MaintenanceConnector
{
    private final ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory gives the connections to the HelpDesk database
     */
    public MaintenanceConnectorImpl( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int deleteSearchResults() throws SQLException
    {
        try( Connection con = connectionFactory.getConnection(); Statement st = con.createStatement() )
        {
            return st.executeUpdate( "DELETE FROM tblSearchresult" );
        }
    }
}
