/*
 * Handles remote write calls for user data and label texts. writeUserData maps the transfer
 * object's non-null fields into MutableUserData, creates or updates the account through
 * UserManager, and sets the active state to match the deleted flag. It then reads the stored
 * account back into the same object, so the caller receives the saved values. The bulk methods
 * change one field or deactivate several users. Like writeUserData, they leave the master, guest
 * and temporary accounts untouched. A label text change is saved through TranslationTextConnector
 * and then triggers a reload of default values or mandatory field settings.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.model.user.UserDataSet;
import com.inet.helpdesk.shared.util.TranslationAdapter;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.controller.UserSession;
import srv.controller.UserVersionManager;

/**
 * Server implementation of the DbWriter Interface for writing data into database.
 *
 */
public class DbWriterImpl extends ProxyPacketHandler implements DbWriter {

    // update membership for user
    protected static final String UPDATE_MEMBERSHIP_User_COMMAND = "SELECT * FROM tblRessourcenUser WHERE UsrID = ?";
    /**
     * Parameterised statement whose placeholders take, in order, the label text, the set id and
     * the language id.
     */
    protected static final String UPDATE_LABEL_SETTINGS = "UPDATE tblSprachLabels SET LabelText = ? WHERE SetID =? AND SprID = ?";

    /**
     * {@inheritDoc}
     */
    @Override
    public UserDataSet writeUserData( UserDataSet data, String computerName, Integer sessionId ) throws IOException {
        // The version is captured before any change, so updateSessionWithUserVersion can tell
        // whether the calling session was up to date.
        int versionBeforeChanges = UserVersionManager.getInstance().getCurrentUserVersion();
        UserManager userManager = UserManager.getInstance();
        // A user id of -1 marks a new user. Any other value must resolve to an existing account.
        if( data.getUsrId() != -1 ) {
            // update the user data
            UserAccount userAccount = HDUsersAndGroups.getUserAccount( data.getUsrId() );
            if( userAccount == null ) {
                throw new IOException( "user data not available" );
            }
            // Master, guest and temporary accounts are never written. The passed data is
            // overwritten with the stored values and returned, and the session version is not
            // touched.
            if( UserManager.MASTER_ACCOUNT_ID.equals( userAccount.getID() ) || UserAccountType.Guest.equals( userAccount.getAccountType() )
                || UserAccountType.Temp.equals( userAccount.getAccountType() ) ) {
                readUserDataFromAccount( userAccount, data );
                return data;
            }
            writeUserDataToUserAccount( data, userAccount.getID(), userManager );
        } else {
            // create a new user when there is a free user license
            int currentUserCount = HdLicenseObserver.getCurrentActiveUserCount();
            // The check rejects a negative active count, or a limit that is reached when the
            // maximum is not -1. Example: with a maximum of 10, a count of 10 is rejected and 9 is
            // allowed; with a maximum of -1 any non-negative count passes.
            if( currentUserCount < 0 || ( HdLicenseObserver.getMaxUsers() != -1 && HdLicenseObserver.getMaxUsers() <= currentUserCount ) ) {
                throw new IOException( "license check failed - current user count " + currentUserCount );
            }

            // The field map is built first so that the new account is created with the data
            // already in place.
            MutableUserData userData = getMutableUserDataForUser( data );

            String username = data.getUsername();
            UserAccount userAccount;
            // A non-blank username creates a login under the "system" provider with that name.
            // Without one, the account is created without login settings.
            if( username != null && !username.trim().isEmpty() ) {
                LoginSettings login = new LoginSettings( "system", username, null );
                userAccount = userManager.createUserAccount( UserAccountType.Standard, userData, login );
            } else {
                userAccount = userManager.createUserAccount( UserAccountType.Standard, userData );
            }

            // The new numeric id is stored in data because the read-back below looks the account
            // up by getUsrId.
            data.setUsrId( HDUsersAndGroups.getUserID( userAccount ) );

            // Written again after creation so that the deleted flag is applied through the
            // active/inactive switch in writeUserDataToUserAccount.
            writeUserDataToUserAccount( data, userAccount.getID(), userManager );
        }

        // Reading the account back makes the returned object reflect what was actually stored,
        // including the display name and active state.
        UserAccount userAccount = HDUsersAndGroups.getUserAccount( data.getUsrId() );
        readUserDataFromAccount( userAccount, data );
        updateSessionWithUserVersion( versionBeforeChanges, sessionId );

        return data;
    }

    /**
     * If the session has the user version before the changes then we can deduce that this session made the
     * changes and we can increase the recorded session user version.
     *
     * @param versionBeforeChanges the user version before the changes
     * @param sessionID the session ID id the current session
     */
    private void updateSessionWithUserVersion( int versionBeforeChanges, int sessionID ) {
        // Example: a version of 5 before the change, a session that checked 5, and a current
        // version of 6 afterwards move the session to 6. A session that had checked 4 stays at 4.
        UserSession session = ServerUtilities.conti.getUserSession( sessionID );
        if( session != null && versionBeforeChanges == session.getCheckedVersion() ) {
            session.setCheckedVersion( UserVersionManager.getInstance().getCurrentUserVersion() );
        }
    }

    /**
     * this method transform from the useraccount object to the UserDataSet (HDPack)
     *
     * @param userAccount the UserAccount that should be converted
     * @param data the UserDataSet that should be updated
     */
    private void readUserDataFromAccount( UserAccount userAccount, UserDataSet data ) {

        // The username is filled from the display name, and deleted is the inverse of the
        // account's active flag.
        data.setUsrId( HDUsersAndGroups.getUserID( userAccount ) );
        data.setDeleted( !userAccount.isActive() );
        data.setUsername( userAccount.getDisplayName() );
        data.setUsergroupId( userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID ) );
        data.setLocationId( userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) );

        // TODO: mapping 	UsersAndGroups.FIELD_SALUTATION
        data.setLastname( userAccount.getValue( UsersAndGroups.FIELD_LASTNAME ) );
        data.setFirstname( userAccount.getValue( UsersAndGroups.FIELD_FIRSTNAME ) );
        data.setEmail( userAccount.getValue( UsersAndGroups.FIELD_EMAIL ) );
        data.setTelefon( userAccount.getValue( UsersAndGroups.FIELD_TELEPHONE ) );
        data.setDepartment( userAccount.getValue( HDUsersAndGroups.FIELD_DEPARTMENT ) );
        data.setRoom( userAccount.getValue( HDUsersAndGroups.FIELD_ROOM ) );
        data.setCostcenter( userAccount.getValue( HDUsersAndGroups.FIELD_COST_CENTRE ) );

        data.setCustomizationField1( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_1 ) );
        data.setCustomizationField2( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_2 ) );
        data.setCustomizationField3( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_3 ) );
        data.setCustomizationField4( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_4 ) );
        data.setCustomizationField5( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_5 ) );
        data.setCustomizationField6( userAccount.getValue( HDUsersAndGroups.FIELD_CUSTOM_6 ) );
        data.setComputername( userAccount.getValue( HDUsersAndGroups.FIELD_COMPUTER_NAME ) );
        data.setLanguageKey( userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE ) );
        data.setLumpSumValue1( userAccount.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_1 ) );
        data.setLumpSumValue2( userAccount.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_2 ) );
        data.setLumpSumValue3( userAccount.getValue( HDUsersAndGroups.FIELD_LUMP_SUM_3 ) );
    }

    /**
     * This method transform the UserDataSet (HDPack) object to a MutableUserDataSet (USGPack) and set it.
     *
     * @param data the UserDataSet (HDPack) object
     * @param userID the id of the account
     * @param um The user manager instance for user changes
     */
    private void writeUserDataToUserAccount( UserDataSet data, GUID userID, UserManager um ) {
        // Only non-null fields end up in the map passed to updateUserData.
        MutableUserData d = getMutableUserDataForUser( data );
        um.updateUserData( userID, d );
        UserAccount userAccount = um.getUserAccount( userID );
        // The active state is changed only when it differs from the deleted flag. Both checks use
        // the account as it is after the data update.
        if( data.isDeleted() && userAccount.isActive() ) {
            um.setUserAccountInactive( userID );//deactivate this profile
        }
        if( !data.isDeleted() && !userAccount.isActive() ) {
            um.setUserAccountActive( userID );//activate this user profile again
        }
    }

    /**
     * Builds the map shared by account creation and update. The email address is normalised before
     * it is stored.
     */
    private MutableUserData getMutableUserDataForUser( UserDataSet data ) {
        MutableUserData d = new MutableUserData();
        // TODO: data.getUsrId not needed
        putNotNull( d, HDUsersAndGroups.FIELD_GROUP_ID, data.getUsergroupId() );
        putNotNull( d, HDUsersAndGroups.FIELD_LOCATION_ID, data.getLocationId() );
        // TODO: write UsersAndGroups.FIELD_SALUTATION mapping
        putNotNull( d, UsersAndGroups.FIELD_LASTNAME, data.getLastname() );
        putNotNull( d, UsersAndGroups.FIELD_FIRSTNAME, data.getFirstname() );
        putNotNull( d, UsersAndGroups.FIELD_EMAIL, normaliseEmailAddress( data ) );
        putNotNull( d, UsersAndGroups.FIELD_TELEPHONE, data.getTelefon() );
        putNotNull( d, HDUsersAndGroups.FIELD_DEPARTMENT, data.getDepartment() );
        putNotNull( d, HDUsersAndGroups.FIELD_ROOM, data.getRoom() );
        putNotNull( d, HDUsersAndGroups.FIELD_COST_CENTRE, data.getCostcenter() );
        putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_1, data.getCustomizationField1() );
        putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_2, data.getCustomizationField2() );
        putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_3, data.getCustomizationField3() );
        putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_4, data.getCustomizationField4() );
        putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_5, data.getCustomizationField5() );
        putNotNull( d, HDUsersAndGroups.FIELD_CUSTOM_6, data.getCustomizationField6() );
        putNotNull( d, HDUsersAndGroups.FIELD_COMPUTER_NAME, data.getComputername() );
        putNotNull( d, HDUsersAndGroups.FIELD_LANGUAGE, data.getLanguageKey() );
        putNotNull( d, HDUsersAndGroups.FIELD_LUMP_SUM_1, data.getLumpSumValue1() );
        putNotNull( d, HDUsersAndGroups.FIELD_LUMP_SUM_2, data.getLumpSumValue2() );
        putNotNull( d, HDUsersAndGroups.FIELD_LUMP_SUM_3, data.getLumpSumValue3() );
        return d;
    }

    /**
     * Null values are not put, so a field the client left empty does not appear in the map at all.
     */
    private <T> void putNotNull( MutableUserData userData, UserField<T> field, T value ) {
        if( value != null ) {
            userData.put( field, value );
        }
    }

    /**
     * Load the email address from the given data, remove all spaces and replace commas with semicolons.
     *
     * @param data The current data.
     * @return The normalised email address.
     */
    private static String normaliseEmailAddress( UserDataSet data ) {
        String in = data.getEmail();
        if( in != null ) {
            if( in.indexOf( ' ' ) > -1 ) {
                in = in.replace( " ", "" );
            }
            if( in.indexOf( ',' ) > -1 ) {
                in = in.replace( ',', ';' );
            }
        }
        return in;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getRemoteInterface() {
        return DbWriter.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeUsersData( String field, String value, int[] usersToChange, Integer sessionId ) throws IOException {
        // Delegates to the private overload, passing true as the last argument.
        changeUsersData( field, value, usersToChange, sessionId, true );
    }

    private void changeUsersData( String field, String valueAsString, int[] usersToChange, Integer sessionId, boolean isStringValue )
    throws IOException {

        // The field is looked up by its database key. If its value type is not String, the text is
        // converted by calling the type's static valueOf(String) through reflection.
        UserField<?> userField = (UserField<?>)HDFieldLocator.getUserFieldForDBKey( field );
        Class<?> valueType = userField.getValueType();
        Object value = valueAsString;

        if( !String.class.equals( valueType ) ) {
            try {
                // Example: for an Integer field, "42" yields Integer.valueOf("42"), which is 42.
                // Text such as "abc" makes valueOf throw, which arrives wrapped in
                // InvocationTargetException and is logged and reported as the generic IOException.
                Method valueOf = valueType.getMethod( "valueOf", String.class );
                value = valueOf.invoke( null, valueAsString );
            } catch( NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex ) {
                HDLogger.error( "Could not change data of the user(s):" );
                HDLogger.error( ex );
                throw new IOException( "Could not change data of the user(s). See server log for more information." );
            }
        }

        // One map holding the single field is built once and applied to every selected user.
        MutableUserData data = new MutableUserData();
        data.put( (UserField<Object>)userField, value );
        for( int userId : usersToChange ) {
            UserAccount userAccount = HDUsersAndGroups.getUserAccount( userId );
            // Ids without an account are skipped silently, as are master, guest and temporary
            // accounts.
            if( userAccount != null ) {
                GUID accountID = userAccount.getID();
                if( UserManager.MASTER_ACCOUNT_ID.equals( accountID ) || UserAccountType.Guest.equals( userAccount.getAccountType() )
                    || UserAccountType.Temp.equals( userAccount.getAccountType() ) ) {
                    continue;
                }
                UserManager.getInstance().updateUserData( accountID, data );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] deactivateUsers( int[] usersToDeactivate, Integer sessionId ) throws IOException {
        // Only ids that were actually passed to setUserAccountInactive are returned, in input
        // order. Example: for input [3, 7] where 7 is a guest account, the result is [3]. Accounts
        // that are already inactive are still counted.
        List<Integer> deactivated = new ArrayList<>();

        for( int userId : usersToDeactivate ) {
            UserAccount userAccount = HDUsersAndGroups.getUserAccount( userId );
            if( userAccount != null ) {
                GUID accountID = userAccount.getID();
                if( UserManager.MASTER_ACCOUNT_ID.equals( accountID ) || UserAccountType.Guest.equals( userAccount.getAccountType() )
                    || UserAccountType.Temp.equals( userAccount.getAccountType() ) ) {
                    continue;
                }
                UserManager.getInstance().setUserAccountInactive( accountID );
                deactivated.add( userId );
            }
        }
        return deactivated.stream().mapToInt( Integer::intValue ).toArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLabelSettings( int labelKey, String text, String languageKey ) throws IOException {
        // The numeric set id is turned into a translation key, and the text is saved under
        // "helpdesk" for the given language. A SQL error is logged and rethrown as IOException, so
        // the settings refresh runs only after a successful save.
        TranslationTextConnector ttc = ServerPluginManager.getInstance().getSingleInstance( TranslationTextConnector.class );
        String textKey = TranslationAdapter.getTranslationKeyForOldSetID( labelKey );
        try {
            ttc.saveTranslationText( "helpdesk", textKey , languageKey, text );
        } catch( SQLException e1 ) {
            HDLogger.error( e1 );
            throw new IOException( e1 );
        }
        updateSetting( labelKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateSetting( int labelKey ) throws IOException {
        // Key 13 reinitialises the default value manager. Any other key only signals the mandatory
        // fields manager that its settings may have changed.
        if( labelKey == 13 ) {
            DefaultValueManagerImpl.getInstance().init( null );
        } else {
            MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
        }
    }

}
