/*
 * Builds one SQL condition from the caller's where clause, optionally AND-ed with LIKE tests on
 * the ticket subject, the ticket text or the step texts. It then replaces the rows of
 * tblSearchresult for the search id with the distinct bundle ids of the matching tickets. Both
 * prepare methods end in store, which runs a delete and then an insert. The fields running and
 * cancelled are shared with isFinished and cancelSearch, which may be called from another thread
 * while store runs.
 */
package com.inet.helpdesk.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import com.inet.helpdesk.core.data.Searcher;

/**
 * The ticket search of the desktop client in the database: a search fills tblSearchresult with the bundles of the
 * tickets found, in one statement that {@link #cancelSearch()} cancels.
 */
public class SearcherImpl implements Searcher
{
    /**
     * Each entry is one searchable place with one placeholder, and its index is the searchIn value
     * that selects it: 0 is the subject, 1 the ticket text, 2 the step texts. The '!' escape
     * matches the escaping in prepareSearch.
     */
    private static final String[]      TEXT_COLUMNS = { "tblAuftraege.DerBetreff LIKE ? ESCAPE '!'", "tblAuftraege.Auftrag LIKE ? ESCAPE '!'",
        "EXISTS (SELECT 1 FROM tblRealisierung r WHERE r.OrgBunID = tblAuftraege.AufID AND r.was LIKE ? ESCAPE '!')" };

    /**
     * The insert that is currently executing, or null when no store runs; volatile so that
     * cancelSearch on another thread sees it.
     */
    private volatile PreparedStatement running;

    /**
     * Set by cancelSearch and reset at the start of each store; it is read again when an
     * SQLException occurs, so an error caused by a cancel is reported as a cancellation.
     */
    private volatile boolean           cancelled;

    /**
     * {@inheritDoc}
     */
    @Override
    public int prepareSearch( Connection con, int searchID, int searchIn, String searchText, String where ) throws SQLException
    {
        // The where clause is wrapped in parentheses so that an OR inside it cannot bind with the
        // text tests appended below.
        StringBuilder condition = new StringBuilder( "(" ).append( where ).append( ')' );
        List<String> values = new ArrayList<>();
        // A null text or a negative searchIn skips the text test, so the condition is only the
        // where clause and values stays empty.
        if( searchText != null && searchIn >= 0 )
        {
            // '!' is escaped first so that the escapes added for '%' and '_' are not doubled; for
            // example "50%_x!" becomes "%50!%!_x!!%".
            String pattern = '%' + searchText.replace( "!", "!!" ).replace( "%", "!%" ).replace( "_", "!_" ) + '%';
            condition.append( " AND (" );
            for( int i = 0; i < TEXT_COLUMNS.length; i++ )
            {
                // A searchIn equal to an index picks that place alone, and any value of 3 or more
                // picks all three, joined by OR; searchIn 1 gives "(tblAuftraege.Auftrag LIKE ?
                // ESCAPE '!')" with one value.
                if( searchIn == i || searchIn >= TEXT_COLUMNS.length )
                {
                    condition.append( values.isEmpty() ? "" : " OR " ).append( TEXT_COLUMNS[i] );
                    values.add( pattern );
                }
            }
            condition.append( ')' );
        }
        return store( con, searchID, condition.toString(), values );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int prepareItilProblemSearch( Connection con, int searchID, String masterID, String where ) throws SQLException
    {
        int master;
        try
        {
            // Surrounding blanks are allowed; a value that is not a number is reported as an
            // SQLException, like the database errors of this method.
            master = Integer.parseInt( masterID.trim() );
        }
        catch( NumberFormatException e )
        {
            throw new SQLException( "No master ticket id: " + masterID, e );
        }
        // The ids of the tickets linked to this master in tblItilLinks restrict the result; the
        // single placeholder takes the parsed master id.
        return store( con, searchID, "(" + where + ") AND tblAuftraege.AufID IN (SELECT SlaveAufID FROM tblItilLinks WHERE MasterAufID = ?)",
                      List.of( Integer.valueOf( master ) ) );
    }

    /**
     * Replaces the result stored under the search id by the bundles of the tickets that fit the condition.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "the condition is the client's search condition" )
    private int store( Connection con, int searchID, String condition, List<?> values ) throws SQLException
    {
        // Reset here so that a cancel of an earlier search does not abort this one.
        cancelled = false;
        try( PreparedStatement delete = con.prepareStatement( "DELETE FROM tblSearchresult WHERE SearchID = ?" );
                        PreparedStatement insert = con.prepareStatement( "INSERT INTO tblSearchresult (SearchID, BunID) SELECT DISTINCT ?, tblAuftraege.BunID "
                            + "FROM tblBuendel, tblAuftraege WHERE tblBuendel.BunID = tblAuftraege.BunID AND " + condition ) )
        {
            // The old rows of the same search id are deleted first, so the result holds only the
            // bundles of this search.
            delete.setInt( 1, searchID );
            delete.executeUpdate();
            // Parameter 1 is the search id in the SELECT list, and the values of the condition
            // follow from index 2 in the order they were added.
            insert.setInt( 1, searchID );
            for( int i = 0; i < values.size(); i++ )
            {
                insert.setObject( i + 2, values.get( i ) );
            }
            // The statement is published before the flag is checked: a cancel that came earlier is
            // caught by the check, and one that comes later finds the statement and cancels it.
            running = insert;
            if( cancelled )
            {
                throw new SQLException( "The search " + searchID + " was cancelled" );
            }
            insert.executeUpdate();
            return searchID;
        }
        catch( SQLException e )
        {
            // After a cancel, any SQL error, such as the one the driver raises for the cancelled
            // statement, is replaced by a cancellation message that keeps the original as its
            // cause.
            throw cancelled ? new SQLException( "The search " + searchID + " was cancelled", e ) : e;
        }
        finally
        {
            // Cleared on every way out, so that isFinished turns true and cancelSearch no longer
            // touches a closed statement.
            running = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished()
    {
        // Also true before any search has started.
        return running == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelSearch()
    {
        cancelled = true;
        // The field is read once into a local because store may set it to null between the check
        // and the call.
        PreparedStatement statement = running;
        if( statement != null )
        {
            try
            {
                statement.cancel();
            }
            catch( SQLException e )
            {
                // the statement has ended meanwhile
            }
        }
    }
}
