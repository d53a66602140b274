package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes a default value that is configured in the server into its column of tblOptionen as well,
 * where the older parts of the HelpDesk (the desktop client, reports) read it. Without a database
 * connection nothing is written; the value is written with the next change.
 */
public class TableOptionsIntermediateWriter
{
    /**
     * The default values kept in tblOptionen.
     */
    public enum Option
    {
        /** The default location of new users. */
        USER_LOCATION( "GebID" ),
        /** The default ITIL type of new tickets. */
        TICKET_ITIL( "ItiID" );

        private final String column;

        Option( String column )
        {
            this.column = column;
        }

        /**
         * @return the column of tblOptionen
         */
        public String getColumn()
        {
            return column;
        }
    }

    private final Option option;

    private TableOptionsIntermediateWriter( Option option )
    {
        this.option = option;
    }

    /**
     * @param option the default value to write
     * @return the writer of the value
     */
    public static TableOptionsIntermediateWriter of( Option option )
    {
        return new TableOptionsIntermediateWriter( option );
    }

    /**
     * Writes the value into the column of the option.
     *
     * @param value the value
     */
    public void updateField( Object value )
    {
        List<ConnectionFactory> factories = ServerPluginManager.getInstance().get( ConnectionFactory.class );
        if( factories.isEmpty() )
        {
            HDLogger.debug( "No database connection: " + option + " is not written to tblOptionen" );
            return;
        }
        try( Connection con = factories.get( 0 ).getConnection();
                        PreparedStatement st = con.prepareStatement( "UPDATE tblOptionen SET " + option.getColumn() + " = ?" ) )
        {
            st.setObject( 1, value );
            st.executeUpdate();
        }
        catch( SQLException e )
        {
            HDLogger.warn( "Could not write " + option + " to tblOptionen: " + e.getMessage() );
        }
    }
}
