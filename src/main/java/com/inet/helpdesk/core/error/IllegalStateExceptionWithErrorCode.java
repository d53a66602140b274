package com.inet.helpdesk.core.error;

/**
 * An IllegalStateException with an error code.
 */
public class IllegalStateExceptionWithErrorCode extends IllegalStateException {

    private static final long        serialVersionUID = 1L;

    private final HelpDeskErrorCodes errorCode;

    /**
     * @param message the message
     * @param errorCode the error code
     */
    public IllegalStateExceptionWithErrorCode( String message, HelpDeskErrorCodes errorCode ) {
        super( message );
        this.errorCode = errorCode;
    }

    /**
     * @return the error code
     */
    public HelpDeskErrorCodes getErrorCode() {
        return errorCode;
    }
}
