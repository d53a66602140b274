package com.inet.helpdesk.core.data;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@InternalApi
public interface DataImportConnector {

    public final static String DATAIMPORT_PLUGINID = "dataimport";

    /**
     * Holds the same 17 fields as DEVICE_IMPORT_FIELDS. Only DEVICEDATA_DEVICEFIELD1 is placed
     * differently: index 3 here, index 7 there. Any lookup by index must use the matching array.
     */
    static final Field[] OLD_DEVICE_IMPORT_ORDER =
        {Field.DEVICEDATA_DISPLAYNAME, Field.DEVICEDATA_PLANTNUMBER, Field.DEVICEDATA_COSTCENTRE,
            Field.DEVICEDATA_DEVICEFIELD1, Field.DEVICEDATA_COMPUTERNAME, Field.DEVICEDATA_ROOM,
            Field.DEVICEDATA_SERIALNUMBER, Field.DEVICEDATA_INVOICENUMBER, Field.DEVICEDATA_DEVICEFIELD2,
            Field.DEVICEDATA_DEVICEFIELD3, Field.DEVICEDATA_DEVICEFIELD4, Field.DEVICEDATA_DEVICEFIELD5,
            Field.DEVICEDATA_DEVICEFIELD6, Field.DEVICEDATA_DEVICEFIELD7, Field.DEVICEDATA_DEVICEFIELD8,
            Field.DEVICEDATA_DEVICEFIELD9, Field.DEVICEDATA_DESCRIPTION};

    /**
     * 17 device fields, with DEVICEFIELD1 to DEVICEFIELD9 kept together in ascending order ahead
     * of DESCRIPTION.
     */
    static final Field[] DEVICE_IMPORT_FIELDS =
        {Field.DEVICEDATA_DISPLAYNAME, Field.DEVICEDATA_PLANTNUMBER, Field.DEVICEDATA_COSTCENTRE,
         Field.DEVICEDATA_COMPUTERNAME, Field.DEVICEDATA_ROOM, Field.DEVICEDATA_SERIALNUMBER,
         Field.DEVICEDATA_INVOICENUMBER, Field.DEVICEDATA_DEVICEFIELD1, Field.DEVICEDATA_DEVICEFIELD2,
         Field.DEVICEDATA_DEVICEFIELD3, Field.DEVICEDATA_DEVICEFIELD4, Field.DEVICEDATA_DEVICEFIELD5,
         Field.DEVICEDATA_DEVICEFIELD6, Field.DEVICEDATA_DEVICEFIELD7, Field.DEVICEDATA_DEVICEFIELD8,
         Field.DEVICEDATA_DEVICEFIELD9, Field.DEVICEDATA_DESCRIPTION};

    /**
     * 16 user fields, starting with USERDATA_USERNAME at index 0.
     */
    static final Field[] USER_IMPORT_FIELDS =
        {Field.USERDATA_USERNAME, Field.USERDATA_LASTNAME, Field.USERDATA_FIRSTNAME, Field.USERDATA_LOCATION,
         Field.USERDATA_GROUP, Field.USERDATA_TELEPHONE, Field.USERDATA_ROOM, Field.USERDATA_DEPARTMENT,
         Field.USERDATA_EMAIL, Field.USERDATA_COSTCENTRE, Field.USERDATA_USERFIELD1, Field.USERDATA_USERFIELD2,
         Field.USERDATA_USERFIELD3, Field.USERDATA_USERFIELD4, Field.USERDATA_USERFIELD5, Field.USERDATA_USERFIELD6};

    /**
     * 15 entries, aligned with USER_IMPORT_FIELDS shifted by one: entry i matches
     * USER_IMPORT_FIELDS[i + 1], because there is no entry for the user name. The pairs only hold
     * if both arrays are changed together.
     */
    static final UserField<?>[] USER_IMPORT_USERFIELDS = {UsersAndGroups.FIELD_LASTNAME,
                                                          UsersAndGroups.FIELD_FIRSTNAME,
                                                          HDUsersAndGroups.FIELD_LOCATION_ID,
                                                          HDUsersAndGroups.FIELD_GROUP_ID,
                                                          UsersAndGroups.FIELD_TELEPHONE,
                                                          HDUsersAndGroups.FIELD_ROOM,
                                                          HDUsersAndGroups.FIELD_DEPARTMENT,
                                                          UsersAndGroups.FIELD_EMAIL,
                                                          HDUsersAndGroups.FIELD_COST_CENTRE,
                                                          HDUsersAndGroups.FIELD_CUSTOM_1,
                                                          HDUsersAndGroups.FIELD_CUSTOM_2,
                                                          HDUsersAndGroups.FIELD_CUSTOM_3,
                                                          HDUsersAndGroups.FIELD_CUSTOM_4,
                                                          HDUsersAndGroups.FIELD_CUSTOM_5,
                                                          HDUsersAndGroups.FIELD_CUSTOM_6};

    /**
     * The prefix includes the colon and the trailing space, 11 characters in all.
     */
    static final String PROCEDURE_PREFIX = "Procedure: ";

    /**
     * Type of connection
     *
     */
    enum ConnectionType {
        /**
         * The constant names are lower case, so Enum.name() and valueOf use exactly these
         * spellings.
         */
        ldap,
        database
    }

    /**
     * Attribute and database table name
     *
     */
    public class ColumnsOrAttributes {
        /**
         * Both flags default to false, and the list stays null until it is set.
         */
        private boolean containsPicturAttribute;
        private boolean containsHideFromAddressListsAttribute;
        private ArrayList<String> columnsOrAttributes;

        /**
         * @param columnsOrAttributes table names or attributes as string list
         */
        public void setColumnsOrAttributes(ArrayList<String> columnsOrAttributes) {
            this.columnsOrAttributes = columnsOrAttributes;
        }

        public ArrayList<String> getColumnsOrAttributes() {
            return columnsOrAttributes;
        }

        public void setContainsPicturAttribute(boolean containsPicturAttribute) {
            this.containsPicturAttribute = containsPicturAttribute;
        }

        public boolean containsPicturAttribute() {
            return containsPicturAttribute;
        }

        public void setContainsHideFromAddressListsAttribute(boolean containsHideFromAddressListsAttribute) {
            this.containsHideFromAddressListsAttribute = containsHideFromAddressListsAttribute;
        }

        public boolean containsHideFromAddressListsAttribute() {
            return containsHideFromAddressListsAttribute;
        }
    }

    /**
     * Devices from import
     */
    public class DevicesFromImport {
        /**
         * count is set independently of examples, so it need not equal the number of example
         * entries. examples stays null until it is set.
         */
        private int count;

        private ArrayList<Entry> examples;

        /**
         * example list
         * 
         * @param examples example list
         */
        public void setExamples(ArrayList<Entry> examples) {
            this.examples = examples;
        }

        public ArrayList<Entry> getExamples() {
            return examples;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Users from import
     */
    public class UsersFromImport {
        /**
         * Same rules as DevicesFromImport: count is independent of the example list, and that list
         * stays null until it is set.
         */
        private int count;

        private ArrayList<User> examples;

        /**
         * example list
         * 
         * @param examples example list
         */
        public void setExamples(ArrayList<User> examples) {
            this.examples = examples;
        }

        public ArrayList<User> getExamples() {
            return examples;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * ConnectionEntry from import
     *
     * @return ArrayList<ConnectionEntry> of existing connections
     */
    public ArrayList<ConnectionEntry> getConnections();

    /**
     * Get table names
     *
     * @param connection from which the tables are fetched
     * @return the table names
     */
    public ArrayList<String> getTables(ConnectionEntry connection) throws ServerDataException;

    /**
     * Get columns or attributes
     *
     * @param connection from which the columns are fetched
     * @return the columns or attributes
     */
    public ColumnsOrAttributes getColumns(ConnectionEntry connection,
                                          String table,
                                          boolean isProcedure,
                                          String detectPictureAttribute) throws ServerDataException;

    /**
     * Fetch DeviceImportConfigInfoMap
     *
     * @return The DeviceImportConfig list
     */
    DeviceImportConfigInfoMap getDeviceImports();

    /**
     * Fetch UserImportConfigInfoMap
     *
     * @return The UserImportConfig list
     */
    UserImportConfigInfoMap getUserImports();

    /**
     * Save the device import configs
     *
     * @param deviceImportMap the device import configs
     */
    void saveDeviceImports(DeviceImportConfigInfoMap deviceImportMap);

    /**
     * Save the user import configs
     *
     * @param userImportMap the user import configs
     */
    void saveUserImports(UserImportConfigInfoMap userImportMap);

    /**
     * Start a device import.
     *
     * @param config the import config
     * @param credentialsUid the credentials uid
     * @param connection the connection
     */
    public void startDeviceImport(DeviceImportConfigInfo config, String credentialsUid, ConnectionEntry connection);

    /**
     * Start a user import.
     *
     * @param config the import config
     * @param credentialsUid the credentials uid
     * @param connection the connection
     */
    public void startUserImport(UserImportConfigInfo config, String credentialsUid, ConnectionEntry connection);

    /**
     * Create an import job with uid
     *
     * @param uid the import name
     */
    DataImportJob createJob(String uid);

    /**
     * Fetch import jobs
     *
     * @return history with all import activities
     */
    ArrayList<DataImportJob> getJobs(String uid);

    /**
     * Check whether the import should run at the given time
     *
     * @param uid The import name
     * @param schedule The import schedule to analyze
     * @param now The current time
     * @return true if the import at 'uid' should be run at now, false if not
     */
    boolean isTimeForJob(String uid, DataImportSchedule schedule, Calendar now);

    /**
     * Get import examples
     *
     * @param deviceConfig DeviceImportConfigInfo with connection ID
     * @param message the message
     * @return example entries
     */
    List<Map<String, String>> getExamples(DeviceImportConfigInfo deviceConfig,
                                          String message) throws ServerDataException;

    /**
     * Get import examples
     *
     * @param userConfig UserImportConfigInfo with connection ID
     * @return example entries
     */
    List<Map<String, String>> getExamples(UserImportConfigInfo userConfig) throws ServerDataException;

    /**
     * Get the names of the user imports from the database
     *
     * @return the user import names
     * @throws ServerDataException 
     */
    HashSet<String> getUserImportNamesFromDatabase() throws ServerDataException;

    /**
     * Get the names of the device imports from the database
     *
     * @return the device import names
     * @throws ServerDataException 
     */
    HashSet<String> getDeviceImportNamesFromDatabase() throws ServerDataException;

    /**
     * Get devices from existing import config UID if exist
     *
     * @param uid Config UID index
     * @param maxCount devices to import
     * @return the devices from the import
     * @throws ServerDataException
     */
    DevicesFromImport getDevicesFromImport(String uid, int maxCount) throws ServerDataException;

    /**
     * delete devices from existing import config UID if exist
     *
     * @param uid Config UID index
     * @throws ServerDataException
     */
    void deleteDevicesFromImport(String uid) throws ServerDataException;
}
