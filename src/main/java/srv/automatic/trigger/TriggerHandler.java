package srv.automatic.trigger;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.jj.srv.JJServer;

import javax.annotation.Nullable;

import srv.ServerUtilities;

/**
 * The triggers: scripts the server runs on events. The trigger of type 4 (the action that creates a ticket) runs on
 * each new ticket through the command {@value #EXECUTE_NEW_TRIGGER}, which this handler registers on the server.
 */
public class TriggerHandler
{
    /** The type of the trigger of new tickets. */
    public static final int                   TYPE_NEW_TICKET     = 4;

    /** The name of the command that runs the trigger of new tickets. */
    public static final String                EXECUTE_NEW_TRIGGER = "ExecuteNewTrigger";

    private static final ConfigValue<String>  NEW_TICKET_SCRIPT   = new ConfigValue<>( HDConfigKeys.TRIGGER_NEW_TICKET );

    /**
     * Registers the command of the trigger of new tickets on the server's command server.
     */
    public TriggerHandler()
    {
        this( ServerUtilities.getJJServer() );
    }

    /**
     * Registers the command of the trigger of new tickets on a command server.
     *
     * @param server the command server
     */
    public TriggerHandler( JJServer server )
    {
        server.addCommand( EXECUTE_NEW_TRIGGER, new ExecuteNewTriggerCommandFactory() );
    }

    /**
     * @param type the type of a trigger
     * @return the script of the trigger, null if none is set
     */
    @Nullable
    public static String getTrigger( int type )
    {
        if( type != TYPE_NEW_TICKET )
        {
            return null;
        }
        String script = NEW_TICKET_SCRIPT.get();
        return script == null || script.isBlank() ? null : script;
    }
}
