package srv.automatic;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.permissions.Permission;

import java.util.Date;
import java.util.List;

import srv.WriteThreadDump;
import srv.controller.UserSession;

/**
 * Deals with a hanging cycle of the scheduled tasks: the watchdog of the cycle creates one when a cycle did not end
 * within a cycle's time. The first check logs the connected desktop clients, writes a thread dump and raises a critical
 * notification for the administrators; when the cycle goes on, the notification is withdrawn.
 */
public class AutoProcessErrorHandler
{
    /** The id of the notification of a hanging cycle. */
    public static final GUID          NOTIFICATION_ID = GUID.generateFor( "helpdesk.timer.blocked" );

    private static final I18nMessages MSG             = new I18nMessages( "srv.automatic.i18n.LanguageResources", AutoProcessErrorHandler.class );

    private final long                since           = System.currentTimeMillis();

    private boolean                   reported;

    /**
     * Called each cycle's time while the cycle hangs.
     *
     * @param sessions the sessions of the connected desktop clients
     */
    public synchronized void checkConnectedUsers( List<UserSession> sessions )
    {
        if( reported )
        {
            return;
        }
        reported = true;
        StringBuilder users = new StringBuilder();
        for( UserSession session : sessions )
        {
            users.append( "\n\t" ).append( session ).append( ", open tickets: " ).append( session.getCountOfOpenOrders() );
        }
        HDLogger.error( "The scheduled tasks hang since " + new Date( since ) + "; connected desktop clients: " + sessions.size() + users );
        new WriteThreadDump();
        String message = MSG.getMsg( "timer.blocked.message", new Date( since ), Integer.valueOf( sessions.size() ) );
        NotificationManager.getInstance().registerGenerator( new PermissionNotificationGenerator( Permission.CONFIGURATION ) {
            @Override
            public GUID getId()
            {
                return NOTIFICATION_ID;
            }

            @Override
            public String getPeriodKey()
            {
                return String.valueOf( since );
            }

            @Override
            public Notification createNotification()
            {
                Notification notification = new Notification( MSG.getMsg( "timer.blocked.title" ), message );
                notification.setCritical( true );
                return notification;
            }
        } );
    }

    /**
     * Called when the hanging cycle has ended: the notification is withdrawn.
     */
    public synchronized void blockadeReversed()
    {
        if( reported )
        {
            HDLogger.info( "The scheduled tasks run again after hanging since " + new Date( since ) );
            NotificationManager.getInstance().unregisterGenerator( NOTIFICATION_ID );
        }
    }
}
