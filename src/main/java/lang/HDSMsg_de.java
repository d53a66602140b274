/*
 * German texts of the server's database and licence messages; ResourceBundle.getBundle picks this
 * class for a German locale by its _de suffix and falls back to HDSMsg for any key missing here.
 */
package lang;

import java.util.ListResourceBundle;

/**
 * The messages of the server about its database and license in German.
 */
public class HDSMsg_de extends ListResourceBundle {

    /**
     * ListResourceBundle calls this once to build its key lookup, so the returned array must keep
     * each key unique, matching the keys of HDSMsg.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * The same keys as {@link HDSMsg}.
     */
    static final Object[][] contents = {
        {"FalscheDB", "Die Datenbank ist keine HelpDesk-Datenbank dieser Version."},
        {"UnknownHost", "Der Datenbankserver ist unbekannt."},
        {"InvalidAuthorization", "Die Anmeldung an der Datenbank ist fehlgeschlagen: falscher Benutzername oder falsches Passwort."},
        {"InvalidAuthorizationDb", "Die Anmeldung an der Datenbank ist fehlgeschlagen: falscher Benutzername, falsches Passwort oder falsche Datenbank."},
        {"DatabaseTLSUpdateNeeded", "Der Datenbankserver bietet nur TLS 1.0 an. Aktualisieren Sie den Datenbankserver oder seine TLS-Einstellungen."},
        {"LicenseProblemNotification.title", "Lizenzproblem"},
        {"LicenseProblemNotification.message", "{1} Benutzer sind aktiv, die Lizenz erlaubt aber {0}."},
    };
}
