package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.mail.MailReadingStatusUpdate;
import com.inet.helpdesk.logging.MailErrorEventLog;
import com.inet.notification.NotificationManager;

import java.util.HashSet;
import java.util.Set;

import srv.ServerUtilities;
import srv.mail.MailConnectionErrorNotification;
import srv.mail.MailErrorHandler;

/**
 * This class holds the error handling for reading mail accounts.
 */
public class EmailReader_ErrorHandler {

    // IDs of accounts for which a connection error notification has been registered.
    // once the connection is restored a further notification is registered for them
    private static Set<String> notifiedAccounts = new HashSet<String>();
    

    /**
     * All errors while connecting to a host.
     * @param account the account
     * @param errorMessage the error message
     */
    public void connectFailed(EmailAccount account, String errorMessage){
        // always write an eventLog about that
        MailErrorEventLog.EmailsCouldNotBeFetched.log( account, errorMessage );
        // Every failure updates the reading status and writes an event log. Only a failure on an
        // account that already carries an error message raises a notification.
        MailReadingStatusUpdate.connectfailed( account );
        // register a notification only if the account already had an error before
        boolean wasAlreadyErrorOnce = ( account.getErrorMessage() != null && account.getErrorMessage().length() > 0 );
                
        if( wasAlreadyErrorOnce ) {
            NotificationManager notificationManager = NotificationManager.getInstance();
            MailConnectionErrorNotification notification = new MailConnectionErrorNotification( account, errorMessage );
            notificationManager.registerGenerator( notification );
            // The set is static, so it is shared by all handler instances and records each account
            // once however often it fails. This entry is what makes connectionRestored send a
            // follow-up notification.
            notifiedAccounts.add( account.getID() );
        }
    }

    /**
     * Logs the error and hands it to the mail error handler.
     * 
     * @param emailAccount the account
     * @param errorMessage the error message
     */
    public void stopHangingMail( EmailAccount emailAccount, String errorMessage ) {
        // Unlike connectFailed, this neither updates the reading status nor registers a
        // notification.
        MailErrorEventLog.EmailsCouldNotBeFetched.log( emailAccount, errorMessage );

        // The handler does its work in its constructor on a separate thread, so the mail reader is
        // not blocked. Each call starts its own thread, and the connected sessions are read when
        // that thread runs.
        new Thread(
                () -> new MailErrorHandler( emailAccount.getAccount(),
                            errorMessage,
                            ServerUtilities.conti.getCurrentConnectedSessions(),
                            emailAccount.getResID() ) )
                .start();

    }

    /**
     * Logs the error and hands it to the mail error handler.
     * 
     * @param emailAccount the account
     * @param errorMessage the error message
     */
    public void readMailFailed( EmailAccount emailAccount, String errorMessage ) {
        MailErrorEventLog.EmailsCouldNotBeFetched.log( emailAccount, errorMessage );
        new Thread(
                () -> new MailErrorHandler(
                        emailAccount.getAccount(),
                        errorMessage,
                        ServerUtilities.conti.getCurrentConnectedSessions(),
                        emailAccount.getResID() ) )
                .start();
    }

    /**
     * Logs an unexpected read error and hands it to the mail error handler.
     *
     * @param emailAccount the account
     * @param message the error message
     */
    public void unexpectedReadError( EmailAccount emailAccount, String message ) {
        MailErrorEventLog.EmailsCouldNotBeFetched.log( emailAccount, message );
        new Thread(
                () -> new MailErrorHandler(
                        emailAccount.getAccount(),
                        message,
                        ServerUtilities.conti.getCurrentConnectedSessions(),
                        emailAccount.getResID() ) )
                .start();

    }

    /**
     * Called when the connection to the account works again.
     * @param emailAccount the account
     */
    public void connectionRestored( EmailAccount emailAccount ) {
        MailReadingStatusUpdate.connectSuccessful( emailAccount );
        // The restore is logged with an empty message every time, even for accounts that never
        // failed.
        MailErrorEventLog.ConnectionRestored.log( emailAccount, "" );
        // Only accounts that were notified of a failure get a restored notification. The ID is
        // removed first, so a second restore sends nothing until a new notified failure occurs.
        if(notifiedAccounts.contains( emailAccount.getID() )) {
            notifiedAccounts.remove( emailAccount.getID() );
            NotificationManager notificationManager = NotificationManager.getInstance();
            MailConnectionErrorNotification notification = new MailConnectionErrorNotification( emailAccount, "" );
            notificationManager.registerGenerator( notification );
        }        
    }

}
