package com.inet.helpdesk.core.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Listens on status changes of the mailreading process and notifies attached listeners.
 */
public class MailReadingStatusUpdate
{

    /**
     * The empty braces make an anonymous subclass, so the type argument EmailAccountList stays in
     * the class's generic superclass signature.
     */
    private static final ConfigValue<EmailAccountList> MAIL_ACCOUNTS = new ConfigValue<EmailAccountList>(HDConfigKeys.MAIL_ACCOUNTS)
    {
    };

    /**
     * Listeners keyed by client cookie; registering the same cookie again replaces the previous
     * listener.
     */
    private static Map<String, Consumer<String>> clients = new ConcurrentHashMap<>();

    /**
     * Account ID to the time in milliseconds when its current run of failed connections began. The
     * entry stays until that account connects again.
     */
    private static Map<String, Long> failedAccounts = new ConcurrentHashMap<>();

    /**
     * Registers a new client to listen on changes of the mail reading status. The listener is called once immediately.
     *
     * @param cookie the cookie value uniquely identifying the client
     * @param listener is called with the client id if the mail reading status changes.
     */
    public static void registerClient( String cookie, Consumer<String> listener )
    {
        clients.put( cookie, listener );
        // Called right away with its own cookie, so the new client can read the current status
        // without waiting for a change.
        listener.accept( cookie );
    }

    /**
     * Removes a previously registered client, if one exsists
     *
     * @param cookie the cookie value uniquely identifying the client
     * @see #registerClient(String, Consumer)
     */
    public static void unregisterClient( String cookie )
    {
        clients.remove( cookie );
    }

    /**
     * Only the first failure of a run records a time and notifies; later failures keep the
     * original time, so the status shows when the outage started. Synchronized so the check and
     * the put cannot interleave with connectSuccessful.
     */
    public static synchronized void connectfailed( EmailAccount account )
    {
        Long failedSince = failedAccounts.get( account.getID() );
        if( failedSince == null )
        {
            failedSince = System.currentTimeMillis();
            failedAccounts.put( account.getID(), failedSince );
            notifyListeners();
        }
    }

    private static synchronized void notifyListeners()
    {
        for( Map.Entry<String, Consumer<String>> entry : clients.entrySet() )
        {
            entry.getValue().accept( entry.getKey() );
        }
    }

    public static synchronized void connectSuccessful( EmailAccount account )
    {
        // if the account previously failed to connect, remove it from the failed accounts
        Long failedSince = failedAccounts.get( account.getID() );
        // Listeners are notified only when the state actually changes; a success for an account
        // that never failed is silent.
        if( failedSince != null )
        {
            failedAccounts.remove( account.getID() );
            notifyListeners();
        }
    }

    /**
     * Returns the status of the configured accounts with failed connections.
     * <p>
     * If multiple accounts have failed connections, the time of the earliest failure is returned.
     *
     * @return the status with the time of the earliest failure and a message. <code>null</code> if no configured
     *         account failed
     */
    @Nullable
    public static synchronized MailReadingFailedStatus getMailReadingStatus()
    {

        if( failedAccounts.size() == 0 )
        {
            return null;
        }
        else
        {
            // Starting at now means any recorded failure time replaces it: entries at 1000 and 800
            // with now at 5000 give 800.
            long earliestFail = System.currentTimeMillis();
            int numberOfAccounts = 0;
            EmailAccount emailAccount = null;
            for( Map.Entry<String, Long> en : failedAccounts.entrySet() )
            {

                // Failed IDs no longer present in the configured account list are skipped, so
                // removed accounts never count.
                Optional<EmailAccount> possibleAccount = MAIL_ACCOUNTS.get().stream()
                                                                      .filter( a -> a.getID().equals( en.getKey() ) )
                                                                      .findFirst();
                if( possibleAccount.isPresent() )
                {
                    numberOfAccounts++;
                    emailAccount = possibleAccount.get();
                    if( earliestFail > en.getValue() )
                    {
                        earliestFail = en.getValue();
                    }
                }
            }

            // Every failed account has since been removed from the configuration, which reads the
            // same as no failure.
            if( numberOfAccounts == 0 )
            {
                return null;
            }
            else if( numberOfAccounts == 1 && emailAccount != null )
            {
                return new MailReadingFailedStatus( earliestFail, Tickets.MSG.getMsg( "mail.connect.banner.single",
                                                                                      new Date( earliestFail ),
                                                                                      emailAccount.getAccount() ) );
            }
            else
            {
                return new MailReadingFailedStatus( earliestFail, Tickets.MSG.getMsg( "mail.connect.banner.multi",
                                                                                      new Date( earliestFail ),
                                                                                      numberOfAccounts ) );
            }

        }

    }

    @Immutable
    public static class MailReadingFailedStatus
    {
        /**
         * Posix timestamp in milliseconds, that marks the start of the earliest connection failure.
         */
        public final long connectionFailedSince;

        /**
         * The message to show in a notification.
         * <p>
         * The message will already have placeholders replaced with the correct content.
         */
        public final String message;

        public MailReadingFailedStatus( long connectionFailedSince, String message )
        {
            super();
            this.connectionFailedSince = connectionFailedSince;
            this.message = message;
        }

    }

}
