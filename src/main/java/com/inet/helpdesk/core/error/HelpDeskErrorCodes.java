package com.inet.helpdesk.core.error;

/**
 * The error codes of the HelpDesk server.
 */
public enum HelpDeskErrorCodes {
    /** an unexpected fatal error */
    FATAL_ERROR,
    /** an SQL statement failed */
    SQL_EXECUTION_ERROR,
    /** the database connection test failed */
    SQL_CONNECTION_TEST_ERROR,
    /** a mail account could not be opened */
    MAIL_ACCOUNT_OPEN_ERROR,
    /** a mail account could not be closed */
    MAIL_ACCOUNT_CLOSE_ERROR,
    /** an attachment file could not be read or written */
    ATTACHMENT_FILE_ERROR,
    /** the timer thread failed */
    TIMER_THREAD_ERROR,
    /** a timer task failed */
    TIMER_EXECUTION_ERROR,
    /** a ticket operation is not possible because a setting is corrupted */
    TICKET_OPERATION_NOT_POSSIBLE_CORRUPTED_SETTING
}
