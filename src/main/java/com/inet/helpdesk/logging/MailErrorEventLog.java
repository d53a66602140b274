package com.inet.helpdesk.logging;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The events of the mail error log "helpdeskmail": failures while reading and sending mails.
 */
public enum MailErrorEventLog
{
    /**
     * The mails of an account could not be fetched.
     */
    EmailsCouldNotBeFetched,
    /**
     * The connection to an account works again after a failure.
     */
    ConnectionRestored,
    /**
     * A mail sent by the server came back as undelivered.
     */
    EmailBouncedAfterSending,
    /**
     * A mail could not be sent.
     */
    EmailCouldNotBeSent;

    /**
     * The texts of the mail error log.
     */
    public static final I18nMessages MSG = TicketEventLog.MSG;

    private static final EventLog<MailErrorEventLog> EVENT_LOG = EventLog.register( "helpdeskmail" );

    /**
     * Logs an event of this type. The event's data holds the account and the error message, the
     * two columns of the mail error log.
     *
     * @param account the mail account the event is about, shown by its display string; null when no
     *            account is involved, as for sending
     * @param errorMessage the error message, may be null
     */
    public void log( @Nullable EmailAccount account, @Nullable String errorMessage )
    {
        String accountName = account == null ? "" : account.getDisplayString();
        String error = errorMessage == null ? "" : errorMessage;
        Map<String, String> data = new LinkedHashMap<>();
        data.put( "account", accountName );
        data.put( "errorMsg", error );
        String msg = MSG.getMsg( Locale.getDefault(), "eventlog.mail." + name(), accountName, error );
        EVENT_LOG.log( this, UserManager.getInstance().getCurrentUserAccount(), msg, new Json().toJson( data ), accountName );
    }
}
