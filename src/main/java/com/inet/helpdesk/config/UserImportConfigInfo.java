package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;

import java.util.Arrays;
import java.util.List;

/**
 * Datenobjekt fuer die Konfiguration zum Benutzerimport
 */
@JsonData

public class UserImportConfigInfo
{
    private String uid;

    /**
     * Never null by default, so a new instance already has a schedule.
     */
    private DataImportSchedule schedule = new DataImportSchedule();

    private boolean alle;

    // ist im Moment nur fuer adloggon und adLogon_dynamisch
    private boolean reaktivieren;

    // ist im Moment nur fuer adloggon und adLogon_dynamisch
    private boolean loeschen;

    // ist im Moment nur fuer adloggon und adLogon_dynamisch
    private boolean supporterLoeschen;

    /**
     * Defaults to true, unlike the other flags.
     */
    private boolean useHideFromAddresslists = true;

    private boolean useUserSyntax;

    // Syntax, nach welcher sich der importierte Benutzer anmelden muss
    private String userSyntax;

    private boolean pictureImport;

    // fuer odbc
    private String tabelle;

    // fuer adLogOon und adLogOn_dynamisch
    private String selectionColumns = "";

    // fuer adLogOon und adLogOn_dynamisch
    private String defaultSnColumn = "";

    // fuer adLogOon und adLogOn_dynamisch
    private String supervisorColumn = "";

    // fuer adLogOon und adLogOn_dynamisch
    private String ldapAndSyntax = "";

    private String name;

    private String connectionName = "";

    private boolean ldap;

    private List<FieldMappingEntry> fieldMapping;

    /**
     * @return the schedule
     */
    public DataImportSchedule getSchedule()
    {
        return schedule;
    }

    /**
     * @param schedule the schedule to set
     */
    public void setSchedule( DataImportSchedule schedule )
    {
        this.schedule = schedule;
    }

    /**
     * @return alle
     */
    public boolean isAlle()
    {
        return alle;
    }

    /**
     * @param alle der zu setzende Wert fuer alle
     */
    public void setAlle( boolean alle )
    {
        this.alle = alle;
    }

    /**
     * @return reaktivieren
     */
    public boolean isReaktivieren()
    {
        return reaktivieren;
    }

    /**
     * @param reaktivieren der zu setzende Wert fuer reaktivieren
     */
    public void setReaktivieren( boolean reaktivieren )
    {
        this.reaktivieren = reaktivieren;
    }

    /**
     * @return loeschen
     */
    public boolean isLoeschen()
    {
        return loeschen;
    }

    /**
     * @param loeschen der zu setzende Wert fuer loeschen
     */
    public void setLoeschen( boolean loeschen )
    {
        this.loeschen = loeschen;
    }

    /**
     * @return supporterLoeschen
     */
    public boolean isSupporterLoeschen()
    {
        return supporterLoeschen;
    }

    /**
     * @param supporterLoeschen der zu setzende Wert fuer supporterLoeschen
     */
    public void setSupporterLoeschen( boolean supporterLoeschen )
    {
        this.supporterLoeschen = supporterLoeschen;
    }

    /**
     * @return pictureImport
     */
    public boolean isPictureImport()
    {
        return pictureImport;
    }

    /**
     * @param pictureImport der zu setzende Wert fuer pictureImport
     */
    public void setPictureImport( boolean pictureImport )
    {
        this.pictureImport = pictureImport;
    }

    /**
     * @return useHideFromAddresslists
     */
    public boolean isUseHideFromAddresslists()
    {
        return useHideFromAddresslists;
    }

    /**
     * @param useHideFromAddresslists der zu setzende Wert fuer useHideFromAddresslists
     */
    public void setUseHideFromAddresslists( boolean useHideFromAddresslists )
    {
        this.useHideFromAddresslists = useHideFromAddresslists;
    }

    /**
     * @return useUserSyntax
     */
    public boolean isUseUserSyntax()
    {
        return useUserSyntax;
    }

    /**
     * @param useUserSyntax der zu setzende Wert fuer useUserSyntax
     */
    public void setUseUserSyntax( boolean useUserSyntax )
    {
        this.useUserSyntax = useUserSyntax;
    }

    /**
     * @return userSyntax
     */
    public String getUserSyntax()
    {
        return userSyntax;
    }

    /**
     * @param userSyntax der zu setzende Wert fuer userSyntax
     */
    public void setUserSyntax( String userSyntax )
    {
        this.userSyntax = userSyntax;
    }

    /**
     * @return tabelle
     */
    public String getTable()
    {
        return tabelle;
    }

    /**
     * @param table der zu setzende Wert fuer table
     */
    public void setTable( String table )
    {
        this.tabelle = table;
    }

    /**
     * @return selektionList
     */
    public String getSelektionList()
    {
        // Returns the raw "<>"-joined string, not the split list.
        return selectionColumns;
    }

    /**
     * @param selektionList der zu setzende Wert fuer selektionList
     */
    public void setSelektionList( String selektionList )
    {
        this.selectionColumns = selektionList;
    }

    /**
     * @return fieldMapping
     */
    public List<FieldMappingEntry> getFieldMapping()
    {
        return fieldMapping;
    }

    /**
     * @param fieldMapping der zu setzende Wert fuer fieldMapping
     */
    public void setFieldMapping( List<FieldMappingEntry> fieldMapping )
    {
        this.fieldMapping = fieldMapping;
    }

    public List<String> getSelectionColumns()
    {
        if( selectionColumns == null )
            return null;
        // For example, "cn<>mail" gives ["cn", "mail"].
        String[] parts = selectionColumns.split( "<>" );
        // The returned list is fixed-size, so add or remove throws.
        return Arrays.asList( parts );
    }

    public String getDefaultSnColumn()
    {
        return defaultSnColumn;
    }

    public void setDefaultSnColumn( String defaultSnColumn )
    {
        this.defaultSnColumn = defaultSnColumn;
    }

    public String getSupervisorColumn()
    {
        return supervisorColumn;
    }

    public void setSupervisorColumn( String supervisorColumn )
    {
        this.supervisorColumn = supervisorColumn;
    }

    @Deprecated
    public String getLdapAndSyntax()
    {
        return ldapAndSyntax;
    }

    @Deprecated
    public void setLdapAndSyntax( String ldapAndSyntax )
    {
        this.ldapAndSyntax = ldapAndSyntax;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public boolean isLdap()
    {
        return ldap;
    }

    public void setLdap( boolean ldap )
    {
        this.ldap = ldap;
    }

    /**
     * Namedefiniton falls mehrere LDAP-Verbinungen definiert sind
     * @return den Name der LDAP-Verbindung
     */
    public String getConnectionName()
    {
        return connectionName;
    }

    /**
     * Setzt den Verbindungsnamen
     * @param connectionName der zu setzende Wert
     */
    public void setConnectionName( String connectionName )
    {
        this.connectionName = connectionName;
    }

    /**
     * Setzt die ditionary-uid
     * @param uid die ditionary-uid
     */
    public void setUid( String uid )
    {
        this.uid = uid;
    }

    /**
     * Liefert die dictionary-uid
     * @return the uid
     */
    public String getUid()
    {
        return uid;
    }

    /**
     * Builds and returns a new schedule and leaves this object's schedule unchanged. Format: main
     * digit, one separator character, then a number. For example, "3;14" is DAILY at hour 14 and
     * "4;2" is WEEKLY on Wednesday at 3.
     */
    public DataImportSchedule mapOldSchedule( String timeOption )
    {
        DataImportSchedule schedule = new DataImportSchedule();
        // Only the empty string maps to MANUAL. Null throws.
        if( timeOption.length() == 0 )
        {
            schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.MANUAL );
            return schedule;
        }
        // Both parts are parsed before the switch, so even HALFHOUR and HOURLY need a numeric part
        // from index 2. Shorter input throws.
        int mainTimeOption = Integer.parseInt( timeOption.substring( 0, 1 ) );
        int subTimeOption = Integer.parseInt( timeOption.substring( 2 ) );
        switch( mainTimeOption )
        {
            case 1:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.HALFHOUR );
                break;
            case 2:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.HOURLY );
                break;
            case 3:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.DAILY );
                // The sub option is used as the hour without a range check.
                schedule.setHourOfDay( subTimeOption );
                break;
            case 4:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.WEEKLY );
                // Values 1 to 6 map to Tuesday through Sunday. Any other value, including 0 and 7,
                // means Monday.
                switch( subTimeOption )
                {
                    case 1:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.TUESDAY );
                        break;
                    case 2:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.WEDNESDAY );
                        break;
                    case 3:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.THURSDAY );
                        break;
                    case 4:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.FRIDAY );
                        break;
                    case 5:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.SATURDAY );
                        break;
                    case 6:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.SUNDAY );
                        break;
                    default:
                        schedule.setSubImportTimeOption( DataImportSchedule.SubTimeOption.MONDAY );
                        break;
                }
                // 03:00
                schedule.setHourOfDay( 3 );
                break;

            // Unknown main options fall back to MANUAL, clear the sub option and set hour 3.
            default:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.MANUAL );
                schedule.setSubImportTimeOption( null );
                // 03:00
                schedule.setHourOfDay( 3 );
                break;
        }
        return schedule;
    }
}
