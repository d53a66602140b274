/*
 * Starts one EmailReader_Job per configured account each time readMails runs. Accounts whose
 * previous job is still active are skipped, and such a job is terminated once its message index
 * stayed the same across two cycles. activeJobs is shared with the completion callbacks of the
 * jobs, and all access to it locks on the map. When the last job of a cycle ends after submission
 * is done, unused connection errors are cleared and the mail combiner is told the cycle finished.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.logging.Logger;
import com.inet.thread.job.manager.JobManager;

import java.util.HashMap;
import java.util.Map;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.WriteThreadDump;
import srv.mail.CombinationCheck;
import srv.mail.MailConnectionErrorNotification;

public class EmailReader_Main {

    private static final ConfigValue<Boolean> MAIL_ACCOUNTS_DISABLED =
        new ConfigValue<>(HDConfigKeys.MAIL_ACCOUNTS_DISABLED);

    public static final ConfigValue<EmailAccountList> MAIL_ACCOUNTS =
        new ConfigValue<>(HDConfigKeys.MAIL_ACCOUNTS)
        {
            // Each newly parsed account list is followed by realizeImapChange.
            @Override
            protected void setValue(String strValue)
                throws IllegalArgumentException {
                super.setValue(strValue);
                ServerUtilities.realizeImapChange();
            }
        };

    public static final Logger LOGGER = EmailReader_HDProcessing.LOGGER;

    public static final String ERROR_MAILS = "HD_Error_Messages";

    /**
     * Set once when the class is initialized, so they hold for all later mail parsing in the
     * process.
     */
    static
    {
        System.setProperty("mail.mime.encodefilename", "true");
        System.setProperty("mail.mime.encodeparameters", "false");
        System.setProperty("mail.mime.charset", "UTF-8");
        System.setProperty("mail.mime.decodetext.strict", "false");
        System.setProperty("mail.mime.base64.ignoreerrors", "true");
    }

    private CombinationCheck mailCombiner = new CombinationCheck();

    /**
     * Computed once per thread on first get; a count of -1 throws, and since no value is stored,
     * the next get on that thread tries again.
     */
    public static final ThreadLocal<Integer> usersCount = new ThreadLocal<Integer>()
    {
        @Override
        protected Integer initialValue()
        {
            final int currentActiveUserCount = HdLicenseObserver.getCurrentActiveUserCount();
            if (currentActiveUserCount == -1)
            {
                LOGGER.fatal("Error trying to count active users");
                throw new IllegalStateException("Error trying to count active users");
            }
            return currentActiveUserCount;
        }
    };

    /**
     * Keyed by account ID; an entry is added before submission and removed by the completion
     * callback, or by handleHangingJob when the job manager no longer lists the job.
     */
    private Map<String, EmailReader_Job> activeJobs = new HashMap<>();

    // true while readMails is still submitting the jobs of the current cycle; guarded by activeJobs
    private boolean submittingCycle;

    /**
     * Message index seen at the previous cycle for each job that was still running then.
     */
    private Map<String, Integer> hangingJobsWithMessageIndexOfLastIteration = new HashMap<>();

    public void readMails() {
        if (MAIL_ACCOUNTS_DISABLED.get()) {
            return;
        }
        LOGGER.debug("Start Mail Debug " + LOGGER.isDebug());

        EmailAccountList accounts = MAIL_ACCOUNTS.get();
        boolean submitted = false;
        // While set, callbacks of jobs that finish early do not end the cycle, because more jobs
        // may still be submitted.
        synchronized (activeJobs) {
            submittingCycle = true;
        }
        try {
            for (EmailAccount account : accounts) {
                String accountId = account.getID();
                JobManager jobManager = JobManager.instance();
                synchronized (activeJobs) {
                    if (activeJobs.containsKey(accountId)) {
                        handleHangingJob(account, jobManager);
                        continue;
                    }

                    EmailReader_Job job = new EmailReader_Job(account, mailCombiner);
                    // Put before submitting: if the future is already done, whenComplete runs at
                    // once on this thread, re-enters the lock and removes the entry again.
                    activeJobs.put(accountId, job);
                    JobManager.JobSubmitData<Void> data = jobManager.submitManagedJob(job);
                    job.setJobData(data);
                    submitted = true;

                    data.getFuture().whenComplete((result, error) -> {
                        synchronized (activeJobs) {
                            activeJobs.remove(accountId);
                            hangingJobsWithMessageIndexOfLastIteration.remove(accountId);
                            if (activeJobs.isEmpty() && !submittingCycle) {
                                MailConnectionErrorNotification.clearUnusedErrors();
                                mailCombiner.cycleFinished();
                            }
                        }
                    });

                }
            }
        } finally {
            // Ends the cycle here when every submitted job finished while submittingCycle
            // suppressed the callbacks; a run that submitted nothing ends no cycle.
            synchronized (activeJobs) {
                submittingCycle = false;
                if (submitted && activeJobs.isEmpty()) {
                    MailConnectionErrorNotification.clearUnusedErrors();
                    mailCombiner.cycleFinished();
                }
            }
        }
    }

    /**
     * Called with the activeJobs lock held. For example, index 37 is recorded at the first
     * sighting and the job is terminated if it is still 37 at the next one; a job still stuck
     * before its first mail keeps index 0 and is terminated the same way.
     */
    private void handleHangingJob(EmailAccount account, JobManager jobManager) {
        LOGGER.error(String.format("Email reading process for account %s is still running!",
            account.getDisplayString()));

        EmailReader_Job hanging = activeJobs.get(account.getID());

        // a job counts as hanging if it did not advance to another mail since the last cycle
        Integer lastMessageIndex = hangingJobsWithMessageIndexOfLastIteration.get(account.getID());
        if (lastMessageIndex != null && hanging.getCurrentMessageIndex() == lastMessageIndex) {
            LOGGER.error(String.format("Try terminate Email-Reading process for account %s!",
                account.getDisplayString()));

            // If the job manager no longer knows the job, the entries are dropped so the next
            // cycle submits a new job for the account.
            if (jobManager.informationAboutJobs().stream().noneMatch(j -> j.getUuid().equals(hanging.getJobData().getUuid()))) {
                LOGGER.error(String.format("No job for account %s is running. Anyway treat it as finished!",
                    account.getDisplayString()));

                activeJobs.remove(account.getID());
                hangingJobsWithMessageIndexOfLastIteration.remove(account.getID());
                return;
            }
            jobManager.terminateJob(hanging.getJobData().getUuid());

            new WriteThreadDump();

        } else {
            // Any progress since the last cycle restarts the comparison with the new index.
            hangingJobsWithMessageIndexOfLastIteration.put(account.getID(), hanging.getCurrentMessageIndex());
        }
    }
}
