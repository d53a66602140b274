package srv.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Finds the ticket id in the subject of a received mail. Sent mails carry it as the ticket id word,
 * a space, the encoded id (its digits followed by as many check letters) and the id of this server,
 * for example "[TicketID 12KI]".
 */
public class TicketIdIdentifier
{
	private static final String                     DEFAULT_ID_STRING  = "TicketID";

	private static final ConfigValue<TicketIdDefList> TICKET_ID_DEF_LIST = new ConfigValue<>( HDConfigKeys.TICKET_ID_DEF_LIST );

	private static final ConfigValue<String>         TICKET_ID_UID      = new ConfigValue<>( HDConfigKeys.TICKET_ID_SERVER_UID );

	/**
	 * The words that mark a ticket id: the configured ones with blanks and underscores replaced by
	 * '-', or "TicketID" when none is configured. The first is the one sent mails carry. Each call of
	 * {@link #testForIDs(String)} brings it up to date with the configuration.
	 */
	public static volatile String[]                  idsString          = loadIdStrings();

	/**
	 * Searches a text, such as a mail subject, for the ticket id of a mail of this server: one of
	 * the ticket id words, then blanks, ':' or '#', then the encoded id with valid check letters,
	 * then the id of this server, and no letter or digit right after it.
	 *
	 * @param text the text, may be null
	 * @return the first ticket id found, -1 if the text holds none
	 */
	public static int testForIDs( @Nullable String text )
	{
		String[] ids = loadIdStrings();
		idsString = ids;
		if( text == null )
		{
			return -1;
		}
		String uid = TICKET_ID_UID.get();
		if( uid == null )
		{
			uid = "";
		}
		String lower = toLowerCaseSameLength( text );
		for( String idString : ids )
		{
			String word = toLowerCaseSameLength( idString );
			if( word.isEmpty() )
			{
				continue;
			}
			for( int pos = lower.indexOf( word ); pos >= 0; pos = lower.indexOf( word, pos + 1 ) )
			{
				int ticketId = readEncodedId( text, pos + word.length(), uid );
				if( ticketId > 0 )
				{
					return ticketId;
				}
			}
		}
		return -1;
	}

	/**
	 * Lower-cases each char on its own, so that every index stays the same as in the given text.
	 */
	static String toLowerCaseSameLength( String text )
	{
		char[] chars = text.toCharArray();
		for( int i = 0; i < chars.length; i++ )
		{
			chars[i] = Character.toLowerCase( chars[i] );
		}
		return new String( chars );
	}

	/**
	 * Reads the encoded id and the server id that follow a ticket id word.
	 * @return the ticket id, -1 if what follows is none
	 */
	private static int readEncodedId( String text, int start, String uid )
	{
		int length = text.length();
		int i = start;
		while( i < length && ( Character.isWhitespace( text.charAt( i ) ) || text.charAt( i ) == ':' || text.charAt( i ) == '#' ) )
		{
			i++;
		}
		int digitsStart = i;
		while( i < length && text.charAt( i ) >= '0' && text.charAt( i ) <= '9' )
		{
			i++;
		}
		int digits = i - digitsStart;
		int end = i + digits;
		if( digits == 0 || digits > 10 || end > length )
		{
			return -1;
		}
		if( !text.regionMatches( true, end, uid, 0, uid.length() ) )
		{
			return -1;
		}
		end += uid.length();
		if( end < length && Character.isLetterOrDigit( text.charAt( end ) ) )
		{
			return -1;
		}
		return decode( text.substring( digitsStart, i ), text.substring( i, i + digits ) );
	}

	/**
	 * Checks the check letters of an encoded id: the first is the first digit + 26, each further one
	 * the previous digit - the digit + 74 (compared in upper case).
	 * @return the ticket id, -1 if a letter does not match
	 */
	private static int decode( String digits, String key )
	{
		if( digits.charAt( 0 ) == '0' )
		{
			return -1;
		}
		for( int i = 0; i < digits.length(); i++ )
		{
			int expected = i == 0 ? digits.charAt( 0 ) + 26 : digits.charAt( i - 1 ) - digits.charAt( i ) + 74;
			if( Character.toUpperCase( key.charAt( i ) ) != expected )
			{
				return -1;
			}
		}
		try
		{
			return Integer.parseInt( digits );
		}
		catch( NumberFormatException e )
		{
			return -1;
		}
	}

	/**
	 * @return the configured ticket id words, normalised, or "TicketID" when none is configured
	 */
	private static String[] loadIdStrings()
	{
		TicketIdDefList defs = TICKET_ID_DEF_LIST.get();
		if( defs == null || defs.isEmpty() )
		{
			return new String[] { DEFAULT_ID_STRING };
		}
		String[] ids = new String[defs.size()];
		for( int i = 0; i < ids.length; i++ )
		{
			StringBuilder normalised = new StringBuilder();
			for( char ch : defs.get( i ).toCharArray() )
			{
				normalised.append( ch != '\u00a0' && ch != '_' && ch > ' ' ? ch : '-' );
			}
			ids[i] = normalised.toString();
		}
		return ids;
	}
}
