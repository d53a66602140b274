package srv.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.io.IOException;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * The parts of the automatic mails that the mail accounts configure: the sender of the mails about their tickets and
 * the template of the acknowledgement of a new ticket.
 */
public class AutoMail
{
	private static final ConfigValue<String> TEMPLATE_SET = new ConfigValue<>( HDConfigKeys.AUTOMAIL_TEMPLATE_SET );

	private AutoMail()
	{
	}

	/**
	 * Puts the sender of a mail account into the parameters of a mail: its address as {@link Mail#KEY_SENDER} and its
	 * name, if it has one, as {@link Mail#KEY_SENDER_NAME}.
	 *
	 * @param parameters the parameters of the mail
	 * @param from the address of the account, may be null
	 * @param fromName the name of the account, may be null
	 * @return whether the account has a valid address, that is whether the sender was put
	 */
	public static boolean putAbsenderFrom( Map<String, String> parameters, @Nullable String from, @Nullable String fromName )
	{
		if( from == null || !Mail.testEmailAddressString( from.trim() ) )
		{
			return false;
		}
		parameters.put( Mail.KEY_SENDER, from.trim() );
		if( fromName != null && !fromName.isBlank() )
		{
			parameters.put( Mail.KEY_SENDER_NAME, fromName.trim() );
		}
		return true;
	}

	/**
	 * @return the names of the templates a mail account can choose for the acknowledgement of its new tickets: the
	 *         templates of the configured set, in the server language and the language "default", sorted
	 */
	public static String[] availableTemplateNames()
	{
		String set = TEMPLATE_SET.get();
		if( set == null || set.isEmpty() )
		{
			set = MailTemplatesManager.DEFAULT;
		}
		TreeSet<String> names = new TreeSet<>();
		try
		{
			names.addAll( MailTemplatesManager.listTemplatesNames( set, Tickets.serverLocale().getLanguage() ) );
			names.addAll( MailTemplatesManager.listTemplatesNames( set, MailTemplatesManager.DEFAULT ) );
		}
		catch( IOException e )
		{
			HDLogger.error( e );
		}
		return names.toArray( new String[0] );
	}
}
