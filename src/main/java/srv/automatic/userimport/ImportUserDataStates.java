package srv.automatic.userimport;

/**
 * The state of a user during a user import.
 */
public enum ImportUserDataStates
{
    /** an active user that the import may update */
    VALID( "valid" ),
    /** an inactive user */
    INACTIVE( "inactive" ),
    /** a user not yet matched with an account */
    UNKNOWN( "unknown" ),
    /** a user whose record is being read */
    IN_PROGRESS( "in progress" ),
    /** a user that this run has handled already */
    ALREADY_TREATED( "already treated" ),
    /** a user whose import key came twice */
    DUPLICATE( "duplicate" ),
    /** a record that the import ignores */
    NOT_RELEVANT( "not relevant" ),
    /** an inactive user found again in the source */
    INACTIVE_FOUND( "inactive found" ),
    /** a record whose data is not valid */
    INVALID( "invalid" );

    private final String description;

    ImportUserDataStates( String description )
    {
        this.description = description;
    }

    /**
     * @return a short description for the log
     */
    public String getDescription()
    {
        return description;
    }
}
