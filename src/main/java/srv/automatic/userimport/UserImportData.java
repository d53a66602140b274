package srv.automatic.userimport;

import com.inet.helpdesk.config.FieldMappingEntry;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import srv.automatic.ImportUtilities;

/**
 * a class to hold the data shared by the UserImport*-class
 */
public class UserImportData {

    /**
     * -1 until an account is known, either from the constructor that takes an account or from
     * setAccount.
     */
    private int id;
    private UserAccount userAccount;
    private boolean supporter;
    private boolean active;
    private String importKey;
    private int loginCount;
    private ArrayList<UserGroupVOManager.SupervisorMemberShip> supervisedGroups;
    private HashMap<FieldMappingEntry, String> data;
    private ImportUserDataStates stateFlag;
    private byte[] imageData = null;

    /**
     * constructor
     */
    public UserImportData(UserAccount userAccount, Object importKey, int loginCount) {
        supervisedGroups = new ArrayList<>();
        data = new HashMap<>();
        // This constructor describes an existing account, so its active flag decides whether the
        // entry starts as VALID or INACTIVE.
        id = HDUsersAndGroups.getUserID(userAccount);
        active = userAccount.isActive();

        if (active) {
            this.setState(ImportUserDataStates.VALID);
        } else {
            this.setState(ImportUserDataStates.INACTIVE);
        }
        // A user counts as supporter if the account is a dispatcher or a resource member.
        this.supporter = HDUsersAndGroups.isDispatcher(userAccount) || HDUsersAndGroups.isResourceMember(userAccount);
        // A null import key is stored as an empty string, so getImportKey never returns null for
        // this constructor.
        this.importKey = importKey != null ? importKey.toString() : "";
        this.loginCount = loginCount;
        this.userAccount = userAccount;
    }

    /**
     * Entry for a key with no account yet: id stays -1 and the state is UNKNOWN until setAccount
     * and setState are called.
     */
    public UserImportData(String importKey) {
        supervisedGroups = new ArrayList<>();
        data = new HashMap<>();
        loginCount = 0;
        supporter = false;
        active = false;
        id = -1;
        this.setState(ImportUserDataStates.UNKNOWN);
        this.importKey = importKey;
    }

    /**
     * adds a key/value pair to the data list of a user
     *
     * @param fm      The mapping entry
     * @param value   the value which should be mapped
     * @throws Exception if validating value was wrong
     */
    public void addData(FieldMappingEntry fm, String value) throws Exception {
        // The validated value is stored, not the raw one; if validation throws, nothing is stored
        // for this entry.
        data.put(fm, ImportUtilities.validateValues(fm, value));
    }

    /**
     * @param fm The mapping entry value
     * @return returns the value by given field
     */
    public String getData(FieldMappingEntry fm) {
        return data.get(fm);
    }

    public Set<Map.Entry<FieldMappingEntry, String>> getDataEntrySet() {
        // Live view of the map, so changes through it affect this user's data.
        return data.entrySet();
    }

    /**
     * @param sds the supervisor data which has to be added
     */
    public void addSupervisorDataSet(UserGroupVOManager.SupervisorMemberShip sds) {
        supervisedGroups.add(sds);
    }

    /**
     * returns the list of supervisor member ships
     */
    public List<UserGroupVOManager.SupervisorMemberShip> getSupervisorMemberShips() {
        // Returns the internal list itself, not a copy.
        return supervisedGroups;
    }

    /**
     * @return return true if we have supervisor data to handle
     */
    public boolean hasSupervisorData() {
        return supervisedGroups.size() > 0;
    }

    /**
     * returns the import key of the user
     */
    public String getImportKey() {
        return importKey;
    }

    public UserAccount getAccount() {
        return userAccount;
    }

    public void setAccount(UserAccount user) {
        // Marks the user active but leaves the state and the supporter flag unchanged.
        userAccount = user;
        id = HDUsersAndGroups.getUserID(user);
        active = true;
    }

    public boolean isSupporter() {
        return supporter;
    }

    public int getId() {
        return id;
    }

    public int getLoginCount() {
        return loginCount;
    }

    public void setLoginCount(int loginCount) {
        this.loginCount = loginCount;
    }

    public ImportUserDataStates getState() {
        return stateFlag;
    }

    public void setState(ImportUserDataStates state) {
        stateFlag = state;
        // Releases the collected data once the user is handled; after this the data and supervisor
        // methods must not be called, because their collections are null.
        if (state == ImportUserDataStates.ALREADY_TREATED) {
            this.imageData = null;
            this.supervisedGroups = null;
            this.data = null;
        }
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imagedata) {
        this.imageData = imagedata;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(active ? "Active User: " : "Inactive User: ");
        // Uses the entry whose definition column is "Username"; if there is none, or the data was
        // released, the import key is printed instead.
        Map.Entry<FieldMappingEntry, String> usernameEntry = data == null ? null : data.entrySet().stream()
                .filter(e->"Username".equals(e.getKey().getDefininitionColumn())).findFirst().orElse(null);

        buf.append(usernameEntry != null ? usernameEntry.getValue() : importKey)
                .append(" ").append(id).append(" ").append(stateFlag.getDescription());

        return buf.toString();
    }
}
