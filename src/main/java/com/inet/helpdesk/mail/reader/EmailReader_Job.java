/*
 * Imports all mail of one account as a managed job. It connects to the account's folder and walks
 * the messages from newest to oldest in blocks. Each mail passes through the registered
 * InMailProcessor plugins, the raw reader and the helpdesk processing, and the ReadMailResult
 * decides whether the mail is deleted or moved aside as an error mail. call and terminate run on
 * different threads and share the folder, the store status, the current message and the running
 * and terminating flags. The account's error message in the configuration is rewritten only when
 * it changes.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.EmailProtocol;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.lib.util.StringFunctions;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;
import com.inet.thread.job.manager.JobStore;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import srv.mail.CombinationCheck;
import srv.mail.MailConnectionCreator;
import srv.mail.MailFileMethods;

/**
 * One instance reads one account once; EmailReader_Main creates a new job for each cycle.
 */
public class EmailReader_Job implements Job<Void> {

    /**
     * The same instance is handed to rawReader, so tryAbortEmailReading can check and close the
     * output stream that is written while a mail is read.
     */
    private MailFileMethods mailFileMethods = new MailFileMethods();

    private EmailReader_RawReader rawReader = new EmailReader_RawReader(mailFileMethods);

    private EmailReader_HDProcessing readLogic = new EmailReader_HDProcessing();

    private EmailReader_ErrorHandler errorHandler = new EmailReader_ErrorHandler();

    private final EmailAccount emailAccount;

    private final CombinationCheck mailCombiner;

    /**
     * getConnectedFolder records the store here, and closeEmailFolderAndStore closes that store
     * through it.
     */
    private final MailConnectionCreator.SessionStoreStatus status = new MailConnectionCreator.SessionStoreStatus();

    private Folder folder;

    /**
     * 1-based number of the mail being read; EmailReader_Main compares it across cycles to decide
     * whether this job hangs, and it stays 0 until the first mail is reached.
     */
    private int currentMessageIndex;

    /**
     * Non-null only while a block is being processed, which is how terminate tells whether a mail
     * is in progress.
     */
    private Message currentMessage;

    /**
     * Volatile because waitForReadingToStop polls it from the terminating thread.
     */
    private volatile boolean running;

    /**
     * Set by terminate so the finally block of call does not close a connection terminate already
     * closed.
     */
    private volatile boolean terminating;

    private BaseRunnableSession session = new BaseRunnableSession();

    private JobManager.JobSubmitData<Void> jobData;

    private double progress = 0d;

    /**
     * Share of 100 per mail, for example 8 mails give 12.5 each, reported as 12, 25, 37 and so on
     * after truncation to int.
     */
    private double progressPerMail;

    public EmailReader_Job(EmailAccount emailAccount, CombinationCheck mailCombiner) {
        this.emailAccount = emailAccount;
        this.mailCombiner = mailCombiner;
    }

    @Override
    public Void call() throws Exception {
        running = true;
        try {
            // Lookups through the thread's context class loader during mail handling then use the
            // loader that loaded BaseEmail.
            Thread.currentThread().setContextClassLoader(BaseEmail.class.getClassLoader());
            // Failures here arrive as HelpDeskServerException and are handled as connection errors
            // below.
            this.folder = MailConnectionCreator.getConnectedFolder(emailAccount, status, 30_000, 30_000);

            int messageCount = folder.getMessageCount();

            if (messageCount > 0) {
                if (messageCount > 1) {
                    EmailReader_HDProcessing.LOGGER.info("EMail: " + messageCount + " neue E-Mails in " + emailAccount.getDisplayString());
                } else {
                    EmailReader_HDProcessing.LOGGER.info("EMail: eine neue E-Mail in " + emailAccount.getDisplayString());
                }

                progressPerMail = 100d / messageCount;
                Set<Integer> idsOfProcessedTickets = new HashSet<Integer>();
                // read the mails in blocks of up to 50, starting with the newest
                int end = messageCount;
                while (end > 0) {
                    // Message numbers are 1-based and both bounds inclusive; for 120 mails the
                    // blocks are 70..120, then 19..69, then 1..18.
                    int start = end > 50 ? end - 50 : 1;
                    Message[] msgs = folder.getMessages(start, end);
                    // A false result stops the whole run, so older mails stay on the server for
                    // the next cycle.
                    boolean moveNextMessages = process50Mails(msgs, emailAccount, idsOfProcessedTickets, end);
                    if (!moveNextMessages) {
                        break;
                    }
                    end = start - 1;
                }
            }
            // Saving an empty message clears a stored error and, if one was set, reports the
            // connection as restored.
            saveErrorMessageInEmailAccountIfHasChanged("");
        } catch (HelpDeskServerException connectError) {
            // The error code of the connection error is kept while the text gets a prefix naming
            // the mail server as source.
            HelpDeskServerException wrappedError =
                new HelpDeskServerException("Error from Mail server: " + connectError.getMessage(),
                    connectError,
                    connectError.getErrorCode());
            errorHandler.connectFailed(emailAccount, wrappedError.getMessage());
            saveErrorMessageInEmailAccountIfHasChanged(wrappedError.getMessage());
            EmailReader_HDProcessing.LOGGER.error(wrappedError);
        } catch (Exception e) {
            Exception reported = e;
            if (reported instanceof MessagingException) {
                reported = new MessagingException("Error from Mail server: " + reported.getMessage(), reported);
            }
            EmailReader_HDProcessing.LOGGER.error(String.format("Exception while reading E-mails from %s. Reading of emails stopped!",
                emailAccount.getDisplayString()));
            EmailReader_HDProcessing.LOGGER.error(reported);
            errorHandler.unexpectedReadError(emailAccount, reported.getMessage());
        } finally {
            // terminate already closed folder and store, so closing again is skipped.
            if (!terminating) {
                closeEmailFolderAndStore();
            }

            // Cleared last so waitForReadingToStop returns only after cleanup is done.
            running = false;
        }
        return null;
    }

    /**
     * Each close is guarded on its own, so a failing folder close is logged and the store is still
     * closed; closing with true expunges mails flagged DELETED, which is when plain POP3 deletions
     * take effect.
     */
    private void closeEmailFolderAndStore() {
        if (folder != null && folder.isOpen()) {
            try {
                folder.close(true);
            } catch (Throwable closeError) {
                EmailReader_HDProcessing.LOGGER.error(closeError);
            }
        }

        if (status.getStore() != null) {
            if (status.getStore().isConnected()) {
                try {
                    status.getStore().close();
                } catch (Throwable closeError) {
                    EmailReader_HDProcessing.LOGGER.error(closeError);
                }
            }
        }
    }

    /**
     * Static because every job rewrites the whole account list in the configuration, so concurrent
     * jobs of different accounts must not interleave their read-modify-write.
     */
    private static final Object LOCK_UPDATE_ERROR_IN_MAIL_ACCOUNT = new Object();

    /**
     * Works on the stored copy of the account, not on emailAccount; for example a stored "Error
     * from Mail server: x" replaced by "" first triggers connectionRestored and then saves the
     * list.
     */
    private void saveErrorMessageInEmailAccountIfHasChanged(String error) {
        synchronized (LOCK_UPDATE_ERROR_IN_MAIL_ACCOUNT) {
            EmailAccountList accounts = EmailReader_Main.MAIL_ACCOUNTS.get();
            EmailAccount storedAccount = accounts.getById(emailAccount.getID());
            if (storedAccount != null && !Objects.equals(error, storedAccount.getErrorMessage())) {
                if (storedAccount.getErrorMessage() != null
                    && !storedAccount.getErrorMessage().isBlank()
                    && (error == null || error.isBlank())) {
                    errorHandler.connectionRestored(emailAccount);
                }
                storedAccount.setErrorMessage(error);
                ConfigurationManager.getInstance()
                    .getCurrent()
                    .put(HDConfigKeys.MAIL_ACCOUNTS.getKey(),
                        accounts.toString());
            }
        }
    }

    /**
     * Walks the block from its last element back to its first while endIndex counts down with it,
     * so endIndex is always the message number of msgs[i]; for msgs 70..120 and endIndex 120, i=50
     * maps to 120. Returns false when reading must stop.
     */
    private boolean process50Mails(final Message[] msgs,
                                   final EmailAccount account,
                                   Set<Integer> idsOfProcessedTickets,
                                   int endIndex) throws MessagingException {
        // endIndex below the block length would lead to message numbers below 1.
        if (endIndex < msgs.length) {
            throw new IllegalArgumentException("endIndex=" + endIndex + " msgs=" + msgs.length);
        }

        List<InMailProcessor> processors = ServerPluginManager.getInstance().get(InMailProcessor.class);
        for (int i = msgs.length - 1; i >= 0; i--, endIndex--) {

            this.currentMessageIndex = endIndex;
            this.currentMessage = msgs[i];
            Message msg = currentMessage;

            ReadMailResult actionForMail = readSingleMail(msg, account, processors, idsOfProcessedTickets);
            progress += progressPerMail;
            // Progress is updated before the result is checked, so a mail that stops reading is
            // still counted.
            JobStore.get(this).getJobProgressUpdater().updateProgress((int)progress);

            // The current mail is neither deleted nor moved, and stays where it is.
            if (actionForMail == ReadMailResult.ERROR_STOP_READING) {
                return false;
            }

            if (currentMessage.isExpunged()) {
                continue; // already moved to the error folder, as its attachments could not be read
            }

            // Dropped mails and successfully handled mails are removed from the server.
            if (actionForMail == ReadMailResult.ERROR_DROP_MAIL || actionForMail == ReadMailResult.SUCCESS_REMOVE_MAIL) {
                currentMessage.setFlags(new Flags(Flags.Flag.DELETED), true);
                // plain POP3 accounts without provider are not expunged per mail
                if (account.getProtocol() != EmailProtocol.POP3
                    || !StringFunctions.isEmpty(account.getProvider())) {
                    folder.expunge();
                }
            } else {
                // Every other result moves the mail aside and reports the failure.
                String problemMessage = actionForMail.getMessage();
                moveProblematicMailToErrorFolder(problemMessage);
                errorHandler.readMailFailed(emailAccount, problemMessage);
            }

        }
        // No mail is in progress between blocks, so terminate will not try to move a mail.
        this.currentMessage = null;
        return true;
    }

    /**
     * Each processor may replace the message, and null from any processor ends the chain and drops
     * the mail. A CancellationException stops the whole run, while any other Throwable turns into
     * a move to the error folder with the exception text.
     */
    private ReadMailResult readSingleMail(Message msg,
                                          EmailAccount account,
                                          List<InMailProcessor> processors,
                                          Set<Integer> idsOfProcessesTickets) {
        try {
            for (InMailProcessor processor : processors) {
                msg = processor.process(msg);
                if (msg == null) {
                    break;
                }
            }

            if (msg == null) {
                return ReadMailResult.ERROR_DROP_MAIL;
            }

            RawReadMailData readRawMailData = rawReader.readRawMailData(msg, account);

            try {
                ReadMailResult actionForMail = readLogic.readMail(readRawMailData,
                    mailCombiner,
                    account,
                    idsOfProcessesTickets);

                // A mail whose attachments failed is moved aside even if processing succeeded; the
                // result is still returned, and process50Mails skips it once it is expunged.
                if (!actionForMail.is_Move_Mail_To_Error_Folder() && readRawMailData.isErrorInAttachments()) {
                    moveProblematicMailToErrorFolder("Could not read attachments");
                }

                return actionForMail;
            } finally {
                // Runs whatever processing returned or threw, so temporary attachment files never
                // outlive a mail.
                deleteReferencedFilesFromDirAttachmentsPuffer(readRawMailData.getAttachments());
            }
        } catch (CancellationException aborted) {
            EmailReader_HDProcessing.LOGGER.error(aborted);
            return ReadMailResult.ERROR_STOP_READING;
        } catch (Throwable th) {
            EmailReader_HDProcessing.LOGGER.error(th);
            return ReadMailResult.ERROR_MOVE_MAIL_TO_ERROR_FOLDER(th.getMessage());
        }

    }

    /**
     * Deletes a file only when the attachments buffer path ends with the file's parent directory;
     * files kept elsewhere are left alone. A failed delete only returns false and is not logged.
     */
    private void deleteReferencedFilesFromDirAttachmentsPuffer(List<AttachedFile> attachmentFiles) {
        for (AttachedFile att : attachmentFiles) {
            File file = att.getFile();
            File parentFile = file.getParentFile();
            if (parentFile != null && TempDirectory.ATTACHMENTS_PUFFER.endsWith(parentFile.toPath())) {
                try {
                    file.delete();
                } catch (Exception ex) {
                    AttachmentsServerPlugin.LOGGER.error(new HelpDeskServerException(ex, HelpDeskErrorCodes.ATTACHMENT_FILE_ERROR));
                }
            }
        }
    }

    private void moveProblematicMailToErrorFolder(String errorAdditionals) {
        moveProblematicMailToErrorFolder(currentMessage, errorAdditionals);
    }

    /**
     * Non-POP3 accounts get a "HD Error Messages" folder next to the read folder, or inside it if
     * that cannot be created, and the mail is copied there and expunged from the source. POP3
     * accounts have the mail written to a timestamped .mim file. Any failure is logged and not
     * rethrown.
     */
    private void moveProblematicMailToErrorFolder(Message currentMessage, String errorAdditionals) {
        if (emailAccount.getProtocol() != EmailProtocol.POP3) {
            try {
                String errorFolderName = "HD Error Messages";
                Folder errorFolder = folder.getParent().getFolder(errorFolderName);
                if (!errorFolder.exists() && !errorFolder.create(Folder.HOLDS_MESSAGES)) {
                    errorFolder = folder.getFolder(errorFolderName);
                    if (!errorFolder.exists() && !errorFolder.create(Folder.HOLDS_MESSAGES)) {
                        EmailReader_HDProcessing.LOGGER.error("Cannot create folder for error message!!");
                    }
                }

                Message[] msgsToCopy = new Message[]{currentMessage};

                // The DELETED flag is cleared before copying so the copy does not carry it into
                // the error folder.
                currentMessage.setFlags(new Flags(Flags.Flag.DELETED), false);

                folder.copyMessages(msgsToCopy, errorFolder);

                currentMessage.setFlags(new Flags(Flags.Flag.DELETED), true);
                folder.expunge();
            } catch (Throwable moveError) {
                EmailReader_HDProcessing.LOGGER.error(moveError);
            }
        } else {
            // POP3 has no folders, so the mail is saved to a file instead
            PersistenceEntry errorMails = AppDataLocation.getAttachmentDirectory().resolve(EmailReader_Main.ERROR_MAILS);
            PersistenceEntry file = errorMails.resolve(System.currentTimeMillis() + ".mim");
            try {
                mailFileMethods.writePartToFile(file, currentMessage, false, null, null);
                // Flagged only after the file was written, so a mail that could not be saved stays
                // on the server.
                currentMessage.setFlags(new Flags(Flags.Flag.DELETED), true);
            } catch (Throwable ex) {
                try {
                    EmailReader_HDProcessing.LOGGER.error("Emailreader: : Message: \"" + currentMessage.getSubject()
                        + "\" failed to save in " + EmailReader_Main.ERROR_MAILS);
                } catch (Exception logEx) {
                    // Reading the subject can itself throw, in which case the original write error
                    // is logged.
                    EmailReader_HDProcessing.LOGGER.error(ex);
                }
            }
        }
    }

    @Override
    public RunnableSession getSession() {
        return session;
    }

    @Override
    public int estimatedMemory() {
        return 1;
    }

    @Override
    public long memorySize() {
        return 1l * 1024l * 1024l;
    }

    @Override
    public long swapSize() {
        return 0;
    }

    @Override
    public void terminate(TerminatedBy terminatedBy) {
        terminating = true;
        EmailReader_HDProcessing.LOGGER.error(String.format("Terminate Email-Reading process for account %s!", emailAccount.getDisplayString()));

        tryAbortEmailReading(currentMessage);
        closeEmailFolderAndStore();
        errorHandler.stopHangingMail(emailAccount, "Forced interruption of the import process");

        waitForReadingToStop(60_000);
        EmailReader_HDProcessing.LOGGER.error(String.format("Termination of hanging E-mail process for account %s ended",
            emailAccount.getDisplayString()));
    }

    /**
     * Polls every 100 ms until running is false or the time is up; an interrupt is logged and
     * waiting goes on.
     */
    private void waitForReadingToStop(long timeInMillis) {
        long timeout = System.currentTimeMillis() + timeInMillis;
        while (System.currentTimeMillis() < timeout) {
            if (!running) {
                EmailReader_HDProcessing.LOGGER.debug("Stopped " + name());
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                EmailReader_HDProcessing.LOGGER.error(e);
            }
        }
        EmailReader_HDProcessing.LOGGER.fatal(String.format("Timed out waiting for %s to stop ", name()));
    }

    /**
     * Closing the stream that a mail is written into breaks a read that rawReader.abortReading
     * alone does not end.
     */
    private void tryAbortEmailReading(Message message) {
        if (message == null) {
            EmailReader_HDProcessing.LOGGER.warn("No mail is being read");
        } else {
            EmailReader_HDProcessing.LOGGER.info("Try abort email reading");
            rawReader.abortReading();
            if (mailFileMethods.isOutputStreamUsed()) {
                try {
                    EmailReader_HDProcessing.LOGGER.error("Killing Outputstream!");
                    mailFileMethods.closeOutputStream();
                } catch (Throwable e) {
                    EmailReader_HDProcessing.LOGGER.error(e);
                }
            }
            moveProblematicMailToErrorFolder(message, "Forced interruption of the import process");
        }
    }

    @Override
    public long objectHandles() {
        return 10000;
    }

    @Override
    public String name() {
        return HelpdeskServerPlugin.MSG_SERVER.getMsg("emailreader.job.name", emailAccount.getDisplayString());
    }

    @Override
    public String jobType() {
        return HelpdeskServerPlugin.MSG_SERVER.getMsg("emailreader.job.type");
    }

    /**
     * Read by EmailReader_Main on the scheduling thread while call updates it.
     */
    public int getCurrentMessageIndex() {
        return currentMessageIndex;
    }

    public JobManager.JobSubmitData<Void> getJobData() {
        return jobData;
    }

    /**
     * Set by EmailReader_Main right after submission; its UUID is what terminateJob and the job
     * list lookup use.
     */
    public void setJobData(JobManager.JobSubmitData<Void> jobData) {
        this.jobData = jobData;
    }

}
