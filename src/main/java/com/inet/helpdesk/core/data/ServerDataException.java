package com.inet.helpdesk.core.data;

/**
 * Data of the server could not be read, written or found.
 */
public class ServerDataException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public ServerDataException( String message )
    {
        super( message );
    }

    /**
     * @param cause the error that made the data unavailable
     */
    public ServerDataException( Throwable cause )
    {
        super( cause );
    }
}
