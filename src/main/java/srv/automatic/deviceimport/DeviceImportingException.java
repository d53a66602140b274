package srv.automatic.deviceimport;

/**
 * A device import could not read its source, for example the users of the indirect mapping.
 */
public class DeviceImportingException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param cause the failure
     */
    public DeviceImportingException( Throwable cause )
    {
        super( cause.getMessage(), cause );
    }
}
