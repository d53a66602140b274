package srv.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Combines mails that belong together: a mail with the same subject, from the same sender, read
 * by the same account as a mail that created a ticket in this or the previous read cycle, goes to
 * that ticket instead of creating another one.
 */
public class CombinationCheck
{
	/**
	 * The tickets created in the current and in the previous cycle. The accounts are compared when
	 * looked up, not hashed, since an account object can change while it is noted.
	 */
	private List<Entry> currentCycle  = new ArrayList<>();

	private List<Entry> previousCycle = new ArrayList<>();

	/**
	 * Returns the ticket that a mail with the same subject, account and sender created in this or
	 * the previous read cycle; the latest one if there are several.
	 *
	 * @param subject the subject of the mail
	 * @param account the mail account that read it, compared with equals
	 * @param senderMail the sender's address, compared without case
	 * @return the ticket id, null if there is none
	 */
	@Nullable
	public synchronized Integer gotTheSameBefore( @Nullable String subject, @Nullable Object account, @Nullable String senderMail )
	{
		Entry mail = new Entry( subject, account, senderMail, 0 );
		for( List<Entry> cycle : List.of( currentCycle, previousCycle ) )
		{
			for( int i = cycle.size() - 1; i >= 0; i-- )
			{
				Entry entry = cycle.get( i );
				if( entry.subject.equals( mail.subject ) && entry.sender.equals( mail.sender ) && Objects.equals( entry.account, mail.account ) )
				{
					return entry.ticketId;
				}
			}
		}
		return null;
	}

	/**
	 * Notes the ticket a mail created.
	 *
	 * @param subject the subject of the mail
	 * @param account the mail account that read it
	 * @param senderMail the sender's address
	 * @param ticketId the new ticket
	 */
	public synchronized void noticeNewTicket( @Nullable String subject, @Nullable Object account, @Nullable String senderMail, int ticketId )
	{
		currentCycle.add( new Entry( subject, account, senderMail, ticketId ) );
	}

	/**
	 * Ends a read cycle: the tickets noted in the cycle before it are forgotten.
	 */
	public synchronized void cycleFinished()
	{
		previousCycle = currentCycle;
		currentCycle = new ArrayList<>();
	}

	/**
	 * A mail that created a ticket.
	 */
	private static class Entry
	{
		private final String subject;

		private final Object account;

		private final String sender;

		private final int    ticketId;

		private Entry( @Nullable String subject, @Nullable Object account, @Nullable String senderMail, int ticketId )
		{
			this.subject = subject == null ? "" : subject.trim();
			this.account = account;
			this.sender = senderMail == null ? "" : senderMail.trim().toLowerCase( Locale.ROOT );
			this.ticketId = ticketId;
		}
	}
}
