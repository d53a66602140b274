package com.inet.helpdesk.core.ticketmanager.model;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The changes of auto texts in the event log of the templates ("helpdesktemplate"), with the current user. The
 * messages are "eventlog.&lt;constant&gt;" of {@link Tickets#MSG}; the data names the auto text.
 */
public enum AutoTextEventLog
{
    /**
     * An auto text was added.
     */
    AutoTextAdded,
    /**
     * An auto text was changed.
     */
    AutoTextChanged,
    /**
     * An auto text was deleted.
     */
    AutoTextDeleted;

    private static final EventLog<AutoTextEventLog> EVENT_LOG = EventLog.register( "helpdesktemplate" );

    /**
     * Logs the event for an auto text.
     *
     * @param vo the auto text
     */
    public void log( AutoTextVO vo )
    {
        log( vo, Tickets.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), vo.getLabel() ), null );
    }

    /**
     * Logs the change of an auto text whose label was changed.
     *
     * @param vo the changed auto text
     * @param oldLabel the label before the change
     */
    public void log( AutoTextVO vo, String oldLabel )
    {
        log( vo, Tickets.MSG.getMsg( Locale.getDefault(), "eventlog." + name() + ".renamed", oldLabel, vo.getLabel() ), oldLabel );
    }

    private void log( AutoTextVO vo, String msg, String oldLabel )
    {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put( "Label", vo.getLabel() );
        if( oldLabel != null )
        {
            data.put( "OldLabel", oldLabel );
        }
        data.put( "Group", vo.getGroupLabel() );
        data.put( "Shortcut", vo.getShortcut() );
        EVENT_LOG.log( this, UserManager.getInstance().getCurrentUserAccount(), msg, new Json().toJson( data ), vo.getLabel() );
    }
}
