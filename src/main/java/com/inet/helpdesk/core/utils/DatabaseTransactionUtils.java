package com.inet.helpdesk.core.utils;

import java.sql.SQLException;
import java.sql.SQLTransientException;

import com.inet.helpdesk.core.HDLogger;

/**
 * Runs database work again when it failed for a passing reason, for example a deadlock or a lock wait timeout.
 */
public class DatabaseTransactionUtils {

    private static final int MAX_ATTEMPTS = 3;

    /**
     * Database work that may be run more than once.
     * @param <T> the type of the result
     */
    @FunctionalInterface
    public interface ExecutableWithToleranceOfTransientExceptions<T> {

        /**
         * @return the result
         * @throws SQLException if the work fails
         */
        T execute() throws SQLException;
    }

    /**
     * Runs the work; if it fails for a passing reason, it runs again, up to three times in all.
     * @param <T> the type of the result
     * @param executable the work
     * @return its result
     * @throws SQLException the failure of the last attempt, or a failure that is not passing
     */
    public static <T> T executeWithToleranceOfTransientExceptions( ExecutableWithToleranceOfTransientExceptions<T> executable ) throws SQLException {
        for( int attempt = 1;; attempt++ ) {
            try {
                return executable.execute();
            } catch( SQLException e ) {
                if( attempt >= MAX_ATTEMPTS || !isTransient( e ) ) {
                    throw e;
                }
                HDLogger.debug( "Transient database failure, attempt " + attempt + ": " + e );
                try {
                    Thread.sleep( 100L * attempt );
                } catch( InterruptedException ie ) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * SQL state class 40 is a rolled back transaction (deadlock); MySQL 1205 is a lock wait timeout.
     */
    private static boolean isTransient( SQLException e ) {
        String state = e.getSQLState();
        return e instanceof SQLTransientException || ( state != null && state.startsWith( "40" ) ) || e.getErrorCode() == 1205;
    }
}
