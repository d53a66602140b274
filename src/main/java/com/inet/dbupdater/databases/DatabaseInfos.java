/*
 * Gives a database of unknown kind ANSI quoting and syntax, and reads the model of the
 * connection's current catalog from the JDBC meta data. readModel first collects the table names,
 * then gives each table node its column, index and reference children through three helpers that
 * run one meta data query each. Subclasses override the quoting, the syntax and the
 * create-database command, and they inherit the model reading. The command factory is made on
 * first use and kept for this instance.
 */
package com.inet.dbupdater.databases;

import com.inet.dbupdater.databases.commands.DefaultCommandFactory;
import com.inet.dbupdater.databases.commands.DefaultCommandSyntax;
import com.inet.dbupdater.databases.commands.DefaultCreateDatabaseCommand;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The infos of a database of unknown kind: ANSI quotes and syntax.
 */
public class DatabaseInfos implements IDatabaseInfos
{
    /**
     * Commands run their statements through this connection, and readModel reads its meta data and
     * database name.
     */
    private final DBConnection dbConnection;

    /**
     * Stays null until getCommandFactory is first called. The synchronized getter makes sure
     * concurrent callers share a single factory.
     */
    private ICommandFactory    commandFactory;

    /**
     * Creates the infos of a database.
     *
     * @param dbConnection the connection to the database
     */
    public DatabaseInfos( DBConnection dbConnection )
    {
        this.dbConnection = dbConnection;
    }

    @Override
    public DBConnection getDBConnection()
    {
        return dbConnection;
    }

    @Override
    public String getDBMSTypeName()
    {
        return "GENERAL";
    }

    @Override
    public String getQuote( String name )
    {
        // Doubles any embedded double quote, so a"b becomes "a""b".
        return name == null ? null : '"' + name.replace( "\"", "\"\"" ) + '"';
    }

    @Override
    public synchronized ICommandFactory getCommandFactory()
    {
        if( commandFactory == null )
        {
            commandFactory = new DefaultCommandFactory( this );
        }
        return commandFactory;
    }

    @Override
    public DefaultCommandSyntax getSyntax()
    {
        // Builds a new syntax object on each call. The empty last argument is where the SQL Server
        // and MySQL subclasses add their numbering suffix.
        return new DefaultCommandSyntax( true, "CONSTRAINT", "CONSTRAINT", "ALTER COLUMN", "" );
    }

    /**
     * Creates the command that creates the database of the connection.
     *
     * @param databaseNode the database node of the diff
     * @return the command
     */
    public DefaultCreateDatabaseCommand createDatabaseCommand( Node databaseNode )
    {
        // The MySQL subclass returns its own command type instead.
        return new DefaultCreateDatabaseCommand( this, databaseNode );
    }

    @Override
    public Node readModel() throws SQLException
    {
        DatabaseMetaData meta = dbConnection.getConnection().getMetaData();
        String catalog = dbConnection.getDatabaseName();
        Node database = new Node( TAG.database );
        database.setParameter( "productname", meta.getDatabaseProductName() );
        // All names are gathered before any column, index or reference query runs, so the table
        // result set is already closed by then.
        List<String> tables = new ArrayList<>();
        // Only type TABLE is listed, so views and system tables stay out of the model. A null
        // schema means the schema is not filtered.
        try( ResultSet rs = meta.getTables( catalog, null, "%", new String[] { "TABLE" } ) )
        {
            while( rs.next() )
            {
                tables.add( rs.getString( "TABLE_NAME" ) );
            }
        }
        for( String tableName : tables )
        {
            Node table = database.addChild( new Node( TAG.table ) );
            table.setParameter( TABLE_PARAM.name.name(), tableName );
            readColumns( meta, catalog, table );
            readIndexes( meta, catalog, table );
            readReferences( meta, catalog, table );
        }
        return database;
    }

    private void readColumns( DatabaseMetaData meta, String catalog, Node table ) throws SQLException
    {
        try( ResultSet rs = meta.getColumns( catalog, null, table.getKey(), "%" ) )
        {
            while( rs.next() )
            {
                Node column = table.addChild( new Node( TAG.column ) );
                column.setParameter( COLUMN_PARAM.column_name.name(), rs.getString( "COLUMN_NAME" ) );
                column.setParameter( COLUMN_PARAM.type_name.name(), rs.getString( "TYPE_NAME" ) );
                column.setParameter( COLUMN_PARAM.column_size.name(), rs.getString( "COLUMN_SIZE" ) );
                column.setParameter( COLUMN_PARAM.decimal_digits.name(), rs.getString( "DECIMAL_DIGITS" ) );
                // Only columnNoNulls gives "false". A column whose NULL-ness is unknown counts as
                // nullable.
                column.setParameter( COLUMN_PARAM.nullable.name(), String.valueOf( rs.getInt( "NULLABLE" ) != DatabaseMetaData.columnNoNulls ) );
                // Only YES, in any case, gives "true". NO, an empty value or null all give
                // "false".
                column.setParameter( COLUMN_PARAM.autoincrement.name(), String.valueOf( "YES".equalsIgnoreCase( rs.getString( "IS_AUTOINCREMENT" ) ) ) );
            }
        }
    }

    private void readIndexes( DatabaseMetaData meta, String catalog, Node table ) throws SQLException
    {
        // Stays null when the table has no primary key or the driver names none, and then no index
        // gets isprimarykey "true".
        String primaryKeyName = null;
        try( ResultSet rs = meta.getPrimaryKeys( catalog, null, table.getKey() ) )
        {
            if( rs.next() )
            {
                primaryKeyName = rs.getString( "PK_NAME" );
            }
        }
        // The two false arguments ask for all indexes, not just unique ones, and for exact data
        // rather than approximate.
        try( ResultSet rs = meta.getIndexInfo( catalog, null, table.getKey(), false, false ) )
        {
            while( rs.next() )
            {
                String indexName = rs.getString( "INDEX_NAME" );
                // Statistic rows describe the table itself, not an index, so they are skipped.
                if( indexName == null || rs.getShort( "TYPE" ) == DatabaseMetaData.tableIndexStatistic )
                {
                    continue;
                }
                Node index = table.findChildMatching( indexName, TAG.index );
                if( index == null )
                {
                    index = table.addChild( new Node( TAG.index ) );
                    index.setParameter( INDEX_PARAM.index_name.name(), indexName );
                    index.setParameter( INDEX_PARAM.column_name.name(), rs.getString( "COLUMN_NAME" ) );
                    // An index counts as the primary key only when its name equals PK_NAME.
                    index.setParameter( INDEX_PARAM.isprimarykey.name(), String.valueOf( indexName.equals( primaryKeyName ) ) );
                    index.setParameter( INDEX_PARAM.non_unique.name(), String.valueOf( rs.getBoolean( "NON_UNIQUE" ) ) );
                }
                else
                {
                    // the rows of an index come in the order of the columns in it
                    index.setParameter( INDEX_PARAM.column_name.name(), index.getParameter( INDEX_PARAM.column_name.name() ) + ',' + rs.getString( "COLUMN_NAME" ) );
                }
            }
        }
    }

    private void readReferences( DatabaseMetaData meta, String catalog, Node table ) throws SQLException
    {
        try( ResultSet rs = meta.getImportedKeys( catalog, null, table.getKey() ) )
        {
            while( rs.next() )
            {
                // A foreign key over several columns comes back as one row per column under the
                // same name. The first row creates the node and later rows append, so a key over a
                // and b gives fkcolumn_name "a,b".
                String fkName = rs.getString( "FK_NAME" );
                Node ref = table.findChildMatching( fkName, TAG.reference );
                if( ref == null )
                {
                    ref = table.addChild( new Node( TAG.reference ) );
                    ref.setParameter( REFERENCE_PARAM.fk_name.name(), fkName );
                    ref.setParameter( REFERENCE_PARAM.fkcolumn_name.name(), rs.getString( "FKCOLUMN_NAME" ) );
                    ref.setParameter( REFERENCE_PARAM.pktable_name.name(), rs.getString( "PKTABLE_NAME" ) );
                    ref.setParameter( REFERENCE_PARAM.pkcolumn_name.name(), rs.getString( "PKCOLUMN_NAME" ) );
                }
                else
                {
                    for( REFERENCE_PARAM param : new REFERENCE_PARAM[] { REFERENCE_PARAM.fkcolumn_name, REFERENCE_PARAM.pkcolumn_name } )
                    {
                        // Upper-casing the enum name gives the meta data column, for example
                        // fkcolumn_name becomes FKCOLUMN_NAME, so these enum names must keep
                        // matching the JDBC columns.
                        ref.setParameter( param.name(), ref.getParameter( param.name() ) + ',' + rs.getString( param.name().toUpperCase() ) );
                    }
                }
            }
        }
    }
}
