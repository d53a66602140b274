package com.inet.helpdesk.core.utils.sql;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.NoSuchElementException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * {@link Iterator} over a {@link ResultSet} with automatic paging. This means each time the last row of the current result
 * set is reached a new page is read and the ResultSet set is closed.
 *
 * @param <T> the type of the values
 */
public class ResultSetIterator<T> implements Iterator<T>
{

    /**
     * Function to generate objects from the current position of a resultset.
     *
     * @param <T> the type of the input of the function
     * @param <R> the type of the result object of the function
     */
    @FunctionalInterface
    public interface SqlFunction<T, R>
    {

        R apply( T t ) throws SQLException;
    }

    /**
     * This is a width in ids, not a row count. Each query covers FETCHSIZE consecutive ids.
     */
    private static final int FETCHSIZE = 10000;

    private ConnectionFactory connectionFactory;

    private ResultSet rs;

    private PreparedStatement st;

    private Connection con;

    private T currentValue;

    private String sql;

    private int min, max;

    private final boolean ascending;

    private SqlFunction<ResultSet, T> entryFactory;

    private boolean next;

    /**
     * Create a new {@link ResultSetIterator}.
     *
     * @param <T> the type of the values
     * @param connectionFactory the factory to create the connection to the database
     * @param minMaxSql the select to execute to get the min and max IDs
     * @param sql the <code>sql</code> parameter of {@link #ResultSetIterator(ConnectionFactory, String, int, int, SqlFunction)}
     * @param entryFactory the entryFactory of {@link #ResultSetIterator(ConnectionFactory, String, int, int, SqlFunction)}
     * @return the new iterator
     */
    @SuppressFBWarnings(
                    value = { "SQL_INJECTION_JDBC" },
                    justification = "internally created statement" )
    public static <T> ResultSetIterator<T> create( ConnectionFactory connectionFactory, String minMaxSql, String sql,
                                                   SqlFunction<ResultSet, T> entryFactory )
    {
        try
        {
            // If minMaxSql returns no row, both stay 0, and the iterator still queries one block,
            // ids 0 to 9999.
            int min = 0, max = 0;
            try( Connection con = connectionFactory.getConnection();
                 Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery( minMaxSql ) )
            {
                if( rs.next() )
                {
                    // Column 1 is the start and column 2 the end. If start > end, the constructor
                    // iterates downwards.
                    min = rs.getInt( 1 );
                    max = rs.getInt( 2 );
                }
            }
            return new ResultSetIterator<T>( connectionFactory, sql, min, max, entryFactory );
        }
        catch( SQLException ex )
        {
            throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
        }
    }

    /**
     * Create a new {@link ResultSetIterator}.
     *
     * @param connectionFactory the factory to create the connection to the database
     * @param sql the select to retrieve the data. It requires two '?' parameters to insert the start and the end id.
     * @param min the first id to include
     * @param max the last id to include
     * @param entryFactory function to generate the values from the result set
     */
    public ResultSetIterator( ConnectionFactory connectionFactory, String sql, int min, int max,
                              SqlFunction<ResultSet, T> entryFactory )
    {
        this.connectionFactory = connectionFactory;
        this.sql = sql;
        // min and max are stored in order, and ascending keeps the direction. E.g. min 1, max
        // 25000 queries [1,10000], [10001,20000], [20001,30000]. Min 25000, max 1 queries
        // [15001,25000], [5001,15000], [-4999,5000].
        if( min <= max )
        {
            this.min = min;
            this.max = max;
            ascending = true;
        }
        else
        {
            this.min = max;
            this.max = min;
            ascending = false;
        }
        this.entryFactory = entryFactory;
    }

    @Override
    public T next()
    {
        if( hasNext() )
        {
            next = false;
            return currentValue;
        }
        else
        {
            throw new NoSuchElementException();
        }
    }

    /**
     * Binds the block bounds to the two '?' parameters and moves the bound past that block. So min
     * > max means every block has been queried.
     */
    private void nextResultSet() throws SQLException
    {
        // fetch the next block of ids
        if( ascending )
        {
            st.setInt( 1, min );
            st.setInt( 2, min + FETCHSIZE - 1 );
            min += FETCHSIZE;
        }
        else
        {
            st.setInt( 1, max - FETCHSIZE + 1 );
            st.setInt( 2, max );
            max -= FETCHSIZE;
        }
        rs = st.executeQuery();
    }

    @Override
    @SuppressFBWarnings(
                    value = { "SQL_INJECTION_JDBC" },
                    justification = "internally created statement" )
    public boolean hasNext()
    {
        // next marks that currentValue has not been handed out yet, so repeated hasNext calls
        // don't skip rows.
        if( next )
        {
            return true;
        }
        try
        {
            // Runs while blocks remain or a result set is open. An empty block moves on to the
            // next block instead of ending the iteration.
            while( min <= max || rs != null )
            {
                // The connection and statement are opened on the first call and reused for every
                // block.
                if( con == null )
                {
                    con = connectionFactory.getConnection();
                    st = con.prepareStatement( sql );
                }
                if( rs == null )
                {
                    nextResultSet();
                }
                next = rs.next();
                if( next )
                {
                    // A SQLException from the entry factory also closes all resources.
                    currentValue = entryFactory.apply( rs );
                    return true;
                }
                else
                {
                    try
                    {
                        rs.close();
                    }
                    catch( Exception exc )
                    {
                        // ignored
                    }
                    rs = null;
                }
            }
        }
        catch( SQLException ex )
        {
            // Resources are closed on failure and once all blocks are exhausted. A caller that
            // stops early leaves them open unless finalize is called.
            finalize();
            throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
        }
        finalize();
        return false;
    }

    /**
     * Closes all connection if exist
     */
    @SuppressWarnings( "deprecation" )
    @Override
    public void finalize()
    {
        // Each close has its own try, so a field that is still null or a failing close doesn't
        // stop the others.
        try
        {
            rs.close();
        }
        catch( Exception exc )
        {
            // ignored
        }
        try
        {
            st.close();
        }
        catch( Exception exc )
        {
            // ignored
        }
        try
        {
            con.close();
        }
        catch( Exception exc )
        {
            // ignored
        }
    }

}
