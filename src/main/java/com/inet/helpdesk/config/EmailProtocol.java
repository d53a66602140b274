package com.inet.helpdesk.config;

/**
 * The protocol a mail account is read with.
 */
public enum EmailProtocol
{
    /** IMAP */
    IMAP,
    /** POP3 */
    POP3
}
