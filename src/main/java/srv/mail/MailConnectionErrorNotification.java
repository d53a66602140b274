/*
 * Builds notifications about failed or restored mail account connections for the CONFIGURATION and
 * TICKET_RESOURCES_READ_WRITE permissions. Each account maps to a GUID derived from its account
 * name, host and port, so repeated errors for one account reuse one id. Creating a notification
 * marks its id as used in the current round. clearUnusedErrors then unregisters the generators
 * whose ids were used in the previous round but not in this one, and starts a new round. An empty
 * error message gives a non-critical restored notice; any other message gives a critical failure
 * notice.
 */
package srv.mail;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.permissions.Permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MailConnectionErrorNotification extends PermissionNotificationGenerator
{
	/**
	 * Two generations of ids: those of the previous round and those created since the last
	 * clearUnusedErrors call; both are static, so every instance shares them.
	 */
	private static Set<GUID> PREVIOUS_ERROR_IDS = new HashSet<GUID>();
	private static Set<GUID> USED_ERROR_IDS = new HashSet<GUID>();

	private GUID id;
	private String emailAccountDisplayString;
	private String emailAccountHostString;
	private String errorMessage;

	private long creationTimeStamp;

	public MailConnectionErrorNotification( EmailAccount postfach, String errorMessage )
	{
		super( Permission.CONFIGURATION, HdPermissions.TICKET_RESOURCES_READ_WRITE );
		this.errorMessage = errorMessage;
		this.id = getNotificationIdFor( postfach );
		this.emailAccountDisplayString = postfach.getDisplayString();
		this.emailAccountHostString = postfach.getHost();
		USED_ERROR_IDS.add( id );
		this.creationTimeStamp = System.currentTimeMillis();
	}

	public String getPeriodKey()
	{
		// A null or blank message gives an empty key; otherwise display string and host are
		// joined, and a null host adds the text "null".
		if( errorMessage == null || errorMessage.isBlank() )
		{
			return "";
		}
		return emailAccountDisplayString + emailAccountHostString;
	}

	public GUID getId()
	{
		return id;
	}

	@Override
	public Notification createNotification()
	{
		if( "".equals( errorMessage ) )
		{
			String title = LocalizationImpl.getStaticInstance().getTranslation( "MAIL_CONNECT_RESTORED", new Object[]{ emailAccountDisplayString } );
			String message = "";
			Notification notification = new Notification( title, message );
			notification.setCritical( false );
			return notification;
		}
		String title = LocalizationImpl.getStaticInstance().getTranslation( "MAIL_CONNECT_FAIL", new Object[]{ emailAccountDisplayString } );
		Notification notification = new Notification( title, errorMessage );
		notification.setCritical( true );
		return notification;
	}

	public static GUID getNotificationIdFor( EmailAccount postfach )
	{
		// Null account or host fall back to fixed numbers; for example, with both null and port 0
		// the value is 723 + 31*23684 + 13*3564567 = 47074298, and int overflow wraps silently.
		int hashcodeAccount = postfach.getAccount() == null ? 23684 : postfach.getAccount().hashCode();
		int hashcodeHost = postfach.getHost() == null ? 3564567 : postfach.getHost().hashCode();
		int hashcodeComp = 723 + 31 * hashcodeAccount + 11 * postfach.getPort() + 13 * hashcodeHost;
		return GUID.generateFor( hashcodeComp );
	}

	public static void clearUnusedErrors()
	{
		List<GUID> toRemove = new ArrayList<GUID>( PREVIOUS_ERROR_IDS );
		toRemove.removeAll( USED_ERROR_IDS );
		for( GUID guid : toRemove )
		{
			NotificationManager.getInstance().unregisterGenerator( guid );
		}
		// The used set becomes the previous set, so an id stays registered only if it is created
		// again in each round between two calls.
		PREVIOUS_ERROR_IDS = USED_ERROR_IDS;
		USED_ERROR_IDS = new HashSet<GUID>();
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public long getCreationTimeStamp()
	{
		return creationTimeStamp;
	}

	public String getGroupingKey()
	{
		return "helpdesk.notification.email.errors";
	}

}
