/*
 * Stand-in for the host framework's InMailProcessor: an extension that sees each received mail
 * before the mail reader handles it.
 */
package com.inet.mail.api.processor;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Looks at a received mail before it is read; registered with the plug-in manager.
 */
public interface InMailProcessor {

    /**
     * Processes a received mail.
     * @param msg the mail
     * @return the mail to read on (the same or a replacement), or null to drop it
     * @throws MessagingException if the mail can not be processed
     */
    Message process( Message msg ) throws MessagingException;
}
