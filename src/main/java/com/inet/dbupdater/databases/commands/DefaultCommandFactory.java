/*
 * Turns nodes of a diff into commands in the dialect of one database. getCommands decides, from
 * the node's tag and action, which commands are needed and in which phases, and getCommand builds
 * each single command from tag, type and phase. Every command is then filled through
 * IComposedCommand.createCommandList, which calls its addDataset and appends any further commands
 * it returns after it. All commands share the DatabaseInfos given at construction, which supplies
 * the syntax, quoting and, for the database tag, the command itself.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the commands for a database in the dialect of its {@link DatabaseInfos}.
 */
public class DefaultCommandFactory implements ICommandFactory
{
    private final DatabaseInfos dbInfo;

    /**
     * Creates the factory.
     *
     * @param dbInfo the database the commands run on
     */
    public DefaultCommandFactory( DatabaseInfos dbInfo )
    {
        this.dbInfo = dbInfo;
    }

    @Override
    public IComposedCommand getCommand( COMMAND_TYPE type, TAG tag, TIME time, Node parent, String refName )
    {
        DefaultCommandSyntax syntax = dbInfo.getSyntax();
        switch( tag )
        {
            case database:
                return dbInfo.createDatabaseCommand( parent );
            case table:
                return new DefaultCreateTableCommand( dbInfo, syntax, parent );
            case column:
                // Only alter gives a column-alter command; every other type, remove included,
                // falls through to the add-column command.
                return type == COMMAND_TYPE.alter ? new BaseAlterColumnCommand( dbInfo, syntax, parent ) : new DefaultAddColumnCommand( dbInfo, syntax, parent );
            case index:
                // Index choice: remove always drops; alter only alters in the alterstructure
                // phase; anything else, alter in another phase included, creates the index, with
                // refName naming the parameter that holds its name.
                if( type == COMMAND_TYPE.remove )
                {
                    return new DefaultDropIndexCommand( dbInfo, syntax, parent, time );
                }
                if( type == COMMAND_TYPE.alter && time == TIME.alterstructure )
                {
                    return new DefaultAlterIndexCommand( dbInfo, syntax, parent );
                }
                return new DefaultCreateIndexCommand( dbInfo, syntax, parent, time, refName );
            case reference:
                return new DefaultReferenceCommand( dbInfo, syntax, parent, time );
            case row:
                return new DefaultInsertRowsCommand( dbInfo, syntax, parent );
            // Tags not listed here throw, so the default branch of getCommands also fails for such
            // a tag.
            default:
                throw new IllegalArgumentException( "No command for " + tag );
        }
    }

    @Override
    public List<IComposedCommand> getCommands( Node element ) throws SQLException
    {
        COMMAND_TYPE action = element.getAction();
        Node parent = element.getParent();
        switch( element.getName() )
        {
            case database:
                // The database node is passed as its own parent, and the command runs in the
                // createdatabase phase.
                return IComposedCommand.createCommandList( getCommand( action, TAG.database, TIME.createdatabase, element, null ), element, action );
            case index:
                if( action == COMMAND_TYPE.alter )
                {
                    // The alter command is built with the table as parent and only asked whether
                    // it accepts the element; its statement is built later, inside
                    // createCommandList.
                    IComposedCommand alter = getCommand( action, TAG.index, TIME.alterstructure, parent, null );
                    if( alter.accepts( element, action ) )
                    {
                        // a changed primary key: drop it, add it again, and unbind the foreign keys on it meanwhile
                        return ( (DefaultAlterIndexCommand)alter ).wrapInReferenceUnbind( element, IComposedCommand.createCommandList( alter, element, action ) );
                    }
                    // Not accepted: the index is replaced by a drop command followed by a create
                    // command, both in alterstructure, so the old definition is gone before the
                    // new one is added under its name.
                    List<IComposedCommand> commands = IComposedCommand.createCommandList( getCommand( COMMAND_TYPE.remove, TAG.index, TIME.alterstructure, parent, null ), element, COMMAND_TYPE.remove );
                    commands.addAll( IComposedCommand.createCommandList( getCommand( COMMAND_TYPE.create, TAG.index, TIME.alterstructure, parent, null ), element, COMMAND_TYPE.create ) );
                    return commands;
                }
                return IComposedCommand.createCommandList( getCommand( action, TAG.index, TIME.alterstructure, parent, null ), element, action );
            case reference:
                List<IComposedCommand> commands = new ArrayList<>();
                // Foreign keys are never altered in place: create gives only an add, remove only a
                // drop, and alter both, for example [drop in dropreferences, add in
                // addreferences].
                if( action != COMMAND_TYPE.create )
                {
                    commands.addAll( IComposedCommand.createCommandList( getCommand( COMMAND_TYPE.remove, TAG.reference, TIME.dropreferences, parent, null ), element, COMMAND_TYPE.remove ) );
                }
                if( action != COMMAND_TYPE.remove )
                {
                    commands.addAll( IComposedCommand.createCommandList( getCommand( COMMAND_TYPE.create, TAG.reference, TIME.addreferences, parent, null ), element, COMMAND_TYPE.create ) );
                }
                return commands;
            default:
                // Table, column and row nodes land here; the alterstructure phase passed is
                // ignored for them, because their commands fix their own phase.
                return IComposedCommand.createCommandList( getCommand( action, element.getName(), TIME.alterstructure, parent, null ), element, action );
        }
    }
}
