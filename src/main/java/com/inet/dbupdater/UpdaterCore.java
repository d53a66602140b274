package com.inet.dbupdater;

import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.COLUMN_PARAM;
import com.inet.dbupdater.databases.commands.DefaultCopyTableCommand;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.model.Diff;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Brings a database to the state of a structure: {@link #prepare()} compares the current database with the structure
 * and builds the commands, {@link #execute()} runs them. If the target side has a database of its own, the current
 * database is migrated: the target database is created or updated and the rows of the current one are copied.
 */
public class UpdaterCore
{
    private static final Logger         LOGGER     = LogManager.getLogger( "DBUpdater" );

    private final StateDescription      current;

    private final StateDescription      target;

    private final List<UpdaterListener> listeners  = new ArrayList<>();

    private final List<IDatabaseCommand> commands  = new ArrayList<>();

    private final List<Exception>       exceptions = new ArrayList<>();

    /**
     * Creates an updater.
     *
     * @param current the database as it is
     * @param target the wanted structure, with a database of its own for a migration
     */
    public UpdaterCore( StateDescription current, StateDescription target )
    {
        this.current = current;
        this.target = target;
    }

    /**
     * @param listener is told the progress of {@link #execute()}
     */
    public void addUpdaterListener( UpdaterListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Reads the database and the structure and builds the commands of the update.
     *
     * @throws SQLException if the database or the structure can not be read
     */
    public void prepare() throws SQLException
    {
        try
        {
            StateDescription changed = target.hasDatabase() ? target : current;
            DatabaseInfos infos = changed.getDatabaseInfos();
            Node structure = target.readStructure();
            if( structure == null )
            {
                throw new IllegalStateException( "DB-Update: the target has no structure" );
            }
            Node diff = new Diff( changed.readDatabaseModel(), structure, infos, infos, target.getTargetDBMS() ).run();
            collect( diff, infos.getCommandFactory() );
            if( changed == target )
            {
                addCopyCommands( diff.getDiffTarget(), current.getDatabaseInfos(), current.readDatabaseModel(), infos );
            }
            commands.sort( Comparator.comparing( IDatabaseCommand::getEvaluationTime ) );
        }
        catch( IOException e )
        {
            close();
            throw new SQLException( "DB-Update: the structure can not be read", e );
        }
        catch( SQLException | RuntimeException e )
        {
            close();
            throw e;
        }
    }

    /**
     * Builds the commands of a diff: the new database, the new tables with all their parts, and the new or changed
     * parts of the existing tables.
     */
    private void collect( Node diff, ICommandFactory factory ) throws SQLException
    {
        if( diff.getAction() != null )
        {
            commands.addAll( factory.getCommands( diff ) );
        }
        for( Node table : diff.getChildren( TAG.table ) )
        {
            if( table.getAction() == COMMAND_TYPE.create )
            {
                commands.addAll( factory.getCommands( table ) );
            }
            else if( table.getAction() != null )
            {
                for( Node child : table.getAllChildren() )
                {
                    commands.addAll( factory.getCommands( child ) );
                }
            }
        }
    }

    private void addCopyCommands( Node targetDatabase, DatabaseInfos sourceInfos, Node sourceModel, DatabaseInfos targetInfos )
    {
        if( sourceModel == null )
        {
            return;
        }
        for( Node table : targetDatabase.getChildren( TAG.table ) )
        {
            Node sourceTable = sourceModel.findChildMatching( table.getKey(), TAG.table );
            if( sourceTable == null )
            {
                continue;
            }
            List<String> columns = new ArrayList<>();
            for( Node column : table.getChildren( TAG.column ) )
            {
                Node sourceColumn = sourceTable.findChildMatching( column.getKey(), TAG.column );
                if( sourceColumn != null )
                {
                    columns.add( sourceColumn.getParameter( COLUMN_PARAM.column_name.name() ) );
                }
            }
            if( !columns.isEmpty() )
            {
                commands.add( new DefaultCopyTableCommand( sourceInfos, targetInfos, sourceTable.getKey(), columns ) );
            }
        }
    }

    /**
     * Runs the commands built by {@link #prepare()} until one fails, then closes the connections it opened.
     *
     * @return true if all commands ran
     */
    public boolean execute()
    {
        try
        {
            for( int i = 0; i < commands.size(); i++ )
            {
                IDatabaseCommand command = commands.get( i );
                for( UpdaterListener listener : listeners )
                {
                    listener.commandStarted( command, i, commands.size() );
                }
                LOGGER.debug( "DB-Update: " + command.getSqlStatement() );
                command.execute();
            }
            return true;
        }
        catch( SQLException | RuntimeException e )
        {
            LOGGER.error( e );
            exceptions.add( e );
            return false;
        }
        finally
        {
            close();
        }
    }

    /**
     * @return the exceptions that stopped {@link #execute()}
     */
    public List<Exception> getCatchedExceptions()
    {
        return exceptions;
    }

    private void close()
    {
        current.close();
        target.close();
    }
}
