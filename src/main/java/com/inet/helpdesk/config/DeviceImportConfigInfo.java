/*
 * Carries the settings of a device import, annotated with @JsonData: import source, connection,
 * unique identifier, device type, indirect-user references, schedule, a delete flag and a map from
 * device attributes to source fields. Most accessors read or write one field, some under a
 * different name, e.g. isDelete uses loeschen and getImportSource uses selektion1.
 * getUserSelectedMapping converts the deprecated delimited selektionlist into selectionMap on
 * first read and clears it, so later reads return the map. The static mapOldSchedule turns numeric
 * schedule options and a list of hours into a DataImportSchedule.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;

import java.util.HashMap;
import java.util.Map;

/**
 * Information about a Device Import configuration.
 */
@JsonData
@SuppressWarnings("unused")
public class DeviceImportConfigInfo
{

    private boolean indirekt;

    private boolean ignoreuser;

    @SuppressWarnings("WeakerAccess")
    private int gertyp;

    @SuppressWarnings("WeakerAccess")
    private String selektionusermain = "";

    @SuppressWarnings("WeakerAccess")
    private String selektionuserref1 = "";

    @SuppressWarnings("WeakerAccess")
    private String selektionuserref2 = "";

    @SuppressWarnings("WeakerAccess")
    private String selektionuserref3 = "";

    /**
     * Old delimited column list; it stays non-empty only until getUserSelectedMapping converts it.
     */
    @Deprecated
    private String selektionlist = "";

    /**
     * After conversion the keys are the names in MY_COLUMNS; values are source field identifiers
     * and may be null.
     */
    private Map<String, String> selectionMap = new HashMap<>();

    @SuppressWarnings("WeakerAccess")
    private boolean loeschen;

    /**
     * Null until set.
     */
    private DataImportSchedule schedule;

    @SuppressWarnings("WeakerAccess")
    private String selektion1 = "";

    private String uniqueident = "";

    /**
     * Null by default, unlike every other String field here, which starts as an empty string.
     */
    private String uid;

    private boolean ldap;

    private String connectionName = "";

    /**
     * Returns the device type.
     *
     * @return The device-type
     */
    @SuppressWarnings("unused")
    public int getGerTyp()
    {
        return gertyp;
    }

    @SuppressWarnings("unused")
    public void setGerTyp( int gertyp )
    {
        this.gertyp = gertyp;
    }

    public boolean isIndirekt()
    {
        return indirekt;
    }

    public void setIndirekt( boolean indirect )
    {
        this.indirekt = indirect;
    }

    @SuppressWarnings("unused")
    public String getSelektionUserMain()
    {
        return selektionusermain;
    }

    @SuppressWarnings("unused")
    public void setSelektionUserMain( String selektionusermain )
    {
        this.selektionusermain = selektionusermain;
    }

    /**
     * Backed by selektionuserref1; the key and username references below use selektionuserref2 and
     * selektionuserref3.
     */
    public String getIndirectUserReferenceObject()
    {
        return selektionuserref1;
    }

    @SuppressWarnings("unused")
    public void setIndirectUserReferenceObject( String selectionuserref1 )
    {
        this.selektionuserref1 = selectionuserref1;
    }

    @SuppressWarnings("unused")
    public String getIndirectUserKeyReference()
    {
        return selektionuserref2;
    }

    @SuppressWarnings("WeakerAccess")
    public void setIndirectUserKeyReference( String indirectUserKeyReference )
    {
        selektionuserref2 = indirectUserKeyReference;
    }

    @SuppressWarnings("unused")
    public String getIndirectUsernameReference()
    {
        return selektionuserref3;
    }

    @SuppressWarnings("WeakerAccess")
    public void setIndirectUsernameReference( String selektionUserRef3 )
    {
        selektionuserref3 = selektionUserRef3;
    }

    /**
     * Backed by the field loeschen.
     */
    public boolean isDelete()
    {
        return loeschen;
    }

    public void setDelete( boolean delete )
    {
        loeschen = delete;
    }

    public DataImportSchedule getSchedule()
    {
        return schedule;
    }

    public void setSchedule( DataImportSchedule schedule )
    {
        this.schedule = schedule;
    }

    public String getImportSource()
    {
        return selektion1;
    }

    public void setImportSource( String importSource )
    {
        this.selektion1 = importSource;
    }

    public String getUniqueIdent()
    {
        return uniqueident;
    }

    public void setUniqueIdent( String uniqueIdent )
    {
        this.uniqueident = uniqueIdent;
    }

    public String getConnectionName()
    {
        return connectionName;
    }

    public void setConnectionName( String connectionName )
    {
        this.connectionName = connectionName;
    }

    /**
     * Sets the field selection table. A null or empty mapping is ignored.
     *
     * @param mapping The field selection table
     */
    public void setUserSelectedMapping( Map<String, String> mapping )
    {
        if( mapping != null && !mapping.isEmpty() )
        {
            // Stored by reference, not copied, so later changes to the given map show here.
            selectionMap = mapping;
        }
    }

    /**
     * Get the field selection table. An old single attribute <code>selektionlist</code> is converted to the map first.
     *
     * @return A map containing mappings from device attributes (keys) to system-dependent field identifiers
     */
    public Map<String, String> getUserSelectedMapping()
    {
        // Index order matters: slot i of the old delimited list maps to MY_COLUMNS[i], 17 columns
        // in all.
        final String[] MY_COLUMNS =
            { "name", "assetnumber", "costcenter", "custom1", "computername", "room", "serialnumber",
                "invoicenumber", "custom2", "custom3", "custom4", "custom5", "custom6", "custom7", "custom8", "custom9", "description" };
        final String delim_s = "<>";

        if( !"".equals( selektionlist ) )
        {
            // First split the selected list of columns to an array
            String[] currentColumnMapping = new String[17];
            // String.split drops trailing empty parts, so trailing empty columns also stay null;
            // blank parts are stored as null below.
            String[] parts = selektionlist.split( delim_s );
            int writePos = 0;
            for( String attrName : parts )
            {
                if( attrName.trim().length() > 0 )
                {
                    currentColumnMapping[writePos] = attrName;
                }
                else
                {
                    currentColumnMapping[writePos] = null;
                }
                writePos += 1;
            }

            // fewer than 16 delimiters: the entry at position 12 is moved to the description column
            if( selektionlist.length() - selektionlist.replace( delim_s, "" ).length() < 32 )
            {
                // Each "<>" removed shortens the string by 2, so a difference below 32 means at
                // most 15 delimiters. Example: 12 delimiters give 24, so the value in slot 12
                // (custom6) moves to slot 16 (description) and custom6 maps to null.
                currentColumnMapping[16] = currentColumnMapping[12];
                currentColumnMapping[12] = null;
            }

            // Now map them to a column name
            selectionMap = new HashMap<>();
            for( int i = 0; i < MY_COLUMNS.length; i++ )
            {
                selectionMap.put( MY_COLUMNS[i], currentColumnMapping[i] );
            }
            // Clearing the old list makes the conversion run only once; later calls return the map
            // as built.
            selektionlist = "";
        }
        return selectionMap;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isLdap()
    {
        return ldap;
    }

    @SuppressWarnings("unused")
    public void setLdap( boolean ldap )
    {
        this.ldap = ldap;
    }

    public void setUid( String uid )
    {
        this.uid = uid;
    }

    public String getUid()
    {
        return uid;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isIgnoreUser()
    {
        return ignoreuser;
    }

    @SuppressWarnings("WeakerAccess")
    public void setIgnoreUser( boolean ignoreuser )
    {
        this.ignoreuser = ignoreuser;
    }

    /**
     * Option 1 gives DAILY at hour subTimeOption; 2 gives WEEKLY at hour 3, with subTimeOption 1
     * to 6 as Tuesday to Sunday and anything else as Monday; any other value gives MANUAL. A
     * specialTimeOption with digits then overrides this with HOURLY.
     */
    @SuppressWarnings("WeakerAccess")
    public static DataImportSchedule mapOldSchedule( int mainTimeOption, int subTimeOption, String specialTimeOption )
    {
        DataImportSchedule schedule = new DataImportSchedule();
        switch( mainTimeOption )
        {
            case 1:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.DAILY );
                schedule.setSubImportTimeOption( null );
                // The hour is taken as given, with no range check.
                schedule.setHourOfDay( subTimeOption );
                break;
            case 2:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.WEEKLY );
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
                schedule.setHourOfDay( 3 );
                break;
            default:
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.MANUAL );
                schedule.setSubImportTimeOption( null );
                schedule.setHourOfDay( 3 );
                break;
        }

        // specialTimeOption must not be null. Each "<>"-separated part keeps only its digits and
        // is clamped to 0..24; the smallest and largest values become start and end hour. Example:
        // "8h<>17h" yields HOURLY from 8 to 17, while "8:30" reads as 830 and clamps to 24. A
        // digit run beyond the int range throws NumberFormatException.
        if( specialTimeOption.length() > 0 )
        {
            int minTime = 24;
            int maxTime = 0;
            String[] split = specialTimeOption.split( "<>" );
            for( String string : split )
            {
                string = string.replaceAll( "[^\\d]", "" );
                if( string.length() > 0 )
                {
                    int cTime = Integer.parseInt( string );
                    cTime = Math.min( Math.max( 0, cTime ), 24 );
                    maxTime = Math.max( maxTime, cTime );
                    minTime = Math.min( minTime, cTime );
                }
            }
            // No digits at all leave min 24 and max 0, so the earlier option stays; any value,
            // even a lone 24 or 0, switches to HOURLY.
            if( minTime != 24 || maxTime != 0 )
            {
                schedule.setMainImportTimeOption( DataImportSchedule.MainTimeOption.HOURLY );
                schedule.setSubImportTimeOption( null );
                schedule.setHourOfDay( 3 );
                schedule.setStartHour( minTime );
                schedule.setEndHour( maxTime );
            }
        }

        return schedule;
    }
}
