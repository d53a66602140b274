/*
 * Builds a one-table MariaDB database, registers it as the HDS data source of a new JJServer, and
 * reads it through ResultSetIterator. The iterator gets its bounds from the MIN/MAX query, runs
 * the BETWEEN query on each id range in turn, and maps each row with the given function.
 */
package com.inet.helpdesk.core.utils.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.jj.srv.JJServer;

/**
 * The iterator reads the rows block by block of ids, across empty blocks, and closes its connection at the end.
 */
class ResultSetIteratorTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/", DB = "hd_test_db_iterator";

    @Test
    void readsAllRowsAcrossIdBlocks() throws Exception {
        try( Connection root = DriverManager.getConnection( SERVER, "root", "" ); Statement st = root.createStatement() ) {
            st.execute( "CREATE DATABASE " + DB );
            try {
                st.execute( "CREATE TABLE " + DB + ".t (id INT PRIMARY KEY)" );
                // The gaps between the ids leave ranges with no rows, and the expected list shows
                // that these are passed over and that no row is lost or read twice.
                st.execute( "INSERT INTO " + DB + ".t VALUES (3), (9999), (10000), (25000)" );
                JJServer jjServer = new JJServer( 0, getClass().getClassLoader() );
                // Registered under HDS so that the ConnectionFactoryImpl over this JJServer hands
                // out connections to the test database.
                jjServer.addUDS( "HDS", null, SERVER + DB, "root", "" );
                ResultSetIterator<Integer> it = ResultSetIterator.create( new ConnectionFactoryImpl( jjServer ), "SELECT MIN(id), MAX(id) FROM t",
                                                                          "SELECT id FROM t WHERE id BETWEEN ? AND ? ORDER BY id", rs -> rs.getInt( 1 ) );
                List<Integer> ids = new ArrayList<>();
                it.forEachRemaining( ids::add );
                assertEquals( List.of( 3, 9999, 10000, 25000 ), ids );
            } finally {
                // The database is dropped in finally, so a failed assertion does not leave it
                // behind and make the CREATE fail on the next run.
                st.execute( "DROP DATABASE " + DB );
            }
        }
    }
}
