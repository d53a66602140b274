package lang;

import java.util.ListResourceBundle;

/**
 * The messages of the server about its database and license (English, the base bundle).
 */
public class HDSMsg extends ListResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Values with {0} and {1} are MessageFormat patterns.
     */
    static final Object[][] contents = {
        {"FalscheDB", "The database is not a HelpDesk database of this version."},
        {"UnknownHost", "The database server is unknown."},
        {"InvalidAuthorization", "The login to the database failed: wrong user name or password."},
        {"InvalidAuthorizationDb", "The login to the database failed: wrong user name, password or database."},
        {"DatabaseTLSUpdateNeeded", "The database server offers only TLS 1.0. Update the database server or its TLS settings."},
        {"LicenseProblemNotification.title", "License problem"},
        {"LicenseProblemNotification.message", "{1} users are active, but the license allows {0}."},
    };
}
