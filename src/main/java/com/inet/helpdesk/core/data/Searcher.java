package com.inet.helpdesk.core.data;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A search of tickets for the desktop client: it stores the ids of the bundles found in tblSearchresult under a
 * search id, so that the client's named commands read the found tickets by that id. A search can be cancelled while
 * it runs.
 */
public interface Searcher
{
    /**
     * Searches the tickets that fit a condition and a text and stores their bundles under the search id; the result
     * of an earlier search with the same id is replaced.
     *
     * @param con the connection to the database
     * @param searchID the id to store the result under
     * @param where the SQL condition of the client on tblBuendel and tblAuftraege
     * @param searchIn where the text is searched: 0 the subject, 1 the text of the ticket, 2 the texts of its steps,
     *            any other value all of them; negative for no text search
     * @param searchText the text to search, null for none
     * @return the search id the result is stored under
     * @throws SQLException if the search fails or is cancelled
     */
    int prepareSearch( Connection con, int searchID, int searchIn, String searchText, String where ) throws SQLException;

    /**
     * Searches the tickets of an ITIL problem: the tickets linked to the master ticket that fit a condition, and stores
     * their bundles under the search id; the result of an earlier search with the same id is replaced.
     *
     * @param con the connection to the database
     * @param searchID the id to store the result under
     * @param masterID the id of the master ticket of the problem
     * @param where the SQL condition of the client on tblBuendel and tblAuftraege
     * @return the search id the result is stored under
     * @throws SQLException if the search fails or is cancelled
     */
    int prepareItilProblemSearch( Connection con, int searchID, String masterID, String where ) throws SQLException;

    /**
     * @return whether the search has ended (or has not started yet), so that cancelling it has no effect
     */
    boolean isFinished();

    /**
     * Cancels the search if it runs: the search ends with an exception and stores no result.
     */
    void cancelSearch();
}
