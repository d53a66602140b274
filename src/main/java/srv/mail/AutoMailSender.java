package srv.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nullable;

import srv.ServerUtilities;

/**
 * Maps ticket actions to mail types and sends them. A mail type of 0 means no mail.
 */
public class AutoMailSender
{
	private final static ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<Boolean>( HDConfigKeys.MAIL_AUTORISIERUNG_USER );

	private final static ConfigValue<Boolean> MAIL_BEENDEN_USER = new ConfigValue<Boolean>( HDConfigKeys.MAIL_BEENDEN_USER );

	/**
	 * Siehe {@link AutoMailSender#sendIfNeeded( int, int, String )}
	 * 
	 * @param ticketID
	 * @param mailType
	 * @param producer
	 */
	public static void sendIfNeeded( final int ticketID, final int mailType, @Nullable final UserAccount producer )
	{
		// A null producer, or one without any address, yields a null address here.
		String producerEmail = getEmailFrom( producer );
		sendIfNeeded( ticketID, mailType, producerEmail );
	}

	/**
	 * Versendet die über {@link AutoMailSender#getMailType(com.inet.helpdesk.core.data.TicketDataConnector.MailNotification, int, boolean, boolean)}
	 * ermittelte Mail, falls diese nicht 0 ist.
	 * 
	 * @param ticketID die ID des Tickets
	 * @param mailType den zu verwendenden MailType.
	 * @param producerMail eine explizit gesetzte E-Mail des Aktions-Erzeugers, oder null
	 */
	public static void sendIfNeeded( final int ticketID, final int mailType, @Nullable final String producerMail )
	{

		// 0 and negative types send nothing, so callers can pass getMailType results without
		// checking them.
		if( mailType > 0 )
		{
			Mail.send( mailType, ticketID, producerMail );
		}
	}

	/**
	 * Versendet die Mail, falls nötig, und benachrichtigt die Resource.
	 * 
	 * @param ticketID die ID des Tickets
	 * @param mailType den zu verwendenden MailType.
	 * @param producer der Aktionserzeuger
	 */
	@SuppressWarnings("unused")
	public static void sendAutoMailAndNotifyResourceIfNeeded( final int ticketID, final int mailType, @Nullable final UserAccount producer )
	{
		final String producerEmail = getEmailFrom( producer );
		sendIfNeeded( ticketID, mailType, producerEmail );

		// The resource is notified even when mailType is 0 and no mail was sent.
		int producerID = HDUsersAndGroups.getUserID( producer );
		ServerUtilities.getOpenOrderController().notifyResourceIfNeeded( ticketID, mailType, producerID );
	}

	/**
	 * Liefert die erste Mailadresse.<br>
	 * Wenn der Account null oder das Array leer ist, wird null geliefert.
	 * 
	 * @param account
	 * @return
	 */
	@Nullable
	public static String getEmailFrom( @Nullable UserAccount account )
	{
		if( account != null )
		{
			String[] allEmails = UserModelConverter.getEmailAddresses( account );
			// Only the first address is used. Any further addresses are ignored.
			if( allEmails.length > 0 )
			{
				return allEmails[0];
			}
		}
		return null;
	}

	/**
	 * Ermittelt den {@code MailType} passend zu den Parametern.
	 * 
	 * @param mailNotification
	 * @param actionID
	 * @param actionIsOpenToClosedTransition
	 * @param actionResultsInClosedOrDeletedTicket
	 * @return
	 */
	public static int getMailType( TicketDataConnector.MailNotification mailNotification, final int actionID, final boolean actionIsOpenToClosedTransition, final boolean actionResultsInClosedOrDeletedTicket )
	{
		int mailType = 0;

		// NEVER suppresses every mail before the action is looked at.
		if( mailNotification == TicketDataConnector.MailNotification.NEVER )
		{
			return mailType;
		}

		// Closing or deleting a ticket that was not open sends nothing. Only the open-to-closed
		// step may send a mail.
		if( actionResultsInClosedOrDeletedTicket && !actionIsOpenToClosedTransition )
		{
			return mailType;
		}

		switch( actionID )
		{
			case -23 :
			case -12 :
			case -11 :
			case -9 :
			case -2 :
				mailType = 10;
				break;
			case -14 :
				// soll keine Mails auslösen.
				mailType = 0;
				break;
			case 4 :
				mailType = 6;
				break;
			case 5 :
				// The setting picks between types 2 and 14, and NO_MAILS_TO_ENDUSER swaps the
				// pairing. With the setting false, ALWAYS gives 14 and NO_MAILS_TO_ENDUSER gives
				// 2.
				if( mailNotification == TicketDataConnector.MailNotification.ALWAYS )
				{
					boolean mailAutorisierungUser = MAIL_AUTORISIERUNG_USER.get();
					mailType = ( mailAutorisierungUser ? 2 : 14 );
				}
				else if( mailNotification == TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER )
				{
					boolean mailAutorisierungUser = MAIL_AUTORISIERUNG_USER.get();
					mailType = ( mailAutorisierungUser ? 14 : 2 );
				}
				else
				{
					// Any other notification mode ignores the setting and always gives 2.
					mailType = 2;
				}
				break;
			case 6 :
				mailType = 1;
				break;
			case 8 :
				mailType = 3;
				break;
			default :
				// Actions not listed above send a mail only when they close an open ticket. The
				// same swapped pairing applies, here between 4 and 16.
				if( actionIsOpenToClosedTransition )
				{
					if( mailNotification == TicketDataConnector.MailNotification.ALWAYS )
					{
						boolean mailBeendenUser = MAIL_BEENDEN_USER.get();
						mailType = ( mailBeendenUser ? 4 : 16 );
					}
					else if( mailNotification == TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER )
					{
						boolean mailBeendenUser = MAIL_BEENDEN_USER.get();
						mailType = ( mailBeendenUser ? 16 : 4 );
					}
					else
					{
						mailType = 4;
					}
				}
				else
				{
					mailType = 0;
				}
		}

		return mailType;
	}
}
