package srv.mail;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.notification.EmailErrorNotificationGroup;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import srv.controller.UserSession;

/**
 * Reports an error while reading the mails of an account to the supporters: it raises a critical notification for the
 * supporters, one per account that an error of another text replaces, and logs which of the connected desktop users
 * belong to the resource of the account. The work is done in the constructor; the mail reader creates it on a thread
 * of its own.
 */
public class MailErrorHandler extends PermissionNotificationGenerator
{
	private static final I18nMessages MSG = new I18nMessages( "srv.mail.i18n.MailTexts", MailErrorHandler.class );

	private final String              account;

	private final String              errorMessage;

	/**
	 * Reports the error.
	 *
	 * @param account the name of the mail account
	 * @param errorMessage the error, may be null
	 * @param sessions the sessions of the connected desktop clients
	 * @param resId the numeric id of the resource of the account, 0 for none
	 */
	public MailErrorHandler( String account, @Nullable String errorMessage, List<UserSession> sessions, int resId )
	{
		super( HdPermissions.TICKET_RESOURCES_READ_WRITE );
		this.account = account;
		this.errorMessage = errorMessage == null ? "" : errorMessage;
		UserGroupInfo resource = resId > 0 ? HDUsersAndGroups.getResource( resId ) : null;
		List<String> members = new ArrayList<>();
		for( UserSession session : sessions )
		{
			if( resource == null || resource.getMemberIDs().contains( session.getOwner().getID() ) )
			{
				members.add( session.getOwner().getDisplayName() );
			}
		}
		HDLogger.warn( "Mail of account " + account + " could not be read: " + this.errorMessage + ( members.isEmpty() ? "" : "; connected users of its resource: " + members ) );
		NotificationManager.getInstance().registerGenerator( this );
	}

	@Override
	public GUID getId()
	{
		return GUID.generateFor( "helpdesk.mail.readerror." + account );
	}

	@Override
	public String getPeriodKey()
	{
		return errorMessage;
	}

	@Override
	public String getGroupingKey()
	{
		return EmailErrorNotificationGroup.KEY;
	}

	@Override
	public Notification createNotification()
	{
		Notification notification = new Notification( MSG.getMsg( "readerror.title", account ), errorMessage );
		notification.setCritical( true );
		return notification;
	}
}
