package srv.automatic.deviceimport;

import com.inet.classloader.I18nMessages;
import com.inet.field.SelectOption;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.FieldEditInformation;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.report.chart.format.DateTimeFormat;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abtract base class for all importer from different sources
 * 
 */
public abstract class AbstractDeviceImporter
{
    /** number of imports done */
    protected int newImports;

    /** number of updates done */
    protected int updates;

    /** available entries (may not be added due to errors) */
    protected int available;

    protected final Logger logger = LogManager.getLogger("Data Import");

    private static final I18nMessages MSG = new I18nMessages(
                                                             "com.inet.helpdesk.data.i18n.LanguageResources",
                                                             AbstractDeviceImporter.class);

    /**
     * Replace own Key in HM.
     * 
     * @param userHm HashMap BENUTZER_ID (Mappings vom Original in neue Map kopieren)
     * @param table Importtabelle
     * @param keySpalte Spalte, in der der Schlüssel steht
     * @param userIdSpalte Spalte, in der der UserName steht
     * @param filterString
     * @return neue Hashmap mit richtigen eigenen IDs
     * @throws DeviceImportingException
     */
    public abstract HashMap<String, Integer> replaceOwnKey(HashMap<String, Integer> userHm,
                                                           String table,
                                                           String keySpalte,
                                                           String userIdSpalte,
                                                           String filterString) throws DeviceImportingException;

    /**
     * Do the import
     * 
     * @param dataImportJob
     * @param userHm hashmap that is used for mapping user ids
     * @param conHD the connection to the helpdesk database
     * @param importConfig the import configuration info
     * @param name the name of the import
     * @param filterString filter is used for the sql select statement
     * @param newVersID
     * @param gerTyp
     * @param mappingHandler
     * @param nameRef
     * @param indirekt
     * @param rowAddedListener
     * @throws Exception
     */
    public abstract List<Map<String, String>> doImport(DataImportJob dataImportJob,
                                                       HashMap<String, Integer> userHm,
                                                       Connection conHD,
                                                       DeviceImportConfigInfo importConfig,
                                                       String name,
                                                       String filterString,
                                                       int newVersID,
                                                       int gerTyp,
                                                       MappingHandler mappingHandler,
                                                       String nameRef,
                                                       boolean indirekt,
                                                       RowAddedListener rowAddedListener) throws Exception;

    /**
     * Put key and value to a Map and look if there is already a user connected (clean up)
     * 
     * @throws IllegalStateException when there are entries of different users mapped to the same id
     *             (not unique)
     */
    protected void putKontrolle(HashMap<String, Integer> userIdsByKey, String fremdKey, Integer userid)
            throws IllegalStateException
    {
        // Putting the same user again for a key is allowed. A different user throws and leaves the
        // existing mapping unchanged.
        Integer mappedUserId = userIdsByKey.get(fremdKey);
        if (mappedUserId != null)
        {
            // Integer is compared with equals, because == would compare object identity.
            if (!mappedUserId.equals(userid))
            {
                throw new IllegalStateException(MSG.getMsg("dataImport.userImport.userMappingNotUnique"));
            }
        }

        userIdsByKey.put(fremdKey, userid);
    }

    /**
     * Remove the blanks from a String.
     * 
     * @param instr String
     * @return String ohne Leerzeichen
     */
    protected static String removeBlanks(String instr)
    {
        // Only the plain space character is removed; tabs and other whitespace stay. For example
        // "a b c" becomes "abc". A string without a space is returned unchanged, and null input
        // throws.
        if (instr.indexOf(' ') > -1)
        {
            StringBuffer strbuf = new StringBuffer();
            for (int i = 0; i < instr.length(); i++)
            {
                char c = instr.charAt(i);
                if (c != ' ')
                {
                    strbuf.append(c);
                }
            }
            instr = strbuf.toString();
        }

        return instr;
    }

    /**
     * Cleanup all resources after the import.
     */
    public abstract void cleanup();

    /**
     * Gets the result statistic.
     * 
     * @return Returns the result statistic of the import process in a String.
     */
    public String getResultStatisticMessage(DataImportJob dataImportJob)
    {
        // This copies the counters into the job as a side effect. The counters add up over all
        // imports run on this instance.
        dataImportJob.setEntriesAdded(newImports);
        dataImportJob.setEntriesUpdated(updates);
        return "Imports: " + newImports + "  Updates: " + updates + "  Anzahl-Datensätze: " + available;
    }

    /**
     * Creates beautiful entries with proper headers, using the mapping configuration.
     * 
     * @param exampleBuffer The source rows without header.
     * @param requiredColumns
     * @return {@link List} containing the source rows with headers, so it can be displayed.
     */
    protected List<Map<String, String>> createEntrys(List<Map<String, String>> exampleBuffer,
                                                     ArrayList<MappingHandler.MappedColumn> requiredDataColumns)
    {
        // Both formats follow the calling thread's client locale. They are built per call, so they
        // are never shared between threads.
        DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, ClientLocale.getThreadLocale());
        DateFormat longFormat = DateTimeFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, ClientLocale.getThreadLocale());
        
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> data : exampleBuffer)
        {
            Map<String, String> entry = new HashMap<>();
            for (MappingHandler.MappedColumn mappedColumn : requiredDataColumns)
            {
                // Null or empty values are left out, so an entry holds only the columns that have
                // content. Two columns with the same label overwrite each other.
                String value = data.get(mappedColumn.getInternalColumnName());
                if(value != null && !value.isEmpty())
                {
                    AssetFieldDefinition fieldDefinitionFor = AssetFields.getFieldDefinitionFor(mappedColumn.getInternalColumnName());
                    if(fieldDefinitionFor != null && fieldDefinitionFor.getDisplayType() == FieldSettingsType.TYPE_DATE)
                    {
                        try
                        {
                            // Date cells arrive as epoch milliseconds in text, as getRowData
                            // produces them. For example "0" is formatted as the locale's medium
                            // date of the epoch.
                            value = shortFormat.format(new Date(Long.valueOf(value.trim())));
                        }
                        catch(NumberFormatException nfe)
                        {
                            HDLogger.debug(nfe);
                            // A non-numeric date drops only this column from the entry. The row
                            // itself is still added.
                            continue;
                        }
                    }
                    else if(fieldDefinitionFor != null && fieldDefinitionFor.getDisplayType() == FieldSettingsType.TYPE_DATE_TIME)
                    {
                        try
                        {
                            value = longFormat.format(new Date(Long.valueOf(value.trim())));
                        }
                        catch(NumberFormatException nfe)
                        {
                            HDLogger.debug(nfe);
                            continue;
                        }
                    }
                    // use the internal column name for fields without a field definition
                    entry.put(fieldDefinitionFor == null ? mappedColumn.getInternalColumnName() : fieldDefinitionFor.getLabel(), value);
                }
            }
            // Every source row yields one entry, even an empty one, so the result keeps the row
            // count and order of exampleBuffer.
            result.add(entry);
        }
        return result;
    }

    /**
     * Compares the data of a CSV-line with the already imported geraet information
     * 
     * @param hdValues
     * @param csvValues
     * @return <code>true</code> if the data is equal
     */
    protected boolean compareData(String[] hdValues, String[] csvValues)
    {
        // hdValues must hold at least csvValues.length + 2 elements. With three CSV values,
        // hdValues[2] to hdValues[4] are compared, and any further hdValues are ignored.
        for (int i = 0; i < csvValues.length; i++)
        {
            // the first two values of hdValues are not used for comparison
            if (!equal(hdValues[i + 2], csvValues[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * liefert true wenn a und b gleich sind; es gilt Leerstring oder null als gleich wegen der Oracle-Problematik
     * 
     * @param a String 1
     * @param b String 2
     * @return true{@code a == b}
     */
    private boolean equal(String a, String b)
    {
        // Null and "" count as equal. A single blank " " is not empty, and the comparison is
        // otherwise exact and case-sensitive.
        if (a == null || a.length() == 0)
        {
            return (b == null || b.length() == 0);
        }
        if (b == null || b.length() == 0)
        {
            return false;
        }
        return a.equals(b);
    }  
    
    protected MutableAssetData createAssetDataFromData(String importName, int gerType, Map<String,String> deviceData, String refID,
            Integer userid, Integer gebID, int impFlag )
    {
        MutableAssetData dataToSet = new MutableAssetData();

        // The caller passes its version id here, so each run stamps the assets it creates or
        // updates.
        dataToSet.put(AssetFields.FIELD_IMPORTED, impFlag);
        
        deviceData.forEach((key,value) -> {

            AssetFieldDefinition fieldDefinitionFor = AssetFields.getFieldDefinitionFor(key);
            if(fieldDefinitionFor != null)
            {
                if(fieldDefinitionFor.getFieldKey().equals(AssetFields.FIELD_OWNER.getKey()))
                {
                    UserAccount userAccount = userid != null ? HDUsersAndGroups.getUserAccount(userid) : null;
                    if(userAccount != null)
                    {
                        dataToSet.put(AssetFields.FIELD_OWNER,AssetFields.FIELD_OWNER.valueOf(userAccount.getID().toString()));
                    }
                    else
                    {
                        // An unknown or null userid stores null, so an update clears an owner set
                        // earlier.
                        dataToSet.put(AssetFields.FIELD_OWNER,null);
                    }
                }
                else if(fieldDefinitionFor.getFieldKey().equals(AssetFields.FIELD_LOCATION.getKey()))
                {
                    // the location is set below from gebID
                }
                else if(fieldDefinitionFor.getDisplayType() == FieldSettingsType.TYPE_SELECT)
                {
                    // Select values are wrapped as a SelectOption with an empty label and
                    // serialized to JSON, because the edit information expects that form.
                    SelectOption option = new SelectOption(value, "");
                    value = new Json().toJson(option);
                    fieldDefinitionFor.getEditInformation().updateAssetData(dataToSet, value);
                }
                else
                {
                    /* important for some device: double value with white space at end */
                    FieldSettingsType displayType = fieldDefinitionFor.getDisplayType();
                    // Only numeric, double and currency fields are trimmed. Every other type is
                    // passed on with its whitespace intact.
                    if ((displayType == FieldSettingsType.TYPE_DOUBLE || displayType == FieldSettingsType.TYPE_CURRENCY || displayType == FieldSettingsType.TYPE_NUMBER)
                            && value != null)
                    {
                        value = value.trim();
                    }
                    FieldEditInformation<?> editInformation = fieldDefinitionFor.getEditInformation();
                    editInformation.updateAssetData(dataToSet, value);
                }
            }
        });


        // These are set after the loop so they win over mapped data. gebID may be null, and the
        // casts only box the values.
        dataToSet.put(AssetFields.FIELD_LOCATION, gebID);
        dataToSet.put(AssetFields.FIELD_TYPE, (Integer)gerType);

        dataToSet.put(AssetFields.FIELD_IMPORT_NAME, importName);
        dataToSet.put(AssetFields.FIELD_IMPORTED_FROM_COLUMN, refID);

        return dataToSet;
    }

    /**
     * Returning true stops reading further source rows. The rows collected so far are then
     * returned as the preview.
     */
    public interface RowAddedListener
    {
        /**
         * send after a row was added to the importer
         * 
         * @param rowCount
         * @return the success of the row added, or <code>true</code> if there are enough rows
         */
        public boolean finishedWithRowCount(int rowCount);
    }
}
