package com.inet.helpdesk.config;

import java.util.List;

import com.inet.config.ConfigKey;

/**
 * The configuration keys of the HelpDesk server.
 */
public class HDConfigKeys {

    /** Whether and how the content of a closed ticket may be changed. */
    public static final ConfigKey PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED = new ConfigKey( "processing.contentchangeablewhenclosed", "0", Integer.class );

    /** The days in which a closed ticket may be reactivated, 0 for always. */
    public static final ConfigKey DEFAULT_TICKET_REACTIVATION_TIME = new ConfigKey( "ticket.reactivationtime", "0", Integer.class );

    /** The ITIL type of a new ticket. */
    public static final ConfigKey DEFAULT_TICKET_ITIL_ID = new ConfigKey( "ticket.default.itilid", "0", Integer.class );

    /** The least id of a new ticket. */
    public static final ConfigKey TICKET_START_TICKET_ID = new ConfigKey( "ticket.startticketid", "1", Integer.class );

    /** The order of the sub templates of the automatic mails. */
    public static final ConfigKey SUBTEMPLATE_ORDER = new ConfigKey( "mail.subtemplateorder", "", String.class );

    /** The format of the automatic mails: html or text. */
    public static final ConfigKey MAIL_FORMAT = new ConfigKey( "mail.format", "html", String.class );

    /** Whether the automatic mails go to the originator of a step. */
    public static final ConfigKey AUTOMAIL_SEND_TO_ORIGINATOR = new ConfigKey( "automail.sendtooriginator", "false", String.class );

    /** The template set of the automatic mails. */
    public static final ConfigKey AUTOMAIL_TEMPLATE_SET = new ConfigKey( "automail.templateset", "default", String.class );

    /** The user column that the sender of a mail is looked up in. */
    public static final ConfigKey FOREIGN_KEY_COLUMN = new ConfigKey( "mail.foreignkeycolumn", "", String.class );

    /** Whether a ticket from a mail takes the received date. */
    public static final ConfigKey MAIL_USE_RECEIVED_DATE = new ConfigKey( "mail.usereceiveddate", "false", Boolean.class );

    /** Whether the acknowledgement mail is sent for a new ticket from a mail. */
    public static final ConfigKey MAIL_ANFRAGEN_USER = new ConfigKey( "mail.anfragen.user", "true", Boolean.class );

    /** Whether a mail sent to several accounts becomes one ticket. */
    public static final ConfigKey MAIL_COMBINE_MAILS_TO_MULTIPLE_ACCOUNTS = new ConfigKey( "mail.combinemailstomultipleaccounts", "false", Boolean.class );

    /** Whether automatic responses cause no actions. */
    public static final ConfigKey MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES = new ConfigKey( "mail.supressactionsofautomaticresponses", "true", Boolean.class );

    /** Whether the mail accounts are not read. */
    public static final ConfigKey MAIL_ACCOUNTS_DISABLED = new ConfigKey( "mail.accounts.disabled", "false", Boolean.class );

    /** The mail accounts that are read, as a JSON list of {@link EmailAccount}. */
    public static final ConfigKey MAIL_ACCOUNTS = new ConfigKey( "mail.accounts", "[]", EmailAccountList.class );

    /** The splash image of the client. */
    public static final ConfigKey SPLASH_FILE = new ConfigKey( "client.splashfile", "", String.class );

    /** The user import settings by name, as JSON. */
    public static final ConfigKey USER_IMPORT_CONFIGS = new ConfigKey( "dataimport.userimports", "{}", UserImportConfigInfoMap.class );

    /** The device import settings by name, as JSON. */
    public static final ConfigKey DEVICE_IMPORT_CONFIGS = new ConfigKey( "dataimport.deviceimports", "{}", DeviceImportConfigInfoMap.class );

    /** The LDAP connections of the imports by name, as JSON. */
    public static final ConfigKey LDAP_CONNECTION_INFOS = new ConfigKey( "dataimport.ldapconnections", "{}", LdapConnectionInfoMap.class );

    /** The settings of the add-ons, as JSON. */
    public static final ConfigKey ADDON_CONFIGS = new ConfigKey( "addons.configs", "[]", AddonConfigList.class );

    /** The text before the ticket id in a mail subject. */
    public static final ConfigKey TICKET_ID_PREFIX = new ConfigKey( "ticketid.prefix", "[", String.class );

    /** The text after the ticket id in a mail subject. */
    public static final ConfigKey TICKET_ID_SUFFIX = new ConfigKey( "ticketid.suffix", "]", String.class );

    /** The id of this server in a ticket id of a mail subject. */
    public static final ConfigKey TICKET_ID_SERVER_UID = new ConfigKey( "ticketid.serveruid", "", String.class );

    /** The words that mark a ticket id in a mail subject, as a JSON list; the first one is written. */
    public static final ConfigKey TICKET_ID_DEF_LIST = new ConfigKey( "ticketid.deflist", "[]", TicketIdDefList.class );

    /** The ticket fields an end user sees, as a JSON list. */
    public static final ConfigKey CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS = new ConfigKey( "client.enduser.visibleticketfields", "[]", List.class );

    /** The part of the processing time after which the deadline is yellow. */
    public static final ConfigKey TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD = new ConfigKey( "ticket.warning.yellowdeadlinethreshold", "0.75", Double.class );

    /** The part of the processing time after which the deadline is red. */
    public static final ConfigKey TICKET_WARNING_RED_DEADLINE_THRESHOLD = new ConfigKey( "ticket.warning.reddeadlinethreshold", "0.9", Double.class );

    /** The least ticket id an end user sees. */
    public static final ConfigKey ENDUSER_ONLY_SHOW_FROM_TICKET_NUMBER = new ConfigKey( "enduser.onlyshowfromticketnumber", "0", Integer.class );

    /** The cycles between two readings of the mail accounts. */
    public static final ConfigKey MAIL_TIMER = new ConfigKey( "mail.timer", "1", Integer.class );

    /** Whether the user gets a mail when a ticket is authorized. */
    public static final ConfigKey MAIL_AUTORISIERUNG_USER = new ConfigKey( "mail.autorisierung.user", "false", Boolean.class );

    /** Whether the user gets a mail when a ticket is closed. */
    public static final ConfigKey MAIL_BEENDEN_USER = new ConfigKey( "mail.beenden.user", "true", Boolean.class );

    /** The resource that gets the authorization mails. */
    public static final ConfigKey MAIL_AUTORISIERUNG_RES = new ConfigKey( "mail.autorisierung.res", "", String.class );

    /** The start option of the client. */
    public static final ConfigKey CLIENT_START_OPTION = new ConfigKey( "client.startoption", "0", Integer.class );

    /** The blocked sender addresses, separated by ';'. */
    public static final ConfigKey SPERRLIST = new ConfigKey( "mail.sperrlist", "", String.class );

    /** The tree configuration of the client. */
    public static final ConfigKey CLIENT_TREE_CONFIG = new ConfigKey( "client.treeconfig", "", String.class );

    /** The filter of the users an end user may see. */
    public static final ConfigKey USER_ACCESS_FILTER = new ConfigKey( "user.accessfilter", "0", Integer.class );

    /** The action of an escalation warning. */
    public static final ConfigKey ESCALATION_WARNING_ACTION = new ConfigKey( "escalation.warningaction", "0", Integer.class );

    /** The host name the clients connect to. */
    public static final ConfigKey CLIENT_HOSTNAME = new ConfigKey( "client.hostname", "", String.class );

    /** The configuration file of the client. */
    public static final ConfigKey CLIENT_CONFIG_FILE = new ConfigKey( "client.configfile", "", String.class );

    /** The request condition file of the client. */
    public static final ConfigKey REQUEST_CONDITION_FILE = new ConfigKey( "client.requestconditionfile", "", String.class );

    /** The order of the sender addresses of the automatic mails. */
    public static final ConfigKey MAIL_SENDER_ORDER = new ConfigKey( "mail.senderorder", "", String.class );

    /** Whether an end user sees the name of the supporter of a step. */
    public static final ConfigKey CLIENT_ENDUSER_SHOWBEARBEITER = new ConfigKey( "client.enduser.showbearbeiter", "true", Boolean.class );

    /** The font of a ticket text. */
    public static final ConfigKey DEFAULT_TICKET_FONT_NAME = new ConfigKey( "ticket.default.fontname", "Arial", String.class );

    /** The font size of a ticket text. */
    public static final ConfigKey DEFAULT_TICKET_FONT_SIZE = new ConfigKey( "ticket.default.fontsize", "10", Integer.class );

    /** The reaction time after which a ticket is closed. */
    public static final ConfigKey DEFAULT_EMAIL_SEND_CLOSE_TIME = new ConfigKey( "ticket.default.emailsendclosetime", "0", Integer.class );

    /** Whether a step text is plain text. */
    public static final ConfigKey DEFAULT_TICKET_PLAINTEXT_REASTEP = new ConfigKey( "ticket.default.plaintextreastep", "false", Boolean.class );

    /** The address of the company. */
    public static final ConfigKey DEFAULT_COMPANY_ADDRESS = new ConfigKey( "company.address", "", String.class );

    /** The directory where the server keeps its data files (templates, images, attachments). */
    public static final ConfigKey APPDATA_LOCATION = new ConfigKey( "appdata.location", "appdata", String.class );

    /** The database connections as a JSON list of {@link DatabaseConfigInfo}; HDS is the HelpDesk database. */
    public static final ConfigKey DB_CONFIGS = new ConfigKey( "database.configs", "[]", DatabaseConfigInfoList.class );

    /** The port of the database connector of the clients. */
    public static final ConfigKey KONNEKTOR_PORT = new ConfigKey( "konnektor.port", "0", Integer.class );

    /** The custom ticket fields whose values come from queries, as a JSON list. */
    public static final ConfigKey FREIFELDER = new ConfigKey( "ticket.customfields", "[]", FreifeldSettingList.class );

    /** Which tickets may be bundled together. */
    public static final ConfigKey BUNDLE_BEHAVIOR = new ConfigKey( "ticket.bundlebehavior", "allTickets", BundleBehavior.class );

    /** The JavaScript run on each new ticket (the trigger of type 4), empty for none. */
    public static final ConfigKey TRIGGER_NEW_TICKET = new ConfigKey( "trigger.newticket", "", String.class );

    /** The JavaScript run on each mail that is read for no known ticket yet, empty for none. */
    public static final ConfigKey TRIGGER_MAIL_NEW_IN = new ConfigKey( "trigger.mailnewin", "", String.class );

    /** The JavaScript run on each mail that is read for an existing ticket, empty for none. */
    public static final ConfigKey TRIGGER_MAIL_IN = new ConfigKey( "trigger.mailin", "", String.class );

    /** 1 if the locations are clients (Mandanten) whose users only see and choose their own location, else 0. */
    public static final ConfigKey MANDANTEN = new ConfigKey( "usersandgroups.mandanten", "0", Integer.class );

    /** Whether the view of the open tickets leaves out the tickets on resubmission (status 150). */
    public static final ConfigKey TICKETVIEW_HIDE_REMINDER = new ConfigKey( "ticketview.hidereminder", "false", Boolean.class );

    /** The key of the user field shown for the owner of a ticket in the ticket list and tree of the desktop client, empty for the owner's id. */
    public static final ConfigKey CLIENT_USER_VIEW_FIELD = new ConfigKey( "client.userviewfield", "", String.class );

}
