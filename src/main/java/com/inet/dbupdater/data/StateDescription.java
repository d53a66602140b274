package com.inet.dbupdater.data;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.lib.io.SupplierWithIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One side of an update: a database (given by its infos or by the JDBC data to reach its server) and/or the
 * structure files that describe a wanted state.
 */
public class StateDescription
{
    private DatabaseInfos                                    dbInfos;

    private final DBConnection                               jdbc;

    private final File                                       modelFile;

    private final String                                     targetDBMS;

    private final List<SupplierWithIOException<InputStream>> sources = new ArrayList<>();

    /**
     * Describes a database with an open connection whose model is read from its meta data.
     *
     * @param dbInfos the database
     */
    public StateDescription( DatabaseInfos dbInfos )
    {
        this( dbInfos, null );
    }

    /**
     * Describes a database with an open connection whose model is given in a structure file.
     *
     * @param dbInfos the database
     * @param modelFile the structure file of the current state, null to read the meta data
     */
    public StateDescription( DatabaseInfos dbInfos, File modelFile )
    {
        this.dbInfos = dbInfos;
        this.jdbc = null;
        this.modelFile = modelFile;
        this.targetDBMS = null;
    }

    /**
     * Describes a database by the JDBC data of its server and/or a structure.
     *
     * @param catalog the name of the database, it may not exist yet
     * @param driverClass the JDBC driver class, null if the URL finds it
     * @param jdbcUser the login on the server
     * @param jdbcPassword its password
     * @param url the JDBC URL of the server without the database, null for a structure only
     * @param structure the structure of the wanted state, null for none
     * @param targetDBMS the product name of the database element in the structure to use, null to find it by the
     *            kind of database
     * @param accountUser the login that is created with a new database, null for none
     * @param accountPassword its password
     */
    public StateDescription( String catalog, String driverClass, String jdbcUser, String jdbcPassword, String url,
                             SupplierWithIOException<InputStream> structure, String targetDBMS, String accountUser, String accountPassword )
    {
        this.modelFile = null;
        this.targetDBMS = targetDBMS;
        if( url != null )
        {
            jdbc = new DBConnection( null );
            jdbc.setDatabaseName( catalog );
            jdbc.setJdbcDriverClass( driverClass );
            jdbc.setJdbcUrl( url );
            jdbc.setJdbcUser( jdbcUser );
            jdbc.setJdbcPassword( jdbcPassword );
            jdbc.setAccount( accountUser, accountPassword );
        }
        else
        {
            jdbc = null;
        }
        if( structure != null )
        {
            sources.add( structure );
        }
    }

    /**
     * Adds a further structure, for example of a plug-in, that is merged into the wanted state.
     *
     * @param supplier the structure
     */
    public void addSourceSupplier( SupplierWithIOException<InputStream> supplier )
    {
        sources.add( supplier );
    }

    /**
     * @return true if this side has a database, false if it is a structure only
     */
    public boolean hasDatabase()
    {
        return dbInfos != null || jdbc != null;
    }

    /**
     * Returns the infos of the database; connects to the server first if needed.
     *
     * @return the infos
     * @throws SQLException if the server can not be reached
     */
    public DatabaseInfos getDatabaseInfos() throws SQLException
    {
        if( dbInfos == null )
        {
            jdbc.connect();
            dbInfos = DatabaseInfoFactory.createDatabaseInfos( jdbc );
        }
        return dbInfos;
    }

    /**
     * Reads the current model of the database and makes it the current database of the connection.
     *
     * @return the model, null if the database does not exist yet
     * @throws SQLException if the meta data can not be read
     * @throws IOException if the model file can not be read
     */
    public Node readDatabaseModel() throws SQLException, IOException
    {
        if( modelFile != null )
        {
            try( InputStream in = Files.newInputStream( modelFile.toPath() ) )
            {
                return NodeFactory.read( in );
            }
        }
        DatabaseInfos infos = getDatabaseInfos();
        String name = infos.getDBConnection().getDatabaseName();
        Connection con = infos.getDBConnection().getConnection();
        if( name != null )
        {
            if( !exists( con, name ) )
            {
                return null;
            }
            con.setCatalog( name );
        }
        return infos.readModel();
    }

    private static boolean exists( Connection con, String name ) throws SQLException
    {
        try( ResultSet rs = con.getMetaData().getCatalogs() )
        {
            while( rs.next() )
            {
                if( name.equalsIgnoreCase( rs.getString( 1 ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the structures of this side and merges them into one.
     *
     * @return the structure, null if this side has none
     * @throws IOException if a structure can not be read
     */
    public Node readStructure() throws IOException
    {
        Node structure = null;
        for( SupplierWithIOException<InputStream> source : sources )
        {
            try( InputStream in = source.get() )
            {
                Node node = NodeFactory.read( in );
                if( structure == null )
                {
                    structure = node;
                }
                else
                {
                    NodeFactory.merge( structure, node );
                }
            }
        }
        return structure;
    }

    /**
     * @return the product name of the database element in the structure to use, null to find it by the kind of
     *         database
     */
    public String getTargetDBMS()
    {
        return targetDBMS;
    }

    /**
     * Closes the connection if this description opened it.
     */
    public void close()
    {
        if( jdbc != null )
        {
            jdbc.close();
        }
    }
}
