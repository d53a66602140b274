package srv.mail;

import com.inet.logging.LogManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Guards the tickets against mail loops and against mails to addresses that bounced. Per ticket it
 * keeps the addresses that mails could not be delivered to, and counts the mails received from
 * each sender.
 */
public class BlackListHandler
{
	/**
	 * What to do with a mail received for a ticket.
	 */
	public enum BlackListResponseType
	{
		/** nothing special: answer as usual */
		NONE,
		/** the sender is black-listed for the ticket, because mails to it bounced: no automatic mails */
		BLACK_LIST,
		/** the mails of the sender to the ticket have just become a loop: tell the sender once */
		ERROR,
		/** the loop has already been told: no mails at all */
		SUPPRESS_ANSWER
	}

	/** More mails than this from one sender to one ticket within {@link #LOOP_PERIOD} are a loop. */
	private static final int                                          LOOP_LIMIT      = 10;

	/** The period in which the mails of a loop are counted, in milliseconds: 30 minutes. */
	private static final long                                         LOOP_PERIOD     = 30 * 60 * 1000L;

	/** How long a temporary failure black-lists an address, in milliseconds: one day. */
	private static final long                                         TEMPORARY_BLOCK = 24 * 60 * 60 * 1000L;

	/** Per ticket the black-listed addresses (lower case) and until when they are listed. */
	private static final Map<Integer, Map<String, Long>>              BLACK_LIST      = new HashMap<>();

	/** Per ticket and sender the times of the received mails within the loop period. */
	private static final Map<String, Deque<Long>>                     RECEIVED        = new HashMap<>();

	/** The tickets and senders whose loop has been told. */
	private static final Set<String>                                  LOOP_REPORTED   = new HashSet<>();

	private BlackListHandler()
	{
	}

	/**
	 * Black-lists the recipient of a failed delivery for a ticket: for good after a permanent
	 * failure, for a day after a temporary one. A status without failure or recipient is ignored.
	 *
	 * @param ticketId the ticket the bounced mail was about
	 * @param dsi the delivery status
	 */
	public static synchronized void addToBlackList( int ticketId, DeliveryStatusInformation dsi )
	{
		String recipient = dsi.getRecipient();
		if( recipient == null || recipient.trim().isEmpty() || !( dsi.isPermanentFailure() || dsi.isTemporaryFailure() ) )
		{
			return;
		}
		long until = dsi.isPermanentFailure() ? Long.MAX_VALUE : System.currentTimeMillis() + TEMPORARY_BLOCK;
		BLACK_LIST.computeIfAbsent( ticketId, id -> new HashMap<>() ).merge( key( recipient ), until, Math::max );
		LogManager.getLogger( "Mail" ).info( "Ticket " + ticketId + ": " + recipient + " black-listed after delivery status " + dsi );
	}

	/**
	 * Counts a mail received for a ticket and tells what to do with it. A loop (more than 10 mails
	 * from the sender to the ticket within 30 minutes) gives ERROR the first time and
	 * SUPPRESS_ANSWER while it goes on; otherwise a black-listed sender gives BLACK_LIST.
	 *
	 * @param ticketId the ticket
	 * @param senderAddress the sender, may be null
	 * @return what to do with the mail
	 */
	public static synchronized BlackListResponseType mailRecieved( int ticketId, @Nullable String senderAddress )
	{
		long now = System.currentTimeMillis();
		dropOldEntries( now );
		String sender = senderAddress == null ? "" : key( senderAddress );
		String loopKey = ticketId + "\n" + sender;
		Deque<Long> times = RECEIVED.computeIfAbsent( loopKey, k -> new ArrayDeque<>() );
		times.addLast( now );
		if( times.size() > LOOP_LIMIT )
		{
			return LOOP_REPORTED.add( loopKey ) ? BlackListResponseType.ERROR : BlackListResponseType.SUPPRESS_ANSWER;
		}
		LOOP_REPORTED.remove( loopKey );
		Map<String, Long> listed = BLACK_LIST.get( ticketId );
		Long until = listed == null ? null : listed.get( sender );
		if( until != null && until > now )
		{
			return BlackListResponseType.BLACK_LIST;
		}
		return BlackListResponseType.NONE;
	}

	/**
	 * Forgets mails received before the loop period and expired black-list entries.
	 */
	private static void dropOldEntries( long now )
	{
		for( Iterator<Map.Entry<String, Deque<Long>>> it = RECEIVED.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, Deque<Long>> entry = it.next();
			Deque<Long> times = entry.getValue();
			while( !times.isEmpty() && times.peekFirst() < now - LOOP_PERIOD )
			{
				times.removeFirst();
			}
			if( times.isEmpty() )
			{
				it.remove();
				LOOP_REPORTED.remove( entry.getKey() );
			}
		}
		for( Iterator<Map<String, Long>> it = BLACK_LIST.values().iterator(); it.hasNext(); )
		{
			Map<String, Long> listed = it.next();
			listed.values().removeIf( until -> until <= now );
			if( listed.isEmpty() )
			{
				it.remove();
			}
		}
	}

	private static String key( String address )
	{
		return address.trim().toLowerCase( Locale.ROOT );
	}
}
