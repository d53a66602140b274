package com.inet.helpdesk.core.error;

/**
 * A checked exception of the HelpDesk server with an error code.
 */
public class HelpDeskServerException extends Exception {

    private static final long        serialVersionUID = 1L;

    private final HelpDeskErrorCodes errorCode;

    /**
     * @param message the message
     * @param errorCode the error code
     */
    public HelpDeskServerException( String message, HelpDeskErrorCodes errorCode ) {
        super( message );
        this.errorCode = errorCode;
    }

    /**
     * @param message the message
     * @param cause the cause
     * @param errorCode the error code
     */
    public HelpDeskServerException( String message, Throwable cause, HelpDeskErrorCodes errorCode ) {
        super( message, cause );
        this.errorCode = errorCode;
    }

    /**
     * @param cause the cause
     * @param errorCode the error code
     */
    public HelpDeskServerException( Throwable cause, HelpDeskErrorCodes errorCode ) {
        super( cause );
        this.errorCode = errorCode;
    }

    /**
     * @return the error code
     */
    public HelpDeskErrorCodes getErrorCode() {
        return errorCode;
    }
}
