package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.mail.api.BaseEmail;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * An automatic mail of the server, and the helpers for the mail addresses the server handles. A mail is made from the
 * mail template of its type (or the one the parameters name) with the sub templates of the saved order, its %key%
 * placeholders filled from the parameters, and sent over the configured SMTP server.
 */
public class Mail extends HelpDeskBaseEmail
{
	/** The mail templates of the automatic mail types; the types without a template send nothing. */
	private static final Map<Integer, String> TEMPLATES = Map.of( Integer.valueOf( 1 ), DefaultMailTemplates.NEW_TICKET, Integer.valueOf( 6 ), DefaultMailTemplates.NEW_TICKET,
			Integer.valueOf( 2 ), DefaultMailTemplates.TICKET_AUTHORIZED, Integer.valueOf( 14 ),
			DefaultMailTemplates.TICKET_AUTHORIZED_RESOURCE, Integer.valueOf( 4 ), DefaultMailTemplates.TICKET_CLOSED,
			Integer.valueOf( 16 ), DefaultMailTemplates.TICKET_CLOSED_RESOURCE, Integer.valueOf( 3 ),
			DefaultMailTemplates.TICKET_CHANGED, Integer.valueOf( 10 ), DefaultMailTemplates.TICKET_CHANGED,
			Integer.valueOf( 15 ), DefaultMailTemplates.TICKETS_LINKED );

	/** The recipient of the templates that go to the ticket's resource instead of its owner. */
	private static final String               RECIPIENT_RESOURCE = "resource";

	/** The parameter of the ticket id. */
	public static final String                KEY_TICKET_ID     = "aufid";

	/** The parameter of a template that replaces the one of the type: its file name, "name.html" or "name.txt". */
	public static final String                KEY_TEMPLATE_NAME = "templatename";

	/** The parameter of the recipients that replace the owner of the ticket, separated by ';' or ','. */
	public static final String                KEY_RECIPIENT     = "e-mail empfaenger";

	/** The parameter of further recipients, with {@link #KEY_RECIPIENT}. */
	public static final String                KEY_CC            = "e-mail cc";

	/** The parameter of the sender's address. */
	public static final String                KEY_SENDER        = "e-mail absender";

	/** The parameter of the sender's name. */
	public static final String                KEY_SENDER_NAME   = "name absender";

	/** The parameter of a subject that replaces the one of the template. */
	public static final String                KEY_SUBJECT       = "derbetreff_manual";

	/** The parameter of the ticket's subject. */
	public static final String                KEY_TICKET_SUBJECT = "derbetreff";

	/** The parameter of an error message: the mail tells it to the recipients instead of a template. */
	public static final String                KEY_MESSAGE       = "the message";

	/** The parameter of a sender whose mails to the ticket became a loop: the mail tells it to him. */
	public static final String                KEY_BLACKLIST     = "blacklist";

	/** The parameter of the message id the mail answers. */
	public static final String                KEY_IN_REPLY_TO   = "In-Reply-To";

	private static final ConfigValue<String>  MAIL_FORMAT       = new ConfigValue<>( HDConfigKeys.MAIL_FORMAT );

	private static final ConfigValue<String>  TEMPLATE_SET      = new ConfigValue<>( HDConfigKeys.AUTOMAIL_TEMPLATE_SET );

	private static final ConfigValue<String>  SEND_TO_ORIGINATOR = new ConfigValue<>( HDConfigKeys.AUTOMAIL_SEND_TO_ORIGINATOR );

	private static final ConfigValue<String>  SUBTEMPLATE_ORDER = new ConfigValue<>( HDConfigKeys.SUBTEMPLATE_ORDER );

	private static final ConfigValue<String>  TICKET_ID_PREFIX  = new ConfigValue<>( HDConfigKeys.TICKET_ID_PREFIX );

	private static final ConfigValue<String>  TICKET_ID_SUFFIX  = new ConfigValue<>( HDConfigKeys.TICKET_ID_SUFFIX );

	private final String                      subject;

	private final String                      message;

	private final InternetAddress[]           to;

	/**
	 * @param subject the subject
	 * @param message the text, plain or an HTML document
	 * @param to the recipients
	 */
	private Mail( String subject, String message, InternetAddress[] to )
	{
		this.subject = subject;
		this.message = message;
		this.to = to;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	@Override
	public String getSubject()
	{
		return subject;
	}

	@Override
	public InternetAddress[] getTo()
	{
		return to;
	}

	/**
	 * Sends the automatic mail of a type about a ticket, with the values of the ticket as parameters.
	 *
	 * @param mailType the type of the mail
	 * @param ticketId the ticket
	 * @param producerMail the mail address of who caused the mail, may be null
	 * @return whether a mail was sent
	 * @see #send(Map, int, String)
	 */
	public static boolean send( int mailType, int ticketId, @Nullable String producerMail )
	{
		Map<String, String> parameters = new HashMap<>();
		parameters.put( KEY_TICKET_ID, String.valueOf( ticketId ) );
		return send( parameters, mailType, producerMail );
	}

	/**
	 * Sends an automatic mail. The recipients are those the parameters name ({@link #KEY_RECIPIENT}, {@link #KEY_CC}),
	 * the sender of a mail loop ({@link #KEY_BLACKLIST}), or else the owner of the ticket (parameter
	 * {@link #KEY_TICKET_ID}), for a template of the recipient "resource" the mail addresses of the ticket's resource,
	 * and the producer if the template includes him and the setting "send to originator" is on. The text is an error
	 * message the parameters give ({@link #KEY_MESSAGE}, {@link #KEY_BLACKLIST}), or else the template the parameters
	 * name ({@link #KEY_TEMPLATE_NAME}) or the one of the type, from the configured template set in the server language
	 * (the shipped one if none is stored), in the configured format, with its %key% placeholders filled from the
	 * parameters and the ticket. The subject carries the reference of the ticket,
	 * so that an answer is added to it. Nothing is sent without template, recipient or SMTP server; a mail that can not
	 * be sent is logged.
	 *
	 * @param parameters the values of the placeholders and the parameters above
	 * @param mailType the type of the mail
	 * @param producerEmail the mail address of who caused the mail, may be null
	 * @return whether a mail was sent
	 */
	public static boolean send( Map<?, ?> parameters, int mailType, @Nullable String producerEmail )
	{
		try
		{
			return sendMail( parameters, mailType, producerEmail );
		}
		catch( MessagingException | IOException | RuntimeException e )
		{
			HDLogger.error( e );
			return false;
		}
	}

	private static boolean sendMail( Map<?, ?> parameters, int mailType, @Nullable String producerEmail ) throws MessagingException, IOException
	{
		if( !BaseEmail.isSmtpConfigured() )
		{
			HDLogger.debug( "No mail of type " + mailType + " is sent: no SMTP server" );
			return false;
		}
		Map<String, String> values = new HashMap<>();
		parameters.forEach( ( key, value ) -> values.put( String.valueOf( key ), value == null ? "" : String.valueOf( value ) ) );
		String ticketId = values.get( KEY_TICKET_ID );
		TicketVO ticket = ticketId == null || ticketId.isEmpty() ? null : TicketManager.getReaderForSystem().getTicket( Integer.parseInt( ticketId.trim() ) );
		if( ticket != null )
		{
			values.putIfAbsent( KEY_TICKET_SUBJECT, ticket.getSubject() == null ? "" : ticket.getSubject() );
		}

		Set<String> recipients = new LinkedHashSet<>();
		String subject;
		String text;
		if( values.containsKey( KEY_MESSAGE ) || values.containsKey( KEY_BLACKLIST ) )
		{
			ResourceBundle texts = ResourceBundle.getBundle( "srv.mail.i18n.MailTexts", Tickets.serverLocale() );
			String explicit = values.containsKey( KEY_MESSAGE ) ? values.get( KEY_RECIPIENT ) : values.get( KEY_BLACKLIST );
			addAll( recipients, explicit );
			if( values.containsKey( KEY_MESSAGE ) )
			{
				addAll( recipients, values.get( KEY_CC ) );
			}
			String key = values.containsKey( KEY_BLACKLIST ) ? "loop" : "type" + mailType;
			String message = values.getOrDefault( KEY_MESSAGE, "" );
			text = texts.containsKey( key + ".text" ) ? ( texts.getString( key + ".text" ) + "\n\n" + message ).strip() : message;
			subject = values.get( KEY_TICKET_SUBJECT ) != null ? "Re: " + values.get( KEY_TICKET_SUBJECT ) : texts.getString( "notice.subject" );
		}
		else
		{
			String templateFile = values.get( KEY_TEMPLATE_NAME );
			String name = templateFile != null && !templateFile.isEmpty() ? baseName( templateFile ) : TEMPLATES.get( Integer.valueOf( mailType ) );
			if( name == null )
			{
				HDLogger.debug( "No mail of type " + mailType + " is sent: no template" );
				return false;
			}
			if( values.containsKey( KEY_RECIPIENT ) )
			{
				addAll( recipients, values.get( KEY_RECIPIENT ) );
				addAll( recipients, values.get( KEY_CC ) );
			}
			else
			{
				MailTemplate template = ServerPluginManager.getInstance().getSingleInstanceByName( MailTemplate.class, name, false );
				if( template != null && RECIPIENT_RESOURCE.equals( template.getResponseTo() ) )
				{
					UserGroupInfo resource = ticket == null ? null : UserGroupManager.getInstance().getGroup( ticket.getResourceID() );
					if( resource != null )
					{
						addAll( recipients, resource.getValue( HDUsersAndGroups.RES_FIELD_EMAIL ) );
					}
				}
				else
				{
					GUID ownerID = ticket == null ? null : ticket.getOwnerID();
					UserAccount owner = ownerID == null ? null : UserManager.getInstance().getUserAccount( ownerID );
					if( owner != null )
					{
						addAll( recipients, owner.getValue( UsersAndGroups.FIELD_EMAIL ) );
					}
				}
				if( producerEmail != null && template != null && template.isIncludeProducer() && Boolean.parseBoolean( SEND_TO_ORIGINATOR.get() ) )
				{
					recipients.add( producerEmail );
				}
			}
			MailTemplateData data = readTemplate( name );
			if( data == null )
			{
				HDLogger.debug( "No mail of type " + mailType + " is sent: template " + name + " not found" );
				return false;
			}
			boolean html = data.getHtmlData() != null && ( templateFile != null && !templateFile.isEmpty() ? templateFile.endsWith( ".html" ) : "html".equals( MAIL_FORMAT.get() ) );
			String plain = plainText( data );
			subject = data.getHtmlData() != null && ( html || data.getTextData() == null ) ? MailTemplatesManager.getHtmlSubject( data.getHtmlData() ) : null;
			if( subject == null )
			{
				int lineEnd = plain.indexOf( '\n' );
				subject = lineEnd < 0 ? plain : plain.substring( 0, lineEnd );
				plain = lineEnd < 0 ? "" : plain.substring( lineEnd + 1 ).strip();
			}
			text = fill( addSubTemplates( html ? data.getHtmlData() : plain, html ), html ? escapeHtml( values ) : values );
			subject = fill( subject, values ).strip();
		}
		if( values.get( KEY_SUBJECT ) != null && !values.get( KEY_SUBJECT ).isEmpty() )
		{
			subject = values.get( KEY_SUBJECT );
		}
		if( ticket != null && TicketIdIdentifier.testForIDs( subject ) != ticket.getID() )
		{
			subject = subject + " " + getTicketReference( ticket.getID() );
		}
		if( recipients.isEmpty() )
		{
			HDLogger.debug( "No mail of type " + mailType + " is sent: no recipient" );
			return false;
		}
		List<InternetAddress> to = new ArrayList<>();
		for( String address : recipients )
		{
			to.add( new InternetAddress( address ) );
		}
		Mail mail = new Mail( subject, text, to.toArray( new InternetAddress[0] ) );
		String inReplyTo = values.get( KEY_IN_REPLY_TO );
		if( inReplyTo != null && !inReplyTo.isEmpty() )
		{
			mail.getHeaders().setProperty( KEY_IN_REPLY_TO, inReplyTo );
		}
		mail.send( getSender( values ) );
		return true;
	}

	/**
	 * @param ticketId a ticket
	 * @return the reference of the ticket that the subjects of its mails carry, for example "[TicketID 12KI]": the
	 *         ticket id word, the id encoded as {@link TicketIdIdentifier#testForIDs(String)} reads it, the id of this
	 *         server, between the configured prefix and suffix
	 */
	public static String getTicketReference( int ticketId )
	{
		String digits = String.valueOf( ticketId );
		StringBuilder key = new StringBuilder();
		for( int i = 0; i < digits.length(); i++ )
		{
			key.append( (char)( i == 0 ? digits.charAt( 0 ) + 26 : digits.charAt( i - 1 ) - digits.charAt( i ) + 74 ) );
		}
		String uid = HDConfigKeys.TICKET_ID_SERVER_UID.getCurrent();
		String prefix = TICKET_ID_PREFIX.get();
		String suffix = TICKET_ID_SUFFIX.get();
		return ( prefix == null ? "" : prefix ) + TicketIdIdentifier.idsString[0] + " " + digits + key + ( uid == null ? "" : uid ) + ( suffix == null ? "" : suffix );
	}

	/**
	 * Reads a template from the configured set: in the server language, else the language "default" of the set, else
	 * the shipped one.
	 */
	@Nullable
	private static MailTemplateData readTemplate( String name ) throws IOException
	{
		String set = TEMPLATE_SET.get();
		if( set == null || set.isEmpty() )
		{
			set = MailTemplatesManager.DEFAULT;
		}
		String lang = Tickets.serverLocale().getLanguage();
		for( String language : new String[] { lang, MailTemplatesManager.DEFAULT } )
		{
			MailTemplateData data = MailTemplatesManager.getTemplate( name, set, language );
			if( data.getHtmlData() != null || data.getTextData() != null )
			{
				return data;
			}
		}
		return DefaultMailTemplates.getDefaultTemplate( name, set, lang );
	}

	/**
	 * Puts the sub templates of the saved order around the text of a mail. The order
	 * ({@link HDConfigKeys#SUBTEMPLATE_ORDER}) holds their names separated by ';', as the mail settings save it; each is
	 * read like the template from the configured set. The header goes before the text, the others after it, each in
	 * the saved order; in an HTML mail inside its body.
	 *
	 * @param text the text of the template, without subject
	 * @param html whether the text is an HTML document
	 * @return the text with the sub templates
	 */
	private static String addSubTemplates( String text, boolean html ) throws IOException
	{
		StringBuilder before = new StringBuilder();
		StringBuilder after = new StringBuilder();
		for( String name : SUBTEMPLATE_ORDER.get().split( ";" ) )
		{
			MailTemplate template = ServerPluginManager.getInstance().getSingleInstanceByName( MailTemplate.class, name.trim(), false );
			MailTemplateData data = template != null && template.isSubTemplate() ? readTemplate( template.getExtensionName() ) : null;
			if( data != null )
			{
				String part = html && data.getHtmlData() != null ? data.getHtmlData() : plainText( data );
				( DefaultMailTemplates.HEADER.equals( template.getExtensionName() ) ? before : after ).append( part.strip() ).append( html ? "\n" : "\n\n" );
			}
		}
		if( !html )
		{
			return before + text + ( after.length() == 0 ? "" : "\n\n" + after.toString().strip() );
		}
		String lower = TicketIdIdentifier.toLowerCaseSameLength( text );
		int body = lower.indexOf( "<body" );
		int start = body < 0 ? 0 : text.indexOf( '>', body ) + 1;
		int close = lower.lastIndexOf( "</body" );
		int end = Math.max( start, close < 0 ? text.length() : close );
		return text.substring( 0, start ) + "\n" + before + text.substring( start, end ) + after + text.substring( end );
	}

	/**
	 * @param data a template
	 * @return its plain text, converted from its HTML if it has none
	 */
	private static String plainText( MailTemplateData data )
	{
		return data.getTextData() != null ? data.getTextData() : MailTemplatesManager.convertToPlainText( data.getHtmlData() );
	}

	/**
	 * @param values the parameters
	 * @return the sender the parameters name, null for the sender of the settings
	 */
	@Nullable
	private static InternetAddress getSender( Map<String, String> values ) throws AddressException, UnsupportedEncodingException
	{
		String address = values.get( KEY_SENDER );
		if( address == null || address.isBlank() )
		{
			String configured = ConfigKey.MAIL_SENDER.getCurrent();
			return configured == null || configured.isBlank() ? null : new InternetAddress( configured.trim() );
		}
		String name = values.get( KEY_SENDER_NAME );
		return name == null || name.isBlank() ? new InternetAddress( address.trim() ) : new InternetAddress( address.trim(), name, "UTF-8" );
	}

	private static void addAll( Set<String> recipients, @Nullable String addresses )
	{
		for( String address : convertToAddressArray( addresses ) )
		{
			recipients.add( address );
		}
	}

	private static String baseName( String fileName )
	{
		int dot = fileName.lastIndexOf( '.' );
		return dot > 0 ? fileName.substring( 0, dot ) : fileName;
	}

	/**
	 * @param text a template text
	 * @param parameters the values
	 * @return the text with each %key% of a parameter replaced by its value; the keys are compared ignoring case
	 */
	private static String fill( String text, Map<String, String> parameters )
	{
		String result = text;
		for( Map.Entry<String, String> entry : parameters.entrySet() )
		{
			String placeholder = "%" + entry.getKey() + "%";
			int index = TicketIdIdentifier.toLowerCaseSameLength( result ).indexOf( TicketIdIdentifier.toLowerCaseSameLength( placeholder ) );
			while( index >= 0 )
			{
				result = result.substring( 0, index ) + entry.getValue() + result.substring( index + placeholder.length() );
				index = TicketIdIdentifier.toLowerCaseSameLength( result ).indexOf( TicketIdIdentifier.toLowerCaseSameLength( placeholder ), index + entry.getValue().length() );
			}
		}
		return result;
	}

	/**
	 * @param parameters the values
	 * @return a copy of the values with the HTML special characters replaced by entities
	 */
	private static Map<String, String> escapeHtml( Map<String, String> parameters )
	{
		Map<String, String> result = new HashMap<>();
		parameters.forEach( ( key, value ) -> result.put( key, value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" ) ) );
		return result;
	}

	/**
	 * @param addresses the addresses of a mail, may be null
	 * @return the addresses (without names) separated by ';', null if there are none
	 */
	@Nullable
	public static String getAddressString( @Nullable Address[] addresses )
	{
		if( addresses == null || addresses.length == 0 )
		{
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for( Address address : addresses )
		{
			String text = address instanceof InternetAddress ? ( (InternetAddress)address ).getAddress() : address.toString();
			if( text != null && !text.isEmpty() )
			{
				builder.append( builder.length() > 0 ? ";" : "" ).append( text );
			}
		}
		return builder.length() == 0 ? null : builder.toString();
	}

	/**
	 * Splits a list of mail addresses, separated by ';' or ',', into the addresses; an address with a name
	 * ("Name &lt;a@b.c&gt;") gives only its address part.
	 *
	 * @param addresses the list, may be null
	 * @return the addresses, empty for null or an empty list
	 */
	@Nonnull
	public static String[] convertToAddressArray( @Nullable String addresses )
	{
		List<String> result = new ArrayList<>();
		if( addresses != null )
		{
			for( String part : addresses.split( "[;,]" ) )
			{
				String address = part.trim();
				int open = address.lastIndexOf( '<' );
				int close = address.lastIndexOf( '>' );
				if( open >= 0 && close > open )
				{
					address = address.substring( open + 1, close ).trim();
				}
				if( !address.isEmpty() )
				{
					result.add( address );
				}
			}
		}
		return result.toArray( new String[0] );
	}

	/**
	 * @param address a mail address
	 * @return whether it is one valid address
	 */
	public static boolean testEmailAddressString( @Nullable String address )
	{
		if( address == null || address.isBlank() )
		{
			return false;
		}
		try
		{
			new InternetAddress( address, true ).validate();
			return true;
		}
		catch( AddressException e )
		{
			return false;
		}
	}
}
