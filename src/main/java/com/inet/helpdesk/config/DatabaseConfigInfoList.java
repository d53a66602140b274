package com.inet.helpdesk.config;

import java.util.ArrayList;

/**
 * The database connections of the settings, stored as a JSON list under {@link HDConfigKeys#DB_CONFIGS}.
 */
public class DatabaseConfigInfoList extends ArrayList<DatabaseConfigInfo> {

    private static final long serialVersionUID = 1L;

    /**
     * @param dbName the id of a connection, for example HDS
     * @return the connection with that id, null if there is none
     */
    public DatabaseConfigInfo get( String dbName ) {
        for( DatabaseConfigInfo info : this ) {
            if( dbName.equals( info.getDbName() ) ) {
                return info;
            }
        }
        return null;
    }
}
