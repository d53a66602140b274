package srv.mail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Combines mails that belong together: a mail with the same subject, from the same sender, read
 * by the same account as a mail that created a ticket in this or the previous read cycle, goes to
 * that ticket instead of creating another one.
 */
public class CombinationCheck
{
    private Map<List<Object>, Integer> currentCycle  = new HashMap<>();

    private Map<List<Object>, Integer> previousCycle = new HashMap<>();

    /**
     * Returns the ticket that a mail with the same subject, account and sender created in this or
     * the previous read cycle.
     *
     * @param subject the subject of the mail
     * @param account the mail account that read it, compared with equals
     * @param senderMail the sender's address, compared without case
     * @return the ticket id, null if there is none
     */
    @Nullable
    public synchronized Integer gotTheSameBefore( @Nullable String subject, @Nullable Object account, @Nullable String senderMail )
    {
        List<Object> key = key( subject, account, senderMail );
        Integer ticketId = currentCycle.get( key );
        return ticketId != null ? ticketId : previousCycle.get( key );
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
        currentCycle.put( key( subject, account, senderMail ), ticketId );
    }

    /**
     * Ends a read cycle: the tickets noted in the cycle before it are forgotten.
     */
    public synchronized void cycleFinished()
    {
        previousCycle = currentCycle;
        currentCycle = new HashMap<>();
    }

    private static List<Object> key( @Nullable String subject, @Nullable Object account, @Nullable String senderMail )
    {
        return Arrays.asList( subject == null ? "" : subject.trim(), account, senderMail == null ? "" : senderMail.trim().toLowerCase( Locale.ROOT ) );
    }
}
