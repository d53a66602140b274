package com.inet.helpdesk.core.ticketmanager.model;

/**
 * Why an action can not be applied to a ticket: a message for the user and the kind of refusal.
 */
public class ActionCheckError
{
    /**
     * The kinds of refusal.
     */
    public enum ErrorType
    {
        /** the action or ticket given is not valid */
        ILLEGAL_ARGUMENT,
        /** there is no logged in user */
        NOT_LOGGED_IN,
        /** a setting of the server does not allow the action */
        TICKET_SETTING_MISMATCH,
        /** the user may not apply the action */
        ACCESS_DENIED,
        /** the state of the ticket does not allow the action */
        ILLEGAL_TICKET_STATE
    }

    private final String    errorMessage;

    private final ErrorType errorCode;

    private ActionCheckError( String errorMessage, ErrorType errorCode )
    {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    /**
     * @param message the message for the user
     * @return the error
     */
    public static ActionCheckError createForIllegalArgument( String message )
    {
        return new ActionCheckError( message, ErrorType.ILLEGAL_ARGUMENT );
    }

    /**
     * @param message the message for the user
     * @return the error
     */
    public static ActionCheckError createForNotLoggedIn( String message )
    {
        return new ActionCheckError( message, ErrorType.NOT_LOGGED_IN );
    }

    /**
     * @param message the message for the user
     * @return the error
     */
    public static ActionCheckError createForTicketSettingMismatch( String message )
    {
        return new ActionCheckError( message, ErrorType.TICKET_SETTING_MISMATCH );
    }

    /**
     * @param message the message for the user
     * @return the error
     */
    public static ActionCheckError createForAccessDenied( String message )
    {
        return new ActionCheckError( message, ErrorType.ACCESS_DENIED );
    }

    /**
     * @param message the message for the user
     * @return the error
     */
    public static ActionCheckError createForIllegalTicketState( String message )
    {
        return new ActionCheckError( message, ErrorType.ILLEGAL_TICKET_STATE );
    }

    /**
     * @param message the message for the user
     * @param errorCode the kind of refusal
     * @return the error
     */
    public static ActionCheckError createForGivenCode( String message, ErrorType errorCode )
    {
        return new ActionCheckError( message, errorCode );
    }

    /**
     * @return the message for the user
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * @return the kind of refusal
     */
    public ErrorType getErrorCode()
    {
        return errorCode;
    }

    @Override
    public String toString()
    {
        return errorCode + ": " + errorMessage;
    }
}
