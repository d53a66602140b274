/*
 * Builds a ticket-manager environment: a fresh database seeded with actions, a priority, a
 * category, ITIL types, a classification and options. The field managers are reloaded from it, and
 * the ticket attributes, fields, managers, action extensions and ticket manager factory are
 * registered with the plug-in manager. It also creates a supporter, an end user and two resource
 * groups, with the supporter the one member of the first. Every registration and group creation
 * adds an undo step to a cleanup list, which close() runs backwards before closing the database.
 * Ticket events are collected in events for tests to inspect.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateReaStepTextExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.ticketmanager.dupcontent.DuplicatedContentExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.AppointmentTimeActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.CloseTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.DeadlineUpdateExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.EscalateOrAuthorizeTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.ReactivateTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.ReopenTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A database with actions, a priority and a resource, and the ticket manager joined as the plug-in joins it. Closing
 * it unregisters everything and drops the database.
 */
final class TicketManagerFixture implements AutoCloseable
{
    /** The ids of the test users; each fixture takes new ones, the user manager is shared by all tests. */
    private static final AtomicInteger     USER_IDS  = new AtomicInteger( 7000 );

    /**
     * Tests open JDBC connections through its factory to read stored values directly.
     */
    final TestDatabase                     db;

    /**
     * Each entry is the list of changed tickets from one TicketEventListener call; the list is
     * synchronized so the listener registered below can add from any thread.
     */
    final List<List<ChangedTicketVO>>      events    = Collections.synchronizedList( new ArrayList<>() );

    /**
     * The numeric id of the first resource, drawn from USER_IDS, so it is never equal to a user id
     * drawn from the same counter.
     */
    final int                              resourceId;

    final UserGroupInfo                    resource;

    /**
     * A second resource with no members, used as the target of the forward action.
     */
    final UserGroupInfo                    resource2;

    final UserAccount                      supporter;

    final UserAccount                      enduser;

    /**
     * Undo steps in setup order; close() runs them from last to first.
     */
    private final List<Runnable>           cleanup   = new ArrayList<>();

    TicketManagerFixture( String dbName ) throws SQLException
    {
        db = TestDatabase.create( dbName );
        // REPLACE lets these action ids overwrite rows the fresh database may already hold. The
        // tests expect Close (2) to set status 300 and Reactivate (-2) to set 100, the values in
        // the third column, and Note (3) is the only action with intern set. NO_AUTO_VALUE_ON_ZERO
        // is set before the ITIL and classification inserts so their explicit id 0 rows are stored
        // as 0 rather than given an auto-increment value. ITIL type 2 is the one row with
        // masterTyp 1.
        TestDatabase.execute( "REPLACE INTO " + dbName + ".tblAktionen ( AktID, AktBezeichnung, FolgeStatus, Spezial ) VALUES "
            + "( 4, 'New', 0, 4 ), ( 5, 'Dispatch', 100, 4 ), ( 8, 'Forward', -1, 4 ), ( 2, 'Close', 300, 4 ), ( -2, 'Reactivate', 100, 4 ), "
            + "( 1, 'Comment', -1, 4 ), ( -22, 'Edit text', -1, 4 )",
                               "REPLACE INTO " + dbName + ".tblAktionen ( AktID, AktBezeichnung, FolgeStatus, Spezial, intern ) VALUES ( 3, 'Note', -1, 4, 1 )",
                               "INSERT INTO " + dbName + ".tblPrioritaeten ( PriID, PriBezeichnung ) VALUES ( 1, 'Normal' )",
                               "INSERT INTO " + dbName + ".tblBetreff ( BetID, Betreff, ParentID, ResID ) VALUES ( 3, 'Hardware', 0, 0 )",
                               "SET SESSION sql_mode = 'NO_AUTO_VALUE_ON_ZERO'",
                               "INSERT INTO " + dbName + ".tblItil ( ItiID, ItilBezeichnung, masterTyp ) VALUES ( 0, 'None', 0 ), ( 1, 'Incident', 0 ), ( 2, 'Problem', 1 )",
                               "INSERT INTO " + dbName + ".tblKlasse ( KlaID, KlassenName ) VALUES ( 0, 'None' )",
                               "UPDATE " + dbName + ".tblOptionen SET PriID = 1, PrioSelection = 0" );
        // The managers cache their data, so each is reloaded after the seed SQL to pick up the new
        // rows.
        ActionManager.getInstance().reloadFromDatabase();
        com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager.getInstance().reloadFromDatabase();
        com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager.getInstance().reloadFromDatabase();
        com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager.getInstance().reloadFromDatabase();
        com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager.getInstance().reloadFromDatabase();

        ServerPluginManager spm = ServerPluginManager.getInstance();
        // All registrations go through register() so close() can undo them.
        Tickets.getAttributesForRegistration().forEach( att -> register( TicketAttribute.class, att ) );
        Tickets.getFieldsForRegistration().forEach( field -> register( TicketField.class, field ) );
        ReaStepVO.getAttributesForRegistration().forEach( att -> register( ReaStepAttribute.class, att ) );
        ReaStepVO.getFieldsForRegistration().forEach( field -> register( ReaStepField.class, field ) );
        register( UserField.class, HDUsersAndGroups.FIELD_USER_ID );
        // the names of the fields the users translate in the database: the translation connector is not in this area
        register( TranslationTextConnector.class, new TranslationTextConnector()
        {
            @Override
            public Map<String, String> getTranslationTexts( String pluginId, String textKey )
            {
                // Each text key is returned as its own English text.
                return Map.of( "en", textKey );
            }

            @Override
            public void saveTranslationText( String pluginId, String textKey, String languageKey, String text )
            {
                throw new IllegalStateException( "not written in this test" );
            }
        } );
        DefaultValueManagerImpl defaults = new DefaultValueManagerImpl();
        register( DefaultValuesManager.class, defaults );
        defaults.init( null );
        register( MandatoryFieldsManager.class, new MandatoryFieldsManagerImpl() );
        // Makes the mandatory-fields manager reread its settings, as the tests also do after
        // changing tblSettings.
        MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
        register( TicketActionExtensionFactory.class, new EscalateOrAuthorizeTicketActionExtensionFactory() );
        register( TicketActionExtensionFactory.class, new ReactivateTicketActionExtensionFactory() );
        register( TicketActionExtensionFactory.class, new AppointmentTimeActionExtensionFactory() );
        register( TicketActionExtensionFactory.class, new UpdateReaStepTextExtensionFactory() );
        register( TicketActionExtensionFactory.class, new CloseTicketActionExtensionFactory() );
        register( TicketActionExtensionFactory.class, new ReopenTicketActionExtensionFactory() );
        register( TicketActionExtensionFactory.class, new DuplicatedContentExtensionFactory() );
        // One factory object serves both creation and data update and is registered under both
        // types.
        DeadlineUpdateExtensionFactory deadlines = new DeadlineUpdateExtensionFactory();
        register( CreateTicketExtensionFactory.class, deadlines );
        register( UpdateTicketDataExtension.class, deadlines );
        register( TicketManagerFactory.class, new TicketManagerFactoryImpl() );
        // Every event list is appended to events; tests clear it before the step they check.
        register( TicketEventListener.class, events::add );

        // Drawn first from the shared counter, before the two users.
        resourceId = USER_IDS.incrementAndGet();
        supporter = createUser( "Sue Supporter" );
        enduser = createUser( "Eddy Enduser" );
        MutableUserGroupData data = new MutableUserGroupData();
        data.put( HDUsersAndGroups.RES_FIELD_ID, Integer.valueOf( resourceId ) );
        data.put( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS, Collections.emptySet() );
        // The supporter is the only member; the resource carries an empty set of allowed actions.
        resource = UserGroupManager.getInstance().createGroup( HDUsersAndGroups.RESOURCE, "Support " + resourceId, null, data, Collections.singleton( supporter.getID() ) );
        cleanup.add( () -> UserGroupManager.getInstance().deleteGroup( resource.getID() ) );
        MutableUserGroupData data2 = new MutableUserGroupData();
        data2.put( HDUsersAndGroups.RES_FIELD_ID, Integer.valueOf( USER_IDS.incrementAndGet() ) );
        // Its numeric id also comes from the counter; only its display name reuses resourceId.
        resource2 = UserGroupManager.getInstance().createGroup( HDUsersAndGroups.RESOURCE, "Second level " + resourceId, null, data2, Collections.emptySet() );
        cleanup.add( () -> UserGroupManager.getInstance().deleteGroup( resource2.getID() ) );
    }

    /**
     * Registers and records the matching unregister in one step, so close() undoes every
     * registration made through it.
     */
    private <T> void register( Class<T> type, T extension )
    {
        ServerPluginManager.getInstance().register( type, extension );
        cleanup.add( () -> ServerPluginManager.getInstance().unregister( type, extension ) );
    }

    /**
     * @param name the display name
     * @return a new standard account with a numeric user id of its own
     */
    static UserAccount createUser( String name )
    {
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_USER_ID, Integer.valueOf( USER_IDS.incrementAndGet() ) );
        data.put( com.inet.usersandgroups.UsersAndGroups.FIELD_LASTNAME, name );
        data.put( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS, Collections.emptySet() );
        return UserManager.getInstance().createUserAccount( UserAccountType.Standard, data );
    }

    /**
     * @return the id of the group of the resource
     */
    GUID resourceGuid()
    {
        return resource.getID();
    }

    @Override
    public void close() throws SQLException
    {
        // Runs the undo steps from last to first, so the groups are deleted before the earlier
        // registrations are removed, and only then is the database closed.
        for( int i = cleanup.size() - 1; i >= 0; i-- )
        {
            cleanup.get( i ).run();
        }
        db.close();
    }
}
