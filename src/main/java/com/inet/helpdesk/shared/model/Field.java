package com.inet.helpdesk.shared.model;

/**
 * The fields of the old data model: users, tickets and devices. The key of a field is the column
 * of its value in the database (null for a field that is only shown, such as the display name of an
 * id), the language key names its text in the localization for fields that have no field of the new
 * model, and the class type is the type of its value.
 */
public enum Field
{
    /** The user id. */
    USERDATA_USERID( "UsrID", "userid", Integer.class ),
    /** The login name. */
    USERDATA_USERNAME( "Username", "username", String.class ),
    /** The display name of the user. */
    USERDATA_DISPLAYNAME( null, "displayname", String.class ),
    /** The last name. */
    USERDATA_LASTNAME( "Nachname", null, String.class ),
    /** The first name. */
    USERDATA_FIRSTNAME( "Vorname", null, String.class ),
    /** The id of the location. */
    USERDATA_LOCATION( "GebID", null, Integer.class ),
    /** The name of the location. */
    USERDATA_LOCATION_DISPLAYNAME( null, null, String.class ),
    /** The id of the user group. */
    USERDATA_GROUP( "BgrID", null, Integer.class ),
    /** The name of the user group. */
    USERDATA_GROUP_DISPLAYNAME( null, null, String.class ),
    /** The telephone number. */
    USERDATA_TELEPHONE( "Telefon", null, String.class ),
    /** The room. */
    USERDATA_ROOM( "Zimmer", null, String.class ),
    /** The department. */
    USERDATA_DEPARTMENT( "Abteilung", null, String.class ),
    /** The email addresses. */
    USERDATA_EMAIL( "Email", null, String[].class ),
    /** The cost centre. */
    USERDATA_COSTCENTRE( "Kostenstelle", null, String.class ),
    /** The first custom user field. */
    USERDATA_USERFIELD1( "Frei1", null, String.class ),
    /** The second custom user field. */
    USERDATA_USERFIELD2( "Frei2", null, String.class ),
    /** The third custom user field. */
    USERDATA_USERFIELD3( "Frei3", null, String.class ),
    /** The fourth custom user field. */
    USERDATA_USERFIELD4( "Frei4", null, String.class ),
    /** The fifth custom user field. */
    USERDATA_USERFIELD5( "Frei5", null, String.class ),
    /** The sixth custom user field. */
    USERDATA_USERFIELD6( "Frei6", null, String.class ),
    /** The language. */
    USERDATA_LANGUAGE( "SprID", null, String.class ),
    /** The name of the import that created the user. */
    USERDATA_IMPORT_NAME( "ImpName", null, String.class ),
    /** The name of the user's computer. */
    USERDATA_COMPUTERNAME( "ComputerName", null, String.class ),
    /** The first lump sum. */
    USERDATA_LUMPSUM1( "Pauschale1", null, Double.class ),
    /** The second lump sum. */
    USERDATA_LUMPSUM2( "Pauschale2", null, Double.class ),
    /** The third lump sum. */
    USERDATA_LUMPSUM3( "Pauschale3", null, Double.class ),
    /** A note about the user. */
    USERDATA_NOTE( "Bemerkung", null, String.class ),
    /** The time of the last change. */
    USERDATA_LASTMODIFIED( "LastModified", "lastmodified", Long.class ),
    /** Whether the user is deleted. */
    USERDATA_DELETED( "geloescht", "deleted", Boolean.class ),

    /** The ticket id. */
    TICKETDATA_TICKETID( "AufID", null, Integer.class ),
    /** The id of the bundle (order) of the ticket. */
    TICKETDATA_ORDERID( "BunID", null, Integer.class ),
    /** The status. */
    TICKETDATA_STATUSID( "Status", null, Integer.class ),
    /** The subject. */
    TICKETDATA_SUBJECT( "DerBetreff", null, String.class ),
    /** The path of the category. */
    TICKETDATA_CATEGORY( "Kategorie", null, String.class ),
    /** The id of the category. */
    TICKETDATA_CATEGORYID( "KatID", null, Integer.class ),
    /** The id of the classification. */
    TICKETDATA_CLASSIFICATIONID( "KlaID", null, Integer.class ),
    /** The id of the priority. */
    TICKETDATA_PRIORITYID( "PriID", null, Integer.class ),
    /** The id of the resource. */
    TICKETDATA_RESOURCEID( "ResID", null, Integer.class ),
    /** The name of the resource. */
    TICKETDATA_RESOURCEID_DISPLAYNAME( null, null, String.class ),
    /** The id of the ITIL type. */
    TICKETDATA_ITILID( "ItiID", null, Integer.class ),
    /** The identifier. */
    TICKETDATA_SPECIALFIELD( "spezFeld", null, String.class ),
    /** The first custom ticket field. */
    TICKETDATA_TICKETFIELD1( "BunFeld1", null, String.class ),
    /** The second custom ticket field. */
    TICKETDATA_TICKETFIELD2( "BunFeld2", null, String.class ),
    /** The third custom ticket field. */
    TICKETDATA_TICKETFIELD3( "BunFeld3", null, String.class ),
    /** The fourth custom ticket field. */
    TICKETDATA_TICKETFIELD4( "BunFeld4", null, String.class ),
    /** The fifth custom ticket field. */
    TICKETDATA_TICKETFIELD5( "BunFeld5", null, String.class ),
    /** The sixth custom ticket field. */
    TICKETDATA_TICKETFIELD6( "BunFeld6", null, String.class ),
    /** The seventh custom ticket field. */
    TICKETDATA_TICKETFIELD7( "BunFeld7", null, String.class ),
    /** The deadline. */
    TICKETDATA_DEADLINE( "DeadlineZeit", null, Long.class ),
    /** The target time in minutes. */
    TICKETDATA_DUETIME( "SollZeit", null, Integer.class ),
    /** Whether the ticket has attachments. */
    TICKETDATA_HASATTACHMENTS( "Attachments", null, Boolean.class ),
    /** The date of the inquiry. */
    TICKETDATA_INQUIRYDATE( "AnfrageDatum", null, Long.class ),
    /** The time of the last change. */
    TICKETDATA_LASTMODIFIED( "LastModified", null, Long.class ),
    /** The last editor of the text. */
    TICKETDATA_LASTTEXTEDITOR( "LastEditorID", null, String.class ),
    /** The mail account the ticket came in through. */
    TICKETDATA_REQUESTMAILACCOUNT( "EmailEingang", null, String.class ),
    /** The sum of the processing times in minutes. */
    TICKETDATA_SUMTIMES( "SumZeit", null, Integer.class ),
    /** The date of the appointment. */
    TICKETDATA_TERMINVEREINBARUNG( "TerminVereinbarung", null, Long.class ),
    /** The ticket id of the workflow the ticket belongs to. */
    TICKETDATA_WORKFLOWTICKETID( "WorkflowID", null, Integer.class ),
    /** The text of the first step. */
    TICKETDATA_PREVIEW( "Preview", "preview", String.class ),

    /** The name of the device. */
    DEVICEDATA_DISPLAYNAME( "Bezeichnung", null, String.class ),
    /** The type of the device. */
    DEVICEDATA_TYPE( "Typ", null, Integer.class ),
    /** The name of the type of the device. */
    DEVICEDATA_TYPE_DISPLAYNAME( null, null, String.class ),
    /** The plant number. */
    DEVICEDATA_PLANTNUMBER( "Inventarnummer", null, String.class ),
    /** The cost centre. */
    DEVICEDATA_COSTCENTRE( "Kostenstelle", null, String.class ),
    /** The computer name. */
    DEVICEDATA_COMPUTERNAME( "Computername", null, String.class ),
    /** The room. */
    DEVICEDATA_ROOM( "Raum", null, String.class ),
    /** The serial number. */
    DEVICEDATA_SERIALNUMBER( "Seriennummer", null, String.class ),
    /** The invoice number. */
    DEVICEDATA_INVOICENUMBER( "Rechnungsnummer", null, String.class ),
    /** The license id. */
    DEVICEDATA_LICENSEID( "LizenzID", null, String.class ),
    /** The price. */
    DEVICEDATA_PRICE( "Preis", null, Double.class ),
    /** The purchase date. */
    DEVICEDATA_PURCHASEDATE( "Kaufdatum", null, Long.class ),
    /** The end of the warranty. */
    DEVICEDATA_WARRANTY( "Garantie", null, Long.class ),
    /** The description. */
    DEVICEDATA_DESCRIPTION( "Beschreibung", null, String.class ),
    /** The first custom device field. */
    DEVICEDATA_DEVICEFIELD1( "Feld1", null, String.class ),
    /** The second custom device field. */
    DEVICEDATA_DEVICEFIELD2( "Feld2", null, String.class ),
    /** The third custom device field. */
    DEVICEDATA_DEVICEFIELD3( "Feld3", null, String.class ),
    /** The fourth custom device field. */
    DEVICEDATA_DEVICEFIELD4( "Feld4", null, String.class ),
    /** The fifth custom device field. */
    DEVICEDATA_DEVICEFIELD5( "Feld5", null, String.class ),
    /** The sixth custom device field. */
    DEVICEDATA_DEVICEFIELD6( "Feld6", null, String.class ),
    /** The seventh custom device field. */
    DEVICEDATA_DEVICEFIELD7( "Feld7", null, String.class ),
    /** The eighth custom device field. */
    DEVICEDATA_DEVICEFIELD8( "Feld8", null, String.class ),
    /** The ninth custom device field. */
    DEVICEDATA_DEVICEFIELD9( "Feld9", null, String.class );

    private final String   key;

    private final String   languageKey;

    private final Class<?> classType;

    private Field( String key, String languageKey, Class<?> classType )
    {
        this.key = key;
        this.languageKey = languageKey;
        this.classType = classType;
    }

    /**
     * @return the database column of the value, null for a field that is only shown
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the key of the text of the field in the localization, null for a field whose name
     *         comes from its field of the new model or from the database
     */
    public String getLanguageKey()
    {
        return languageKey;
    }

    /**
     * @return the type of the value
     */
    public Class<?> getClassType()
    {
        return classType;
    }
}
