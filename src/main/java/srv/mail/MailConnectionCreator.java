/*
 * Opens the INBOX of a configured mail account for reading and writing, either through a provider
 * profile with OAuth or through a manually configured host. getConnectedFolder checks the account
 * data and lets generateConnectedStore build the JavaMail properties and connect a Store. It
 * records that store in the caller's SessionStoreStatus and returns the opened folder. On any
 * failure it logs an error text, closes whatever was opened and throws a HelpDeskServerException.
 * On success the caller must close both the folder and the store.
 */
package srv.mail;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountSaver;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.profiles.MailProfile;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.net.ssl.SSLSocketFactory;

public class MailConnectionCreator
{

	/**
	 * Information about the current session and store.
	 */
	public static class SessionStoreStatus
	{
		/**
		 * Set by getConnectedFolder as soon as the store is connected, so the caller can reach the
		 * store and close it after working with the folder.
		 */
		private Store store;
		private Session session;

		public Session getSession()
		{
			return session;
		}

		public Store getStore()
		{
			return store;
		}

		public void setStore( Store store )
		{
			this.store = store;
		}

		public void setSession( Session session )
		{
			this.session = session;
		}
	}

	/**
	 * Erzeugt einen verbundenen Store, holt den mailfolder und öffnet diesen und gibt ihn zurück.
	 * Falls dieses nicht klappt, wird die Exception geworfen und der folder sowie der store geschlossen.<br>
	 * Achtet auf das Schließen!
	 * 
	 * @param emailAccount die accountdaten
	 * @param sessionStatus die status-Struktur, welche vorbefüllt wird.
	 * @param connectiontimeout der Verbindungs-Timeout
	 * @param timeout der Timeout
	 * @return der offene mailfolder zum schließen
	 * @throws HelpDeskServerException
	 */
	@SuppressWarnings("resource")
	public static Folder getConnectedFolder( EmailAccount emailAccount, @Nonnull SessionStoreStatus sessionStatus, int connectiontimeout, int timeout ) throws HelpDeskServerException
	{
		// Checked first because the connected store is written into this object right after
		// connecting.
		if( sessionStatus == null )
		{
			throw new IllegalArgumentException( "status must not be null" );
		}
		String account = emailAccount.getAccount();
		// An account name plus a provider or a host are required; these checks throw before any
		// connection exists, so nothing has to be closed.
		if( StringFunctions.isEmpty( account ) )
		{
			throw new HelpDeskServerException( "Connect failed: User name is empty", HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
		}
		String provider = emailAccount.getProvider();
		String host = emailAccount.getHost();
		if( StringFunctions.isEmpty( provider ) && StringFunctions.isEmpty( host ) )
		{
			throw new HelpDeskServerException( "Connect failed: host and provider is empty", HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
		}
		Logger logger = BaseEmail.LOGGER;
		Folder folder = null;
		Store store = null;
		try
		{
			store = generateConnectedStore( emailAccount, logger, connectiontimeout, timeout );
			// Recorded before the folder steps; on failure the status still points to the store
			// that the catch block then closes.
			sessionStatus.setStore( store );

			folder = store.getFolder( "INBOX" );

			// A missing INBOX is turned into an exception here, so it goes through the same
			// cleanup and logging as connection errors.
			if( folder == null || !folder.exists() )
			{
				throw new HelpDeskServerException( "Error from Mail server: Connect failed: 'INBOX' does not exist.", HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
			}

			folder.open( Folder.READ_WRITE );
			return folder;
		}
		catch( Exception ex )
		{
			StringBuilder buf = new StringBuilder( "Konnte Konto " ).append( account ).append( " nicht öffnen!" ).append( '\n' );
			// If the account name contains '@', the message adds a hint to try the user name
			// without its domain.
			buf.append( "Error from Mail server: " + ex.getMessage() + ( account.contains( "@" ) ? " (Benutzernamen ohne Domäne probieren?)" : "" ) );

			HelpDeskServerException exception = new HelpDeskServerException( buf.toString(), ex, HelpDeskErrorCodes.MAIL_ACCOUNT_OPEN_ERROR );
			logger.error( exception );

			try
			{
				if( folder != null && folder.isOpen() )
				{
					// close(true) expunges messages flagged as deleted; folder and store each get
					// their own try, so a failure while closing the folder still lets the store be
					// closed.
					folder.close( true );
				}
			}
			catch( MessagingException mex )
			{
				logger.error( new HelpDeskServerException( "Could not close folder " + account, mex, HelpDeskErrorCodes.MAIL_ACCOUNT_CLOSE_ERROR ) );
			}
			try
			{
				if( store != null && store.isConnected() )
				{
					store.close();
				}
			}
			catch( MessagingException mex )
			{
				logger.error( new HelpDeskServerException( "Could not close store " + account, mex, HelpDeskErrorCodes.MAIL_ACCOUNT_CLOSE_ERROR ) );
			}

			// The wrapped exception keeps the original failure as its cause.
			throw exception;
		}
	}

	/**
	 * Erstellt den verbundenen Store.
	 * Achtet auf das Schließen!
	 * 
	 * @param emailAccount
	 * @param logger
	 * @return
	 * @throws MessagingException
	 */
	private static Store generateConnectedStore( EmailAccount emailAccount, Logger logger, int connectiontimeout, int timeout ) throws MessagingException
	{
		Properties props = new Properties();
		// A known provider profile overrides host, port and protocol: it always uses IMAP over
		// SSL, with an OAuth access token in place of the password.
		MailProfile sendProfile = MailProfile.getProfile( emailAccount.getProvider() );
		String host;
		String port;
		boolean ssl;
		String protocol;
		String password;
		if( sendProfile != null )
		{
			host = sendProfile.getImapHost();
			port = sendProfile.getImapPort();
			ssl = true;
			protocol = "imaps";
			password = OauthAccessTokenManager.getAccessToken( sendProfile.getOauthProvider(), emailAccount.getRefreshToken(), new EmailAccountSaver( emailAccount ) );
			props.put( "mail.imaps.auth.mechanisms", "XOAUTH2" );
		}
		else
		{
			host = emailAccount.getHost();
			ssl = emailAccount.getSSL();

			int mailPort = emailAccount.getPort();
			// Format is type(imap,imaps or pop3)
			switch( emailAccount.getProtocol() )
			{
				case POP3 :
					// Port 0 counts as unset and falls back to the standard port: 995 for POP3
					// over SSL, 110 otherwise.
					if( mailPort == 0 )
					{
						mailPort = ( ssl ? 995 : 110 );
					}
					protocol = "pop3";
					break;

				// Any protocol other than POP3 is treated as IMAP; for example ssl true with port
				// 0 gives protocol "imaps" on 993, and ssl false gives "imap" on 143.
				default :
					if( mailPort == 0 )
					{
						mailPort = ( ssl ? 993 : 143 );
					}
					protocol = ( ssl ? "imaps" : "imap" );
					break;
			}
			port = String.valueOf( mailPort );
			password = emailAccount.getPasswordDecoded();
		}

		props.setProperty( "mail.store.protocol", protocol );
		// Every per-protocol key shares this prefix, for example "mail.imaps.port" for imaps, so
		// the keys match the protocol chosen above.
		String protokollString = "mail." + protocol + ".";
		props.setProperty( protokollString + "port", port );
		if( ssl )
		{
			props.setProperty( protokollString + "socketFactory.fallback", "false" );
			props.setProperty( protokollString + "socketFactory.port", port );
			props.setProperty( protokollString + "socketFactory.class", SSLSocketFactory.class.getName() );
		}
		else
		{
			// Without SSL the socket factory keys are set to empty strings instead of being left
			// out.
			props.setProperty( protokollString + "socketFactory.fallback", "" );
			props.setProperty( protokollString + "socketFactory.port", "" );
			props.setProperty( protokollString + "socketFactory.class", "" );
		}
		props.setProperty( protokollString + "fetchsize", "524288" );
		// The account flags map straight to turning off NTLM and PLAIN authentication.
		props.setProperty( protokollString + "auth.ntlm.disable", String.valueOf( emailAccount.getPreventNtlmAuth() ) );
		props.setProperty( protokollString + "auth.plain.disable", String.valueOf( emailAccount.getPreventPlainAuth() ) );
		// The timeouts are passed through unchanged, and JavaMail reads these keys as
		// milliseconds.
		props.setProperty( protokollString + "connectiontimeout", String.valueOf( connectiontimeout ) );
		props.setProperty( protokollString + "timeout", String.valueOf( timeout ) );

		// debug, troubleshooting
		props.setProperty( "mail.debug", String.valueOf( logger.isDebug() ) );
		props.setProperty( "mail.debug.auth", String.valueOf( logger.isDebug() ) );

		// Each call builds a new session from these properties, with no authenticator, because the
		// credentials are passed to connect.
		Session session = javax.mail.Session.getInstance( props, null );
		if( logger.isDebug() )
		{
			session.setDebugOut( LogManager.getLogStream() );
			logger.debug( "Session class loader: " + session.getClass().getClassLoader() );
			logger.debug( "Context class loader: " + Thread.currentThread().getContextClassLoader() );
		}
		// getStore() with no argument picks the protocol set in mail.store.protocol above.
		Store store = session.getStore();
		String account = emailAccount.getAccount();
		// The host comes from the profile or from the account; the port reaches the store only
		// through the properties.
		store.connect( host, account, password );
		return store;
	}

}
