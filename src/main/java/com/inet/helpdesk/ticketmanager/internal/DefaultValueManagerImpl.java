/*
 * Loads the default priority, the SLA priority mode and the selected "Your ID" field from the
 * options and settings tables, then uses them to fill missing values into the data of a new
 * ticket. Until init has run, prioDefault is null, the SLA mode is 0 and the identifier field is
 * none. setDefaultValuesForNewTicket fills values in a set order: priority, ITIL, identifier,
 * subject, resource (category chain first, then the owner's user group), and last the deadline.
 * The deadline comes last because it is computed from the resource and the priority already stored
 * in the ticket data.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.IllegalStateExceptionWithErrorCode;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.data.TableOptionsIntermediateWriter;
import com.inet.helpdesk.ticketmanager.TicketManipulatorInternal;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.annotation.Nullable;

import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 *  implements the DefaultValuesManager interface, see API for more details.
 */
public class DefaultValueManagerImpl implements DefaultValuesManager{

    /**
     * Indexed directly by spezFeld_Def, so the stored selection must lie between 0 and 4; for
     * example, 2 yields the cost centre field.
     */
    private final static UserField<String>[] IDENTIFIER_FIELD_SETTINGS = new UserField[]{
      
        null, //no field selected, the identifier is not filled
        HDUsersAndGroups.FIELD_COMPUTER_NAME,
        HDUsersAndGroups.FIELD_COST_CENTRE,
        HDUsersAndGroups.FIELD_DEPARTMENT,
        HDUsersAndGroups.FIELD_CUSTOM_1
    };
    
    
    /**
     * Returns the instance of this class.
     * 
     * @return the Instance
     */
    public static DefaultValueManagerImpl getInstance()
    {
        // The new-ticket logic calls the priority and identifier lookups through this registered
        // instance, so those reads use the state held by the instance the plugin manager returns.
        return ((DefaultValueManagerImpl)ServerPluginManager.getInstance().getSingleInstance(DefaultValuesManager.class));
    }
    /**
     * Stays null until init reads PriID; a null value makes ticket creation fail when no priority
     * is supplied.
     */
    private Integer prioDefault;
    /**
     * Mode 1 takes the SLA priority from the owner's location, mode 2 from the owner's user group,
     * and any other value uses only the default priority.
     */
    private Integer slaSettings = 0;// SLA based?
    /**
     * Starts at 0, which selects the null entry of IDENTIFIER_FIELD_SETTINGS, so no identifier is
     * filled before init.
     */
    public int spezFeld_Def;
    
    //keeps the default of the ITIL field and the options table in sync with the configured value
    private static final ConfigValue<Integer> DEFAULT_TICKET_ITIL_ID = new ConfigValue<Integer>( HDConfigKeys.DEFAULT_TICKET_ITIL_ID)
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            // The parent stores the new value first, so get() below already returns it when it is
            // passed on.
            super.setValue( strValue );
            Tickets.FIELD_ITIL_ID.setDefaultValue(get());
            MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
            // Writes the new ITIL default into the options table as well, so the stored option
            // matches the configured one.
            TableOptionsIntermediateWriter.of(TableOptionsIntermediateWriter.Option.TICKET_ITIL).updateField(get());
        }
    };
        
    /**
     * With a null connection, a connection is borrowed from the ConnectionFactory and closed at
     * the end; a connection passed in is left open for the caller. If borrowing fails, the method
     * returns without reading anything or notifying the mandatory fields manager.
     */
    public void init( Connection con ) {
        Connection conInternal = null;
        if(con==null) {
            try{
                ConnectionFactory conFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
                conInternal = con = conFactory.getConnection();
            }catch(SQLException sqlex){
                HDLogger.error(sqlex);
                return;
            }
        }
        // Each query has its own try, so a failed read of one table is only logged and leaves the
        // values read from the other table in place. Only the first row of the result counts.
        try(Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT PriID, PrioSelection FROM tblOptionen")){
            rs.next();
            prioDefault = rs.getInt("PriID");
            slaSettings = rs.getInt("PrioSelection");
        }catch(SQLException sqlex){
            HDLogger.error(sqlex);
        }
        
        try(Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT Selektion FROM tblSettings WHERE tblSettings.SetID = 13")){
            rs.next();
            spezFeld_Def = rs.getInt("Selektion");
        }catch(SQLException sqlex){
            HDLogger.error(sqlex);
        }
        
        // Only the connection opened by this method is closed.
        if(conInternal != null){
            try{    
                conInternal.close();
            }catch(Exception ex){
                HDLogger.error(ex);
            }
        }
        // Runs after the new values are stored, so the mandatory fields manager sees the reloaded
        // settings.
        MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
    }

    @Override
    public Integer getPriorityDefault() {
        return prioDefault;
    }

    @Override
    public boolean hasSlaSettings() {
        // Any positive mode counts as SLA-based, including values other than 1 and 2.
        return (slaSettings > 0);
    }

    @Override
    public Integer getSlaSettings() {
        return slaSettings;
    }







    /**
     * Determines what field of the {@link com.inet.usersandgroups.api.user.UserAccount} is selected for use as "Your ID" value.
     * This exists mainly as legacy compatibility.
     * @return a value indicating what dynamic property field should be used for determining the user's ID, or <code>null</code> if none is selected.
     */
    @Override
    public UserField<String> getFieldForIdentifierValue()
    {


        // For example, a stored selection of 1 returns the computer name field, and 0 returns
        // null.
        return IDENTIFIER_FIELD_SETTINGS[spezFeld_Def];
    }

    @Override
    public Integer getDefaultPriorityID(UserAccount userAccount) {

        Integer slaPrid = null;
        // A null owner or a missing location leaves slaPrid null, which falls through to the
        // configured default.
        if (slaSettings == 1) {

            // if no user is assigned, the configured default priority must be set
            if (userAccount != null) {
                Integer locationID = userAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
                if (locationID != null) {
                    LocationVO location = LocationManager.getInstance().get(locationID);
                    if (location != null) {
                        slaPrid = location.getSLA_PriID();
                    }
                }
            }
        } else if (slaSettings == 2) {
            // Same lookup as the location case, but with the SLA priority taken from the owner's
            // user group.
            if (userAccount != null) {
                Integer usergroupID = userAccount.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
                if (usergroupID != null) {
                    UserGroupVO userGroup = UserGroupVOManager.getInstance().get(usergroupID);
                    if (userGroup != null) {
                        slaPrid = userGroup.getSLAID();
                    }
                }
            }
        }
        // The SLA priority is used only when it names an existing priority that is not deleted.
        // For example, a group SLA pointing to a deleted priority 5 yields getPriorityDefault()
        // instead.
        if (slaPrid != null) {
            PriorityVO privo = PriorityManager.getInstance().get(slaPrid);
            if (privo != null && !privo.isDeleted()) {
                return slaPrid;
            }
        }
        return getPriorityDefault();
    }

    @Override
    public void setDefaultValuesForNewTicket(ReaStepTextVO ticketText, MutableTicketData ticketData, UserAccount ticketOwner) {
            //first of all, prepare the default values if the user did not supply them
            
            if(!ticketData.containsKey(Tickets.FIELD_PRIORITY_ID)){
                // Without an owner there is no location or group to look at, so the plain default
                // is used directly.
                Integer defaultPrio = ticketOwner == null ? getPriorityDefault() : DefaultValueManagerImpl.getInstance().getDefaultPriorityID(ticketOwner);
                // Null only when no default priority has been loaded, in which case the ticket
                // cannot be created.
                if(defaultPrio == null){
                    throw new IllegalStateExceptionWithErrorCode(Tickets.MSG.getMsg("error.noDefaultPrioSet"), HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_CORRUPTED_SETTING);
                }
                ticketData.put(Tickets.FIELD_PRIORITY_ID, defaultPrio);
            }
            if(!ticketData.containsKey(Tickets.FIELD_ITIL_ID)) {
                // This default is kept current by DEFAULT_TICKET_ITIL_ID whenever the configured
                // value changes.
                Integer defaultItil = Tickets.FIELD_ITIL_ID.getDefaultValue();
                ticketData.put(Tickets.FIELD_ITIL_ID, defaultItil);
            }
            
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            // The identifier is filled only when all of these hold: the acting user is neither
            // dispatcher nor supporter, an owner exists, the caller gave no identifier, and a
            // "Your ID" field is selected.
            if(!HDUsersAndGroups.isDispatcher( currentUser ) && ticketOwner != null
                    && !HDUsersAndGroups.isSupporter(currentUser) //supporters must not fill identifier from Your ID setting, it is just for user level
                    && !ticketData.containsKey(Tickets.FIELD_IDENTIFIER)
                    && DefaultValueManagerImpl.getInstance().getFieldForIdentifierValue() != null
                    ){ //fill the identifier from the owner's selected "Your ID" field
                String identifier = ticketOwner.getValue(DefaultValueManagerImpl.getInstance().getFieldForIdentifierValue());
                // An empty or missing value in the owner's field leaves the identifier unset.
                if(identifier != null && identifier.length() > 0 ){
                    ticketData.put(Tickets.FIELD_IDENTIFIER, identifier);
                }
            }
            
            //fill subject from beginning of description, if not filled by user
            String subject = TicketManipulatorInternal.createSubjectIfMissing(ticketData.get(Tickets.FIELD_SUBJECT), ticketText.getText(), ticketText.hasHtmlContent());
            // Always written back; the helper is given the existing subject and may return it
            // unchanged.
            ticketData.put(Tickets.FIELD_SUBJECT, subject);
            
            //if resource guid not set, try to get it from category
            if(!ticketData.hasValue(Tickets.FIELD_RESOURCE_GUID)){
                Integer categoryID = ticketData.get(Tickets.FIELD_CATEGORY_ID);
                if(categoryID != null){
                    CategoryVO category = null;
                    // Walks from the ticket's category up through its parents until a category has
                    // an active resource. For example, category 7 without a resource and its
                    // parent 3 with an active resource assign the resource of 3. The loop stops at
                    // an id of null or 0 or below, or at an id the manager does not know.
                    while(categoryID != null && categoryID > 0){
                        
                        category = CategoryManager.getInstance().get( categoryID );
                        if( category != null ) {
                            if( category.getResourceID() > 0) {
                                final UserGroupInfo resourceGroup = HDUsersAndGroups.getResource( category.getResourceID() );
                                if( resourceGroup.isActive() )
                                {

                                    ticketData.put( Tickets.FIELD_RESOURCE_GUID, resourceGroup.getID() );
                                    break;
                                }
                            }
                        }else{
                            break; //cannot get category from id
                        }
                        // Also reached when the category's resource is inactive or unset, so the
                        // search continues with the parent.
                        categoryID = category.getParentCategoryID();
                    }
                }
            }
            // Runs only if the category chain assigned no resource; the owner's user group then
            // supplies its default resource, if that resource is active.
            if( !ticketData.hasValue(Tickets.FIELD_RESOURCE_GUID) && ticketOwner != null ) //if we could not assign a resource from the category, use the one set as default in the usergroup
            {
                Integer bgrObj = ticketOwner.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
                UserGroupVO usergroup = bgrObj == null ? null : UserGroupVOManager.getInstance().get( bgrObj );
                if( usergroup != null ) {
                    if( usergroup.getDefaultAuthorisationResource() > 0) {
                        final UserGroupInfo resourceGroup = HDUsersAndGroups.getResource( usergroup.getDefaultAuthorisationResource() );

                        if( resourceGroup.isActive() )
                        {

                            ticketData.put( Tickets.FIELD_RESOURCE_GUID, resourceGroup.getID() );
                        }

                    }
                }
            }

            // A deadline supplied by the caller is kept. Otherwise it is computed only when a
            // resource is set, using the priority stored earlier in this method.
            if(!ticketData.containsKey(Tickets.FIELD_DEADLINE)){
                if(ticketData.containsKey(Tickets.FIELD_RESOURCE_GUID)){
                    GUID resUUID = ticketData.get(Tickets.FIELD_RESOURCE_GUID);
                    if( resUUID != null )
                    {
                        UserGroupInfo res = UserGroupManager.getInstance().getGroup( resUUID );
                        if( res == null ) {
                            // A missing group is only logged; the ticket is still created without
                            // a deadline.
                            HDLogger.error( new IllegalArgumentException( "User Group representing resource with ID =\"" + resUUID + "\" could not be found." ) );
                        } else  {

                            // The timeline calculation works with the resource's integer id, not
                            // its GUID.
                            int resIntID = res.getValue(HDUsersAndGroups.RES_FIELD_ID);

                            ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
                            
                            Date deadline = rtm.calcDeadline(resIntID, ticketData.get(Tickets.FIELD_PRIORITY_ID));
                            if(deadline != null){
                                // Stored as epoch milliseconds; when the timeline gives no
                                // deadline, the field stays unset.
                                ticketData.put(Tickets.FIELD_DEADLINE, deadline.getTime());
                            }
                        }
                        
                    }
                }
            }
    }
}
