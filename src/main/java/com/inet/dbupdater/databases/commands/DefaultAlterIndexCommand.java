package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.BaseAlterColumnCommand.ReferenceNodeData;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

/**
 * Changes a index. Since most databases do not support changes on index all "incompatible" actions will result in a DROP
 * INDEX/CREATE INDEX command sequence.
 */
public class DefaultAlterIndexCommand implements ITableCommand
{
    private DatabaseInfos  dbInfo;

    private final Node name;

    private String                     statement;

    private final DefaultCommandSyntax syntax;

    /**
     * Create a command for a given alter-table node
     *
     * @param dbInfo the target database that handles the syntax
     * @param syntax the syntax of the search action
     * @param tableName the name of the parent table
     */
    public DefaultAlterIndexCommand( DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName )
    {
        this.syntax = syntax;
        this.name = tableName;
        this.dbInfo = dbInfo;
    }

    @Override
    public TIME getEvaluationTime()
    {
        return TIME.alterstructure;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException
    {
        // The index name is read from this parameter, and the same key is passed to the factory so
        // it finds the index name the same way.
        String refName = IDatabaseInfos.INDEX_PARAM.index_name.toString();
        statement = "";
        // Some databases need the table in the DROP clause. Without it the statement starts with "
        // DROP", including the leading space.
        if( syntax.useTableNameOnDropIndex() )
        {
            statement = "ALTER TABLE " + ( (ISchemaNode)name ).getSourceName( dbInfo );
        }
        // Example: "ALTER TABLE <table> DROP <drop keyword> <quoted index name>". The keyword
        // comes from the syntax, and the name is quoted for the target database.
        statement += " DROP " + syntax.getDropNameOnDropIndex() + " " + dbInfo.getQuote( element.getParameter( refName ) );
        // The factory command for the same action at addreferences time is combined with this one
        // by createCommandList.
        IComposedCommand command = dbInfo.getCommandFactory()
                                         .getCommand( action, TAG.index, TIME.addreferences, name, refName );
        return IComposedCommand.createCommandList( command, element, action );
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action )
    {
        // Only alter actions on index nodes flagged as primary key are accepted. A null element,
        // or any other parameter value than "true", is rejected.
        if( action == COMMAND_TYPE.alter && element != null && element.getName() == NodeFactory.TAG.index
            && "true".equals( element.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.toString() ) ) )
        {
            return true;
        }
        return false;
    }

    @Override
    public int execute() throws SQLException
    {
        // Runs the statement built by the last addDataset call. Before the first call the
        // statement is null.
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    @Override
    public String getSqlStatement()
    {
        return statement;
    }

    /**
     * Checks if there are any references on a index that exists on source and target differently and unbinds any
     * references and rebinds them if desired.
     *
     * @param indexElement the index whose references are checked
     * @param commandsToWrap the command to wrap
     * @return the updated command list
     * @throws SQLException if creating the reference commands fails
     */
    public List<IComposedCommand> wrapInReferenceUnbind( Node indexElement, List<IComposedCommand> commandsToWrap )
                    throws SQLException
    {
        ICommandFactory factory = dbInfo.getCommandFactory();
        // False restricts the search to references on the index column, not all references on the
        // table.
        List<ReferenceNodeData> allRefs = getAllRefs( indexElement, false );
        if( !allRefs.isEmpty() )
        {
            List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
            IComposedCommand dropRef;
            // All references are dropped before the wrapped commands run. Otherwise the index they
            // depend on could not be dropped or recreated.
            for( ReferenceNodeData ref : allRefs )
            {
                dropRef = factory.getCommand( COMMAND_TYPE.alter, TAG.reference, TIME.dropreferences,
                                              ref.getRefNode().getParent(), null );
                commands.add( dropRef );
                IComposedCommand.addToList( commands, dropRef.addDataset( ref.getRefNode(), COMMAND_TYPE.remove ) );
            }
            commands.addAll( commandsToWrap );
            IComposedCommand addRef;
            // Only references that exist in both models are recreated after the wrapped commands.
            // References of tables removed from the target stay dropped.
            for( ReferenceNodeData ref : allRefs )
            {
                if( !ref.isReCreate() )
                {
                    continue;
                }
                addRef = factory.getCommand( COMMAND_TYPE.alter,
                                             TAG.reference, TIME.addreferences, ref.getRefNode().getParent(), null );
                commands.add( addRef );
                IComposedCommand.addToList( commands, addRef.addDataset( ref.getRefNode(), COMMAND_TYPE.create ) );
            }
            return commands;
        }
        // With no references the wrapped list is returned unchanged.
        return commandsToWrap;
    }

    /**
     * Gets all references that point to the table, where the index is defined, and that have to be unbound
     *
     * @param index the index whose table and column are referenced
     * @param onTable true to match all references on the table regardless of the index column
     * @return ReferenceNodeData that holds if the node should also be rebinded
     */
    protected List<ReferenceNodeData> getAllRefs( Node index, boolean onTable )
    {
        /*
         * all references to pktable and, if not on table, to pkcolumn
         */
        String refColumn = onTable ? null : index.getParameter( IDatabaseInfos.INDEX_PARAM.column_name.name() );
        String refTable = index.getParent().getParameter( IDatabaseInfos.TABLE_PARAM.name.name() );
        Node thisTable = index.getParent();
        Node database = thisTable.getParent();
        // toMap throws IllegalStateException if two tables share a name. Names are compared
        // exactly here, but case-insensitively in getReferenceBind.
        Map<String, Node> allTablesSource = database.getDiffSource().getChildren( TAG.table ).stream()
                                                    .collect( Collectors.toMap(
                                                                                node -> node.getParameter( IDatabaseInfos.TABLE_PARAM.name.name() ),
                                                                                item -> item ) );
        Map<String, Node> allTablesTarget = database.getDiffTarget().getChildren( TAG.table ).stream()
                                                    .collect( Collectors.toMap(
                                                                                node -> node.getParameter( IDatabaseInfos.TABLE_PARAM.name.name() ),
                                                                                item -> item ) );
        Map<String, Node> sourceRefs = new HashMap<String, Node>();
        List<ReferenceNodeData> refs = new ArrayList<ReferenceNodeData>();
        Node ref;
        for( Entry<String, ? extends Node> table : allTablesSource.entrySet() )
        {
            ref = getReferenceBind( table.getValue(), refColumn, refTable );
            if( ref == null )
            {
                continue;
            }
            // A table missing from the target yields a reference that is dropped but not
            // recreated.
            if( allTablesTarget.containsKey( table.getKey() ) )
            {
                // Keyed by foreign key name. A later reference with the same name replaces the
                // earlier one.
                sourceRefs.put( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() ), ref );
            }
            else
            {
                refs.add( new ReferenceNodeData( ref, false ) );
            }
        }
        Map<String, Node> targetRefs = new HashMap<String, Node>();
        for( Node table : allTablesTarget.values() )
        {
            ref = getReferenceBind( table, refColumn, refTable );
            if( ref != null )
            {
                targetRefs.put( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.fk_name.name() ), ref );
            }
        }
        // A source reference is returned for recreation only if some target table has a reference
        // with the same foreign key name. Otherwise it is not returned at all.
        for( Entry<String, Node> e : sourceRefs.entrySet() )
        {
            if( targetRefs.containsKey( e.getKey() ) )
            {
                refs.add( new ReferenceNodeData( e.getValue(), true ) );
            }
        }
        return refs;
    }

    private Node getReferenceBind( Node table, String refColumn, String refTable )
    {
        List<? extends Node> refs = table.getChildren( TAG.reference );
        if( refs == null || refs.size() == 0 )
        {
            return null;
        }
        for( Node ref : refs )
        {
            // A null refColumn matches references on any column of the table.
            if( refColumn != null
                && !refColumn.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.pkcolumn_name.name() ) ) )
            {
                continue;
            }
            if( refTable.equalsIgnoreCase( ref.getParameter( IDatabaseInfos.REFERENCE_PARAM.pktable_name.name() ) ) )
            {
                // Only the first matching reference of a table is returned, even when several
                // point to the same primary table.
                return ref;
            }
        }
        return null;
    }
}
