/*
 * Base for help desk mails that sends every mail through a replaceable static MailSender, so the
 * real transport call of BaseEmail can be wrapped or replaced. send stores the sender address and
 * gives the mail object to the MailSender. It then passes the MailSender a SendMethod that runs
 * the inherited send and logs a failure to the mail error event log before rethrowing it. The
 * static initializer installs a default MailSender that just runs the SendMethod.
 */
package srv.mail;

import com.inet.helpdesk.logging.MailErrorEventLog;
import com.inet.mail.api.BaseEmail;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

public abstract class HelpDeskBaseEmail extends BaseEmail
{
	public interface SendMethod
	{
		void sendMail() throws MessagingException;
	}

	public interface MailSender
	{

		/**
		 * Abstrahiert die {@link #send} BaseEmail-Methode.
		 * 
		 * @param sendMethod die Send-Methode
		 * @throws MessagingException falls ein Fehler auftritt.
		 */
		void send( SendMethod sendMethod ) throws MessagingException;

		/**
		 * Called by send before the send method is handed over, so a replacement sender can reach
		 * the mail object; the default does nothing.
		 */
		default void baseEmail( HelpDeskBaseEmail helpDeskBaseEmail )
		{
			// noop
		};
	}

	/**
	 * Der Absender wird pro {@link #send(InternetAddress)} gesetzt.
	 */
	private InternetAddress sender;

	/**
	 * Das globale Objekt zum Überladen.
	 */
	public static MailSender senderObj;

	static
	{
		setSenderObj( null );
	}

	@Override
	public void send( InternetAddress sender ) throws MessagingException
	{
		this.sender = sender;
		senderObj.baseEmail( this );
		senderObj.send( () -> {
			try
			{
				super.send( sender );
			}
			catch( MessagingException exc )
			{
				// Logs and rethrows, so the failure shows up in the event log and also reaches the
				// caller through the MailSender.
				MailErrorEventLog.EmailCouldNotBeSent.log( null, exc.getMessage() );
				throw exc;
			}
		} );
	}

	public static void setSenderObj( MailSender senderObj )
	{
		if( senderObj == null )
		{
			// A null argument installs a pass-through sender that only runs the given send method,
			// so null is never stored.
			senderObj = method -> method.sendMail();
		}
		Mail.senderObj = senderObj;
	}

	public abstract String getMessage() throws MessagingException;

	public abstract String getSubject() throws MessagingException;

	public abstract InternetAddress[] getTo() throws MessagingException;

	public final InternetAddress getSender()
	{
		return sender;
	}

	@Override
	public Properties getHeaders()
	{
		return super.getHeaders();
	}

	@Override
	protected Object authenticationFailedHook( AuthenticationFailedException afe, Transport transport, Session session, Properties props ) throws AuthenticationFailedException
	{
		// Authentication failures are logged here too, and the inherited hook still decides the
		// result.
		MailErrorEventLog.EmailCouldNotBeSent.log( null, afe.getMessage() );
		return super.authenticationFailedHook( afe, transport, session, props );
	}
}
