package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class makes the difference between two ISchemaNodes.
 */
public class Diff
{

    /**
     * A constant String indicating that the node has been removed.
     */
    public static final String REMOVED = "#removed#";

    private Node root;

    private Node sourceModel;

    private Node targetModel;

    private String targetDBMS = null;

    private final DatabaseInfos sourceInfos;

    private final DatabaseInfos targetInfos;

    private final IModelComparator comparator;

    /**
     * Start a Diff on the given source and target {@link ISchemaNode ISchemaNodes}. Please keep in mind that the node
     * should be {@link NodeFactory.TAG#database} or {@link NodeFactory.TAG#dbupdater}.
     *
     * @param source ISchemaNode for the source. Can be null. In this case the resulting diff will be equal to the
     *            target.
     * @param target ISchemaNode of the target. Must be not null
     * @throws IllegalArgumentException if target is null
     * @see #Diff(Node, Node, DatabaseInfos, DatabaseInfos, String, IModelComparator)
     */
    public Diff( Node source, Node target )
    {
        // Without database infos, findDatabaseByType returns null, so a dbupdater root can only be
        // resolved through findChildMatching.
        sourceInfos = null;
        targetInfos = null;
        if( target == null )
        {
            throw new IllegalArgumentException( "Cannot start a database diff without a target state!" );
        }
        sourceModel = source;
        targetModel = target;
        comparator = new DiffComparator();
    }

    /**
     * Start a Diff on the given source and target {@link ISchemaNode ISchemaNodes}. Please keep in mind that the node
     * should be {@link NodeFactory.TAG#database} or {@link NodeFactory.TAG#dbupdater}.
     *
     * @param source ISchemaNode for the source. Can be null. In this case the resulting diff will be equal to the
     *            target. This node and all others that are created during the diff operation will be changed and copied
     *            by the diff!
     * @param target ISchemaNode of the target. Must be not null. The target is only read during the diff operation and
     *            will not be changed!
     * @param sourceInfo the source database infos that are active during the diff operation
     * @param targetInfos the target that was used to create the schema
     * @param targetDBMS normally null but required for additional target databases
     * @throws IllegalArgumentException if target is null
     * @see #Diff(Node, Node, DatabaseInfos, DatabaseInfos, String, IModelComparator)
     */
    public Diff( Node source, Node target, DatabaseInfos sourceInfo, DatabaseInfos targetInfos, String targetDBMS )
    {
        this( source, target, sourceInfo, targetInfos, targetDBMS, new DiffComparator() );
    }

    /**
     * Start a Diff on the given source and target {@link ISchemaNode ISchemaNodes}. Please keep in mind that the node
     * should be {@link NodeFactory.TAG#database} or {@link NodeFactory.TAG#dbupdater}.
     *
     * @param source ISchemaNode for the source. Can be null. In this case the resulting diff will be equal to the
     *            target. This node and all others that are created during the diff operation will be changed and copied
     *            by the diff!
     * @param target ISchemaNode of the target. Must be not null. The target is only read during the diff operation and
     *            will not be changed!
     * @param sourceInfo the source database infos that are active during the diff operation
     * @param targetInfos the target that was used to create the schema
     * @param targetDBMS normally null but required for additional target databases
     * @param comparator the comparator will be used to compare the source and target model
     * @throws IllegalArgumentException if target is null
     */
    public Diff( Node source, Node target, DatabaseInfos sourceInfo, DatabaseInfos targetInfos, String targetDBMS,
                 IModelComparator comparator )
    {
        this.sourceInfos = sourceInfo;
        this.targetInfos = targetInfos;
        if( target == null )
        {
            throw new IllegalArgumentException( "Cannot start a database diff without a target state!" );
        }
        sourceModel = source;
        targetModel = target;
        this.targetDBMS = targetDBMS;
        this.comparator = comparator;
    }

    /**
     * Starts the producing of the schemadiff.
     *
     * @return the calculated diff
     */
    public Node run()
    {
        // When prepare already set the result, the comparator is not called.
        if( prepare() )
        {
            return root;
        }
        return comparator.compare( sourceModel, targetModel, sourceInfos, targetInfos );
    }

    /**
     * Check and parse all possible inputs to a valid model that can be used to create a diff
     *
     * @return true if the result is already set as root and no comparison is needed
     */
    private boolean prepare()
    {
        if( targetModel == null )
        {
            root = sourceModel.createEmptyClone();
            return true;
        }
        // check and decode the source and target element. The root must be a
        // database or a db-updater
        TAG targetName = targetModel.getName();
        TAG sourceName = sourceModel != null ? sourceModel.getName() : null;
        // Throws only if the target is neither database nor dbupdater and the source is non-null
        // with a different tag. Equal tags of another kind pass on to the type check below.
        if( targetName != TAG.database && targetName != TAG.dbupdater && sourceName != targetName && sourceName != null )
        {
            throw new IllegalArgumentException( "The diff operation requires a dbupdater- or a database-element as diff root" );
        }

        // With no source, the result is a copy of the target database. It is looked up inside a
        // dbupdater root, first by targetDBMS, then by database type.
        if( sourceModel == null )
        {
            Node newTarget = targetModel;
            if( targetName != TAG.database )
            {
                newTarget = targetModel.findChildMatching( targetDBMS, NodeFactory.TAG.database );
                if( newTarget == null )
                {
                    newTarget = findDatabaseByType( targetModel, targetInfos );
                }
                if( newTarget == null )
                {
                    throw new IllegalArgumentException( "The diff operation could not find a valid target state" );
                }
            }
            root = newTarget.replicate( 0 );
            return true;
        }

        if( sourceName != TAG.database && sourceName != TAG.dbupdater && sourceName != targetName && sourceName != null )
        {
            throw new IllegalArgumentException( "The diff operation requires a dbupdater- or a database-element as diff root" );
        }

        // A dbupdater source is narrowed to its database child, so the key lookup below always
        // reads from a database-level node.
        if( sourceName == TAG.dbupdater )
        {
            Node newSource = sourceModel.findChildMatching( targetDBMS, NodeFactory.TAG.database );
            if( newSource == null )
            {
                newSource = findDatabaseByType( sourceModel, sourceInfos );
            }
            if( newSource == null )
            {
                throw new IllegalArgumentException( "The diff operation could not find a valid source state" );
            }
            sourceModel = newSource;
        }
        // The first key parameter of the source holds the DBMS name. The same key is read on the
        // target in the last check.
        String databaseKey = sourceModel.getKeyParamNames()[0];
        // we only check the target for match to source
        String sourceDBMS = sourceModel.getParameter( databaseKey );

        if( targetName == TAG.dbupdater )
        {
            // An explicit targetDBMS wins over the source's DBMS name. A source without a DBMS
            // name also falls back to it.
            if( sourceDBMS == null || targetDBMS != null )
            {
                sourceDBMS = targetDBMS;
            }
            Node newTarget = targetModel.findChildMatching( sourceDBMS, NodeFactory.TAG.database );
            if( newTarget == null )
            {
                newTarget = findDatabaseByType( targetModel, targetInfos );
            }
            if( newTarget == null )
            {
                throw new IllegalArgumentException( "The diff operation could not find a valid target state" );
            }
            targetModel = newTarget;
        }
        else if( targetName == TAG.database )
        {
            // all is valid
        }
        else if( DatabaseInfoFactory.getDatabaseType( sourceDBMS ) != DatabaseInfoFactory.getDatabaseType( targetModel.getParameter( databaseKey ) ) )
        {
            // Reached when both roots share a tag other than database or dbupdater, and their DBMS
            // names map to different database types.
            throw new IllegalArgumentException( "There is no valid target model for the DBMS type '" + sourceDBMS + "'" );
        }
        return false;
    }

    /**
     * Professional guess which database in the dbupdater is matching the current infos type. But it will not guarantee
     * the match.
     *
     * @param rootNode A root node which contains the database elements. Like the DBUpdater-Tag
     * @param dbInfos The DatabaseInfos of some open database connection to guess the correct target
     *
     * @return A guess which database-node is equal of nearly the same type. Or null if there is no database with the
     *         same database type.
     */
    public static Node findDatabaseByType( Node rootNode, DatabaseInfos dbInfos )
    {
        if( rootNode == null || dbInfos == null )
        {
            return null;
        }

        Connection connection = dbInfos.getDBConnection().getConnection();
        // Without a connection, the general type cannot be mapped to a product, so no guess is
        // made.
        if( connection == null && dbInfos.getDBMSTypeName().equals( "GENERAL" ) )
        {
            // without a connection the general type cannot be matched to a product name
            return null;
        }
        try
        {
            // A live connection is preferred. Otherwise the type is derived from the configured
            // DBMS type name.
            int type = ( connection != null
                                            ? DatabaseInfoFactory.getDatabaseType( connection )
                                            : DatabaseInfoFactory.getDatabaseType( dbInfos.getDBMSTypeName() ) );

            // The first child whose productname maps to the same type wins. Children without
            // productname are skipped, so order decides between several matches.
            for( Node dbNode : rootNode.getAllChildren() )
            {
                String name = dbNode.getParameter( "productname" );
                if( name != null )
                {
                    int nodeType = DatabaseInfoFactory.getDatabaseType( name );

                    if( nodeType == type )
                    {
                        return dbNode;
                    }
                }
            }
        }
        catch( SQLException e )
        {
            // just don't find it
        }

        return null;

    }
}
