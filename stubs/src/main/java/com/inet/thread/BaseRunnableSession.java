/*
 * Stand-in for the host framework's BaseRunnableSession: a job's session that carries the user and
 * the client locale of the thread that created it.
 */
package com.inet.thread;

import java.util.Locale;
import java.util.concurrent.Callable;

import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A session with the user and the client locale of the thread that created it.
 */
public class BaseRunnableSession implements RunnableSession {

    private final UserAccount user;

    private final Locale      locale;

    /**
     * Creates a session with the current thread's user and client locale.
     */
    public BaseRunnableSession() {
        this.user = UserManager.getInstance().getCurrentUserAccount();
        this.locale = ClientLocale.getThreadLocale();
    }

    /**
     * Runs the code with this session's user and client locale, and restores the thread's own
     * afterwards.
     */
    @Override
    public <T> T call( Callable<T> code ) throws Exception {
        UserManager users = UserManager.getInstance();
        UserAccount oldUser = users.getCurrentUserAccount();
        Locale oldLocale = ClientLocale.getThreadLocale();
        users.setCurrentUserAccount( user );
        ClientLocale.setThreadLocale( locale );
        try {
            return code.call();
        } finally {
            users.setCurrentUserAccount( oldUser );
            ClientLocale.setThreadLocale( oldLocale );
        }
    }
}
