/*
 * English message table for the e-mail handling, served through java.util.ResourceBundle:
 * getContents hands ListResourceBundle the static key/value array, which it turns into a lookup
 * map the first time a key is requested. Because this class carries the bare base name
 * lang.EMailMsg, it is the parent bundle, so a locale-specific bundle such as EMailMsg_de falls
 * back to it for any key that bundle lacks. Texts use {0} and {1} placeholders, and err1 doubles
 * its apostrophe, which renders as a single apostrophe when the text is formatted with
 * java.text.MessageFormat.
 */
package lang;

import java.util.ListResourceBundle;

/**
 * Needs a public no-argument constructor (the implicit one here) so ResourceBundle.getBundle can
 * instantiate it by name.
 */
public class EMailMsg extends ListResourceBundle{

    /**
     * ListResourceBundle calls this once to build its map and rejects a null key or value with a
     * NullPointerException; with a duplicated key, the later row wins.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is {key, text}; keys are case-sensitive and must match those in EMailMsg_de, while
     * LOKALE holds this bundle's language code.
     */
    static final Object[][] contents = {

        {"Abs", "Sender: "},
        {"AttachmentSee", "complete message in attachment "},
        {"Auto0", "Automatic escalation dispatcher"},
        {"Auto1", "Automatic escalation ressource"},
        {"Auto2", "Authorization ressource"},
        {"Auto3", "Authorization user"},
        {"Auto4", "Manual escalation dispatcher"},
        {"Auto5", "Manual escalation ressource"},
        {"Auto6", "Finish user"},
        {"Auto7", "Follow-Up ressource"},
        {"Auto8", "New Service Request dispatcher"},
        {"Auto9", "Client Mail"},
        {"Auto10", "Deadline Dispatcher"},
        {"Auto11", "Email answer to existing order ressource"},
        {"Auto12", "Deadline ressource"},
        {"AutoTemp", "New order template user"},
        {"Betreff", "Subject: "},
        {"err0", "Subject contains the key-word \"{0}\" without a valid letter-figure combination\n"},
        {
            "err1", "The {0} in the Subject of your Email doesn''t link to a valid Ticket!"},

        {"err3", "Your Ticket is closed!\nPlease send a new mail without {0} in the subject."},
        {"err4", "Your Ticket is deleted!\nPlease send a new mail without {0} in the subject."},
        {"errActionForbidden", "Your Ticket does not allow the modification \"{1}\"!\nPlease send a new mail without {0} in the subject."},


        {"IMAPtitel1", "Could not to save the input data!"},
        {"IMAPtitel2", "Save changes?"},
        {"IMAP_F1", "Insert an IMAP - account!"},
        {"IMAP_F2", "There is no entry far an IMAP server\n"},
        {"IMAP_F3", "The default sender is this IMAP account. A returned email \nwith the default sender is read in by the helpdesk as a new order!\n"},
        {"IMAP_F4", "Unable to connect to the IMAP - server!\n"},
        {"IMAP_F5", "Do you want to save changes although?"},
        {"IMAP_F6", "The sender information is incorrect!"},
        {"IMAP_F7", "For client-option an Email is needed!"},
        {"IMAP_F8", "Remove \"{0}\" from the account name and try again.\n"},
        {"IMAP_F9", "This Account is not accessible!\n"},
        {"MAILtitel1", "Could not to save the input data!"},
        {"MAILtitel2", "Save?"},
        {"MAIL_F1", "The name of the default sender is incorrect!"},
        {"MAIL_F2", "You have selected an email action.\nEnter the name of the SMTP server!"},
        {"MAIL_F3", "Missing account or password!"},
        {"MAIL_F4", "Unable to connect to the SMTP - server!\n"},
        {"MAIL_F5", "Unable to connect to the {0} - server!\n"},
        {"MAIL_F6", "Save although?"},
        {"MAIL_F7", "For authentification is the name of the account\nand the appropriate password requireded!"},
        {"MAILerr1", "Can not accept the following addresse as reciepient for emails: "},
        {"MAILerr2", "Technical Problems while sending an email!"},
        {"NewUser", "New User with Username \"{0}\" created."},
        {"NoBodyText", "<no text given>"},
        {"LOKALE", "en"},
        {"Esca_Gelb", "yellow for escalation"},
        {"Esca_Rot", "red for escalation"},
        {"Dead_Gelb", "yellow for deadline"},
        {"Dead_Rot", "red for deadline"}
    };

}
