package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

import java.sql.Connection;

import javax.annotation.Nullable;

import srv.automatic.Timer;

/**
 * Starts the server part of the plug-in: {@link #start()} registers the server's named commands on the command server
 * ({@value #DIALOG_SETTINGS}, {@value #SPRACH_LABELS}, {@value #AUTO_TEXT}, those of the {@link SpecialSqlCommandFactory}; the
 * trigger command is registered by the trigger handler)
 * and, once all plug-ins run, starts the scheduled cycle ({@link Timer}, the mail reading among it) on a thread of its
 * own; from then on the server counts as initialized. Until then it holds up the actions of its veto type.
 */
public class ServerInitializer implements ServerInitializerStatus, ServerPluginManagerListener, VetoPower
{
    /** The actions that have to wait until the server is initialized. */
    public static final VetoType            TYPE          = new VetoType( "HD Server Initialization", 100 );

    /** The name of the command that lists the auto texts of a user. */
    public static final String              AUTO_TEXT     = "AutoText";

    /** The name of the command that lists the settings of the dialogs (visibility and mandatory fields). */
    public static final String              DIALOG_SETTINGS = "DialogSettings";

    /** The name of the command that lists the labels of a language. */
    public static final String              SPRACH_LABELS = "SprachLabels";

    private static final ServerInitializer INSTANCE      = new ServerInitializer();

    private boolean                         started;

    private boolean                         pluginsRunning;

    private volatile boolean                initialized;

    private Thread                          execution;

    private Timer                           timer;

    private ServerInitializer()
    {
    }

    /**
     * @return the initializer of the server
     */
    public static ServerInitializer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Registers the named commands of the server and starts the scheduled cycle as soon as all plug-ins run (at once
     * if they already do).
     */
    public synchronized void start()
    {
        if( started )
        {
            return;
        }
        started = true;
        ServerUtilities.getJJServer().addCommand( DIALOG_SETTINGS, new DialogSettingsCommandFactory() );
        ServerUtilities.getJJServer().addCommand( SPRACH_LABELS, new SprachLabelsCommandFactory() );
        ServerUtilities.getJJServer().addCommand( AUTO_TEXT, new JavaCommandFactory() {
            @Override
            public JavaCommand prepareCommand( Connection con )
            {
                return new AutoTextCommand();
            }

            @Override
            public JavaCommand prepareCommand( Connection con, int resultSetType, int resultSetConcurrency )
            {
                return new AutoTextCommand();
            }
        } );
        SpecialSqlCommandFactory.register( ServerUtilities.getJJServer() );
        if( pluginsRunning || ServerPluginManager.getInstance().getState() == ServerPluginManagerState.RUNNING )
        {
            startTimer();
        }
    }

    /**
     * Starts the scheduled cycle once the plug-in manager runs all plug-ins.
     */
    @Override
    public synchronized void stateChanged( ServerPluginManagerState state )
    {
        pluginsRunning = state == ServerPluginManagerState.RUNNING;
        if( pluginsRunning && started )
        {
            startTimer();
        }
    }

    private void startTimer()
    {
        if( execution != null )
        {
            return;
        }
        execution = new Thread( () -> {
            // the constructor starts the cycle and waits for its first round
            Timer started = new Timer();
            synchronized( ServerInitializer.this )
            {
                if( execution != Thread.currentThread() )
                {
                    // interrupted while the first round ran
                    started.stopTimer();
                    return;
                }
                timer = started;
                initialized = true;
            }
            HDLogger.info( "Server initialized" );
        }, "ServerInitializer" );
        execution.setDaemon( true );
        execution.start();
    }

    /**
     * Stops what the start began: the scheduled cycle ends; the server no longer counts as initialized.
     */
    public void interruptExecution()
    {
        Timer running;
        synchronized( this )
        {
            running = timer;
            timer = null;
            execution = null;
            started = false;
            initialized = false;
        }
        if( running != null )
        {
            running.stopTimer();
        }
    }

    @Override
    public boolean isInitialized()
    {
        return initialized;
    }

    @Override
    public VetoType getType()
    {
        return TYPE;
    }

    @Override
    @Nullable
    public VetoSemaphore checkForVeto()
    {
        return initialized ? null : new VetoSemaphore( "The server is not initialized yet" );
    }
}
