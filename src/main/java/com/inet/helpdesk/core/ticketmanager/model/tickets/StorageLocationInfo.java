package com.inet.helpdesk.core.ticketmanager.model.tickets;

import java.util.Objects;

/**
 * Where the value of a ticket attribute or field is stored: a table and its column.
 *
 * @param <VALUE> the type of the value
 */
public class StorageLocationInfo<VALUE>
{
    /**
     * The tables values are stored in.
     */
    public enum DbTable
    {
        /** the tickets, tblAuftraege */
        TICKETS( "tblAuftraege" ),
        /** the bundles of tickets, tblBuendel */
        BUNDLES( "tblBuendel" ),
        /** not stored: the value is computed when it is read */
        GENERATED( null );

        private final String tableName;

        private DbTable( String tableName )
        {
            this.tableName = tableName;
        }

        /**
         * @return the name of the table, null for computed values
         */
        public String getTableName()
        {
            return tableName;
        }
    }

    private final DbTable table;

    private final String  column;

    /**
     * @param table the table
     * @param column the column
     */
    public StorageLocationInfo( DbTable table, String column )
    {
        this.table = table;
        this.column = column;
    }

    /**
     * @return the table
     */
    public DbTable getTable()
    {
        return table;
    }

    /**
     * @return the column
     */
    public String getColumn()
    {
        return column;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( table, column );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof StorageLocationInfo && ( (StorageLocationInfo<?>)obj ).table == table
            && Objects.equals( ( (StorageLocationInfo<?>)obj ).column, column );
    }
}
