package com.inet.helpdesk.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.StatisticsConnector;
import com.inet.plugin.ServerPluginManager;

/**
 * The statistics of the tickets, read from the HelpDesk database through the registered {@link ConnectionFactory}:
 * a ticket is a bundle (tblBuendel) with its status.
 */
public class StatisticsConnectorImpl implements StatisticsConnector
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Integer, Integer> getTicketCountsByStatus() throws SQLException
    {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
                        Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( "SELECT Status, COUNT(*) FROM tblBuendel GROUP BY Status ORDER BY Status" ) )
        {
            while( rs.next() )
            {
                counts.put( rs.getInt( 1 ), rs.getInt( 2 ) );
            }
        }
        return counts;
    }
}
