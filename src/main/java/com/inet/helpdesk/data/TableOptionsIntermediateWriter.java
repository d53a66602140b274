package com.inet.helpdesk.data;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.annotation.Nullable;

/**
 * Writes a setting that is kept in the configuration also into its column of the options table tblOptionen, for the
 * parts of the server that read it there.
 */
public class TableOptionsIntermediateWriter
{
    /**
     * The settings with a column in tblOptionen.
     */
    public enum Option
    {
        /** the ITIL type of new tickets */
        TICKET_ITIL( "ItiID" );

        private final String column;

        private Option( String column )
        {
            this.column = column;
        }
    }

    private final Option option;

    private TableOptionsIntermediateWriter( Option option )
    {
        this.option = option;
    }

    /**
     * @param option the setting
     * @return the writer of the setting
     */
    public static TableOptionsIntermediateWriter of( Option option )
    {
        return new TableOptionsIntermediateWriter( option );
    }

    /**
     * Writes the value into the column of the setting. Without a database (no connection factory registered yet)
     * nothing is written.
     *
     * @param value the value, null for none
     */
    public void updateField( @Nullable Object value )
    {
        java.util.List<ConnectionFactory> factories = ServerPluginManager.getInstance().get( ConnectionFactory.class );
        if( factories.isEmpty() )
        {
            return;
        }
        ConnectionFactory factory = factories.get( 0 );
        try( Connection con = factory.getConnection(); PreparedStatement st = con.prepareStatement( "UPDATE tblOptionen SET " + option.column + " = ?" ) )
        {
            st.setObject( 1, value );
            st.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new PersistenceException( e );
        }
    }
}
