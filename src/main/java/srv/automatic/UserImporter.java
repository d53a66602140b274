/*
 * Imports user accounts from an LDAP directory or from a SQL table or stored procedure, matching
 * each incoming record to an existing account by its normalized system login name. A run first
 * calls setImportOptions to settle the field mappings and the list of source columns. It then
 * calls fetchStartData to load every account that has login settings into userLogins. Each source
 * record is read into a UserImportData, classified by checkAvailability and handed to a
 * ReadRecordStateFactory, whose state either inserts, updates or reactivates the account, or only
 * collects preview samples. Afterwards, delete can deactivate accounts of this import that no
 * record matched. Scheduled (work) and manual (runNow) runs synchronize on one static monitor, and
 * the static killed flag ends the record loops.
 */
package srv.automatic;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.FieldMapping;
import com.inet.helpdesk.config.FieldMappingEntry;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserIterator;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.UserAvatar;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.automatic.userimport.ImportUserDataStates;
import srv.automatic.userimport.UserImportData;

public class UserImporter {

  /**
   * Lower-case initials for the non-paged surname queries in getNonPagedSearchArray. a, o, u and s
   * are left out because those initials get their own queries with umlauts or a second letter. Its
   * 22 entries make each base query expand to 3 + 22 + 22 + 4 = 51 filters.
   */
  static final char[] BUCHSTABEN = { 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'p', 'q', 'r', 't', 'v', 'w', 'x', 'y', 'z' };

  /** is frist retreived by ldap-searches */
  private boolean                         userAccountControlAvailable;

  /** is frist retreived by ldap-searches */
  private boolean                         userHideFromListAvailable;
  /**
   * contains the attr-key for photo-attr 
   */
  private String                          photoAttribute = null;

  /**
   * Mappings read for every record. setImportOptions builds this list, drops entries with an empty
   * source column, may add a Supervisor entry, and may replace the Username entry with one for the
   * default sn column.
   */
  private List<FieldMappingEntry>          neededAttributesOrColumns = new ArrayList<FieldMappingEntry>();
  /**
   * Taken from the mapping list before setImportOptions filters or replaces entries, so it keeps
   * the configured primary login column. runForSqlDb stops with null when its column is empty.
   */
  private FieldMappingEntry 				usernameEntry;
  /**
   * Its column is read only when the primary login is empty (SQL), or when the primary login finds
   * no existing account (LDAP).
   */
  private FieldMappingEntry				alternativeUsernameEntry;
  /**
   * Only assigned when a supervisor column is configured, so every use is guarded by
   * supervisorDaten.
   */
  private FieldMappingEntry                       supervisorEntry;
  /**
   * Surname and given-name mappings, passed to FieldImportRules.areUserNamesValid after each
   * record has been filled.
   */
  private FieldMappingEntry 				surnameEntry;
  private FieldMappingEntry                        givennameEntry;

  // Anzahl an Datensätze pro Paket
  private static final int                PAGE_SIZE    = 500;
  /**
   * getLdapAttributs reuses its last discovered attribute list for this many milliseconds when
   * host, search context, object class and user syntax give the same key. A second call within ten
   * seconds therefore skips the directory scan. The cache fields are static, so all instances
   * share them.
   */
  private static long                     ATTRIBUTE_BUFFER_TIME  = 10000;
  /**
   * Cache key, cached list and time of the last scan used by getLdapAttributs; all three are
   * written together at the end of a scan.
   */
  private static String                   bufferKey;
  private static ArrayList<String>        bufferdAttributes;
  private static long                     lastRequested;

  /** der aktuelle-Import */
  private UserImportConfigInfo                      importConfigInfo;
  /**
   * True when the config names a supervisor column. It decides whether group names and existing
   * supervisor memberships are loaded and whether handleSupervisedGroups runs for each update and
   * insert.
   */
  private boolean                                   supervisorDaten;
  /**
   * Counts accounts whose data or logins update changed in this run; it only appears in the log.
   */
  private int                                       userUpdateCounter;
  /** stops a running import */
  private static boolean                                         killed;
  /**
   * Number of locations and user groups that getGebID and getBgrID created during this run. A
   * nonzero value makes the run methods call ServerUtilities.conti.setChanged at the end.
   */
  private int                                       locationInsertCounter;
  private int                                       bgrInsertCounter;
  /**
   * Distinct source columns or attributes, used as the SELECT list and as the LDAP attributes
   * returned. It comes from a Set, so its order is not fixed, and setImportOptions throws when it
   * is empty.
   */
  private String[]                                  attrListe;
  /**
   * Active-user count that is compared with the licence maximum. handleData resets it from
   * HdLicenseObserver for each account, and insert, successful reactivation and delete then move
   * it up or down.
   */
  private int                                       userCount;
  /**
   * Number of records held back for lack of licences. handleNonImportableUser allows another one
   * while this stays at or below the remaining quota for the import.
   */
  private int                                       bufferedData;
  /**
   * key-value pairs of import-name and number of user-imports
   */
  private StringIntHashMap                              entrysPerImport;
  /**
   * Normalized login (upper case, slash turned into backslash) mapped to import data. An account
   * with several system logins sits under each of them, and one without logins sits under "UsrID"
   * plus its id. insert adds new accounts under their domain-prefixed upper-case login, so later
   * records with that login are seen as duplicates.
   */
  private HashMap<String, UserImportData>           userLogins;
  /** is set by update/add user methods */
  private UserField<Object> importNameField;

  /**
   * Location-name to id
   */
  private StringIntHashMap                                  locations;

  /**
   * User group to id
   */
  private StringIntHashMap                                  benutzergruppen;
  /**
   * standardGeb and standardBenGr are the location and user group used by insert when no mapped
   * value overrides them; fetchStartData sets them to the location field default and to 0.
   */
  private int                                       standardGeb;
  private int                                       standardBenGr;
  /**
   * Every inserted user gets this language value ("xx", set in fetchStartData) for SprID.
   */
  private String                                    standardSprache;
  /**
   * True when some mapping uses the pseudo column "dnX". That column is filled from the search
   * result name rather than from an attribute, and spezialDNadd supplies the ",<search context>"
   * suffix appended to it.
   */
  private boolean                                   needSpezialDN;
  private String                                    spezialDNadd;

  /**
   * Configuration values are fetched through get() at each use, so every run sees the current
   * import, LDAP and database settings.
   */
  private static ConfigValue<UserImportConfigInfoMap> USER_IMPORT_CONFIGS = new ConfigValue<UserImportConfigInfoMap>( HDConfigKeys.USER_IMPORT_CONFIGS);
  private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS  = new ConfigValue<LdapConnectionInfoMap>( HDConfigKeys.LDAP_CONNECTION_INFOS );
  private static final ConfigValue<DatabaseConfigInfoList> DB_INFOS        = new ConfigValue<DatabaseConfigInfoList>( HDConfigKeys.DB_CONFIGS );
  /** Logger für die Importausgaben */
  private static final Logger logger = LogManager.getLogger("Data Import");
  /** das Sperrobjekt */
  private static final Object         MONITOR_OBJECT         = new Object();
  private static final I18nMessages   MSG                    = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", UserImporter.class );
  

  /**
   * Only resets the shared killed flag. importConfigInfo stays null, so only members that do not
   * read the configuration work on such an instance, such as work and runNow, which build their
   * own importers.
   */
  public UserImporter()
  {
    killed = false;
  }

  /**
   * Forces the "all" option on the passed config object itself, so checkAvailability leaves
   * unknown logins importable instead of marking them NOT_RELEVANT.
   */
  public UserImporter( UserImportConfigInfo userImportConfigInfo )
  {
    this.importConfigInfo = userImportConfigInfo;
    importConfigInfo.setAlle( true );
    killed = false;
  }

  /**
   * Konstruktor für geplanten oder manuellen Import
   */
  private UserImporter( boolean zeitTest, UserImportConfigInfo userImportConfigInfo, DataImportJob dataImportJob )
  {
    // The whole import runs inside this constructor. It resolves the named LDAP or database
    // connection and runs it with a ReadAndImportRecordStateFactory, which treats every record.
    // Any Throwable becomes the job's error message, and the finally block closes the job's time
    // span.
    try {
      this.importConfigInfo = userImportConfigInfo;
      DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
      // The schedule is checked again because work constructs an importer for every config,
      // including those for which it created no job. In that case dataImportJob is null, the early
      // return leaves it untouched, and only the licence count reset runs.
      if( zeitTest && !dataImportConnector.isTimeForJob(
          userImportConfigInfo.getUid(), userImportConfigInfo.getSchedule(), ServerUtilities.getCalendar() ) ) {
        return;
      }
      logger.info( "Start User Import" );
      if( userImportConfigInfo.isLdap() ) {
        LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
        LdapConnectionInfo ldapConn = ldapConns.get( userImportConfigInfo.getConnectionName() );
        if( ldapConn == null ) {
          throw new IllegalArgumentException( MSG.getMsg( "dataImport.noConnectionFound", userImportConfigInfo.getConnectionName() ) );
        }
        runForLdap( dataImportJob, new ReadAndImportRecordStateFactory(), ldapConn );
      } else {
        DatabaseConfigInfoList list = DB_INFOS.get();
        DatabaseConfigInfo dbConn = list.get( userImportConfigInfo.getConnectionName() );
        if( dbConn == null ) {
          throw new IllegalArgumentException( MSG.getMsg( "dataImport.noConnectionFound", userImportConfigInfo.getConnectionName() ) );
        }
        runForSqlDb( dataImportJob, new ReadAndImportRecordStateFactory(), dbConn );
      }

    } catch( Throwable t ){
      // A Throwable without a user-readable message still leaves a generic import-failed text on
      // the job.
      logger.error( t );
      String error = StringFunctions.getUserFriendlyErrorMessage( t );
      if( error.isEmpty() ) {
        error = MSG.getMsg( "dataImport.userImport.importFailed" );
      }
      dataImportJob.setError( error );
    } finally {
      // Start and end times are only filled when still zero, so a run that failed before
      // runForLdap or runForSqlDb stamped them still shows a closed time span. The licence count
      // is reset after every attempt.
      if( dataImportJob != null ) {
        if( dataImportJob.getStartTime() == 0 ) {
          dataImportJob.setStartTime( System.currentTimeMillis() );
        }
        if( dataImportJob.getEndTime() == 0 ) {
          dataImportJob.setEndTime( System.currentTimeMillis() );
        }
      }
      HdLicenseObserver.resetLicenseCount();
    }
  }

  /**
   * @param dataImportJob
   * @param readRecordStateFactory
   * @param dbConn
   * @return the record state that has stopped the process
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "The SQL for ther query is internally created")
  public ReadRecordState runForSqlDb( DataImportJob dataImportJob, ReadRecordStateFactory readRecordStateFactory, DatabaseConfigInfo dbConn )
  {
    // Reads all rows of the source and passes each through readUserData, relevantForImport and the
    // factory's state. When the factory reports it is finished, the state that stopped the run is
    // returned, and delete and the statistics are skipped. A null job is replaced by a local one,
    // so callers that only want samples may pass null.
    if( dataImportJob == null )
      dataImportJob = new DataImportJob();
    long start = System.currentTimeMillis();
    StringBuffer sql = new StringBuffer( "SELECT " );
    try {
      dataImportJob.setStartTime( start );
      logger.debug( "SQL Import called" );
      Statement stQuelle = null;
      ResultSet rsQuelle = null;
      try (Connection conQuelle = getConnection( dbConn ))
      {

        // Must run before fetchStartData, which checks the mapping list for GebID and BgrID and
        // reads supervisorDaten.
        setImportOptions( false );

        // An empty login column means no record can be matched. The connection is still closed by
        // try-with-resources, and the outer finally stamps the end time.
        if( usernameEntry.getSelectedColumn().length() == 0 )
          return null;

        //prepare the insert
        fetchStartData( UserManager.getInstance(), importConfigInfo.getUid() );

        String tableName = importConfigInfo.getTable();
        // A table name starting with "Procedure: " names a stored procedure. For example
        // "Procedure: getUsers" is run as "{call getUsers}", and its result set must carry the
        // mapped column names because readUserData reads by name.
        if( tableName != null && tableName.startsWith( "Procedure: " ) )
        {
          String procedureName = tableName.substring( "Procedure: ".length() );
          
          //create the statement: 
          CallableStatement stm = conQuelle.prepareCall( "{call "+procedureName + "}");
          stQuelle = stm;
          rsQuelle = stm.executeQuery();
          
        } else {

          // Each column is wrapped in the driver's identifier quote. For quote " and columns mail
          // and sn from table users this gives SELECT "mail", "sn" FROM users; the table name
          // itself is only quoted for the odbc driver.
          String quotString = conQuelle.getMetaData().getIdentifierQuoteString();

          //get data
          sql.append( quotString ).append( attrListe[0] ).append( quotString );
          for( int i = 1; i < attrListe.length; i++ )
          {
            sql.append( ", " ).append( quotString ).append( attrListe[i] ).append( quotString );
          }

          sql.append( " FROM " );
          if( DatabaseConfigInfo.DatabaseType.odbc.equals( dbConn.getDriver() ) )
          {
            sql.append( quotString ).append( tableName ).append( quotString );
          } else {
            sql.append( tableName );
          }

          // For the inetora driver the whole statement, quoted identifiers and table name
          // included, is sent in upper case.
          String query = DatabaseConfigInfo.DatabaseType.inetora.equals( dbConn.getDriver() ) ? sql.toString().toUpperCase() : sql.toString();
          stQuelle = conQuelle.createStatement();
          rsQuelle = stQuelle.executeQuery( query );
        }
        // killed is tested after each fetched row, so a stop request ends the loop before the next
        // record is treated, and delete is then skipped.
        while( rsQuelle.next() && !killed )
        {
          UserImportData uid = readUserData( importConfigInfo.getUid(), usernameEntry.getSelectedColumn(), alternativeUsernameEntry.getSelectedColumn(), rsQuelle );
          // relevantForImport counts every row, including rows without a login, and passes on only
          // records that need an insert, update or reactivation.
          if( relevantForImport( uid, dataImportJob ) )
          {
            try
            {
              // A failure on one record is logged and counted as an error, and the loop goes on
              // with the next row. isFinished(true) only stops the sample factory, after 20 rows.
              ReadRecordState readRecordState = readRecordStateFactory.createReadRecordState( dataImportJob, importConfigInfo.getUid(), uid ).invoke();
              if( readRecordStateFactory.isFinished( true ) ) {
                return readRecordState;
              }
            } catch (Throwable e1) {
              logger.error(e1);
              String message = StringFunctions.getUserFriendlyErrorMessage(e1);
              dataImportJob.setError(message);
              dataImportJob.incrementErrorsCount();
            }
          }
        }
        // The import factory never finishes here. The sample factory always does, so a preview run
        // returns before delete and never deactivates accounts.
        if( readRecordStateFactory.isFinished( false ))
          return readRecordStateFactory.getLastState();

        // Die Zeilen, welche nicht mehr in Quelle auftauchen löschen
        if( importConfigInfo.isLoeschen() && !killed )
        {
          // Deactivates accounts of this import that no row matched; this is skipped when the run
          // was stopped.
          delete( dataImportJob, importConfigInfo.isSupporterLoeschen(), importConfigInfo.getUid() );
        }

        logger.info( "Add " + dataImportJob.getEntriesAdded() + " count " + dataImportJob.getEntriesCount() + " errors " + dataImportJob.getEntriesError() );
        if( supervisorDaten )
        {
          logger.info( "Supervisor add " + dataImportJob.getEntriesAddedSupervisors() + " supervisor remove " + dataImportJob.getEntriesDeletedSupervisors() );
        }

        // Records left out for lack of licences turn into a job error with their count, even when
        // the rest of the import succeeded.
        if( dataImportJob.getEntriesMissingLicense() > 0 )
        {
          String error = MSG.getMsg( "dataImport.userImport.licenseCount", Integer.valueOf( dataImportJob.getEntriesMissingLicense() ) );
          logger.error( error );

          dataImportJob.setError( error );
        }

      } catch( Throwable e )
      {
        // The logged SQL is whatever had been appended so far, which is just "SELECT " when the
        // failure came before the query was built.
        logger.error( "SQL: " + sql.toString() );
        logger.error( e );
        String message = StringFunctions.getUserFriendlyErrorMessage( e );
        dataImportJob.setError( message );
      } finally
      {
        try
        {
          rsQuelle.close();
        } catch( Throwable e2 ) {}
        try
        {
          stQuelle.close();
        } catch( Throwable e2 ) {}
      }

      // Runs even after a caught failure, so groups or locations created before it are still
      // announced.
      if( bgrInsertCounter > 0 )
      {
        ServerUtilities.conti.setChanged( 8, true );
      }
      if( locationInsertCounter > 0 )
      {
        ServerUtilities.conti.setChanged( 2, true );
      }
    } finally
    {
      // The end time and duration are always recorded, also when the method returns early with a
      // sample state.
      long endZeit = System.currentTimeMillis();
      long dauer = endZeit - start;
      dataImportJob.setEndTime( endZeit );
      logger.info( "User-Import fertig: " + dauer + "ms " + userUpdateCounter + " updates  " + dataImportJob.getEntriesAdded() + " imports!" );
    }
    // ignoriert
    return null;
  }

  /**
   * Decides which configs are due and creates their jobs on the calling thread, so those jobs
   * exist before any work starts. A single background thread then runs the configs one after
   * another while holding MONITOR_OBJECT. runNow takes the same monitor, so a manual run waits for
   * a scheduled batch and the other way round.
   */
  public void work()
  {
    UserImportConfigInfoMap userImportConfigs = USER_IMPORT_CONFIGS.get();

    DataImportConnector dataImportConnector = ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
    HashMap<String, DataImportJob> jobs = new HashMap<>();
    // Now create the dataimport jobs, if they are not running
    for( String userImportConfigKey : userImportConfigs.keySet() )
    {
      UserImportConfigInfo userImportConfigInfo = userImportConfigs.get( userImportConfigKey );
      // A config whose uid already has a running job gets no new job in this round.
      if( dataImportConnector.getJobs( userImportConfigInfo.getUid() ).stream().filter( DataImportJob::isRunning ).count() > 0 ) {
        continue; //We know that this job is running
      }
      
      if( dataImportConnector.isTimeForJob( userImportConfigInfo.getUid(), userImportConfigInfo.getSchedule(), ServerUtilities.getCalendar() ) ) {
        jobs.put( userImportConfigKey, dataImportConnector.createJob( userImportConfigInfo.getUid() ) );
      }
    }
    // now start the new created jobs
    new Thread( () -> {
      // The thread goes over every config key, not only those with a new job. For the others
      // jobs.get returns null, and the private constructor re-checks the schedule before doing
      // anything.
      synchronized( MONITOR_OBJECT )
      {
        for( String userImportConfigKey : userImportConfigs.keySet() )
        {
          try
          {
            UserImportConfigInfo userImportConfigInfo = userImportConfigs.get( userImportConfigKey );
            new UserImporter( true, userImportConfigInfo, jobs.get( userImportConfigKey ) );
          } catch( Throwable e )
          { // Ausgabe ueber log manager
            logger.error( e );
          }
        }
      }
    }, "UserImport - Scheduled" ).start();
  }

  /**
   * Runs one config synchronously without a schedule check, blocking until no scheduled or other
   * manual import holds the monitor.
   */
  public void runNow( UserImportConfigInfo userImportConfigInfo, DataImportJob dataImportJob )
  {
    synchronized( MONITOR_OBJECT )
    {
      logger.info( "Start manual User Import" );
      try
      {
        new UserImporter( false, userImportConfigInfo, dataImportJob );
      } catch( Throwable e )
      { // Ausgabe ueber log manager
        logger.error( e );
      }
    }
  }

  /**
   * Does one import
   */
  public ReadRecordState runForLdap( DataImportJob dataImportJob, ReadRecordStateFactory readRecordStateFactory, LdapConnectionInfo ldapConn )
  {
    // Runs one LDAP import: it prepares the options and the existing data, builds the search
    // filters and searches every base DN. If the server refuses paged results before the first
    // search completed, everything is retried with non-paged filters. Returns the stopping state
    // for sample runs and null otherwise, after any deletion.
    String errorMessage = "";
    long start = System.currentTimeMillis();
    InitialLdapContext ctx = null;
    if( dataImportJob == null )
      dataImportJob = new DataImportJob();
    try
    {
      try
      {
        if( ldapConn == null )
        {
          throw new IllegalArgumentException( MSG.getMsg( "dataImport.userImport.nosuchconnection", importConfigInfo.getConnectionName() ) );
        }
        dataImportJob.setStartTime( start );
        logger.info( "LDAP Import started" );
        setImportOptions( true );

        //prepare the insert
        fetchStartData( UserManager.getInstance(), importConfigInfo.getUid() );

        String[] searchItems;
        // A user-defined syntax gives one filter per line; without it a single
        // organizationalPerson filter, optionally combined with the configured extra condition, is
        // used.
        boolean useUserSyntax = importConfigInfo.isUseUserSyntax();
        if( useUserSyntax && importConfigInfo.getUserSyntax() != null && !importConfigInfo.getUserSyntax().isEmpty() ) {
          searchItems = getUserDefinedSyntax( importConfigInfo.getUserSyntax() );
        } else {
          searchItems = getSearchQuery();
        }
        logger.debug( "LDAP Connect Host: " + ldapConn.getHost() + " Domaene: " + ldapConn.getDomaene() );
        // The configured search context can give several base DNs, and executeLdapSearch runs
        // every filter in every one of them.
        ctx = LdapUtilities.getDirContext( ldapConn );
        LdapSearchOptions lso = new LdapSearchOptions();
        lso.importName = importConfigInfo.getUid();
        lso.searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConn.getSearchContext() );

        try
        {
          ReadRecordState recordState = executeLdapSearch( ctx, searchItems, dataImportJob, ldapConn, readRecordStateFactory, lso );
          if( recordState != null )
            return recordState;
        } catch( OperationNotSupportedException onse )
        {
          // The fallback is only tried when no search call had returned yet (searchExecutions
          // still 0). Otherwise the run carries on with the records read so far.
          logger.error( onse );
          if( lso.searchExecutions == 0 )
          {
            // Den Kontext nochmal starten um frische eventuelle Suchergebnisse zu bekommen
            try
            {
              ctx.close();
            } catch( Throwable e1 )
            {
              //ignore this one
            }

            // Wenn der Server keine "paged search" kann, dann alle Buchstaben durchsuchen
            searchItems = getNonPagedSearchArray( searchItems );
            // Without paging, the base filters are split into 51 surname-prefix filters each,
            // which keeps every single result smaller; the context is reopened so no paging
            // control remains.
            lso.pagedSearch = false;
            ctx = LdapUtilities.getDirContext( ldapConn );
            ReadRecordState recordState = executeLdapSearch( ctx, searchItems, dataImportJob, ldapConn, readRecordStateFactory, lso );
            if( recordState != null )
              return recordState;
          }
        }
        // Context ist noch nicht geschlossen worden
        try
        {
          ctx.close();
        } catch( Throwable e2 )
        {
          //closing the context was not possible
        }

        // Die Zeilen, welche nicht mehr in Quelle auftauchen löschen
        if( importConfigInfo.isLoeschen() )
        {
          // Unlike the SQL path, no killed test guards this call.
          delete( dataImportJob, importConfigInfo.isSupporterLoeschen(), importConfigInfo.getUid() );
        }

        logger.info( "Add " + dataImportJob.getEntriesAdded() + " count " + dataImportJob.getEntriesCount() + " errors " + dataImportJob.getEntriesError() );
        if( supervisorDaten )
        {
          logger.info( "Supervisor add " + dataImportJob.getEntriesAddedSupervisors() + " supervisor remove " + dataImportJob.getEntriesDeletedSupervisors() );
        }

        // Counts left out for lack of licences end up as the job's error, as in the SQL path.
        if( dataImportJob.getEntriesMissingLicense() > 0 )
        {
          errorMessage = MSG.getMsg( "dataImport.userImport.licenseCount", Integer.valueOf( dataImportJob.getEntriesMissingLicense() ) );
          logger.error( errorMessage );
          dataImportJob.setError( errorMessage );
        }
      } catch( Throwable e )
      {
        // The message wraps the raw exception message, and the context is closed here because the
        // normal close above was skipped.
        logger.error( e );
        errorMessage = MSG.getMsg( "dataImport.userImport.importFailedMsg", e.getMessage() );
        dataImportJob.setError( errorMessage );
        if( ctx != null )
        {
          try
          {
            ctx.close();
          } catch( Throwable e2 )
          {
            // ignore this exception
          }
        }
      }

      // Same change notification as in runForSqlDb, skipped when a sample state was returned
      // earlier.
      if( bgrInsertCounter > 0 )
      {
        ServerUtilities.conti.setChanged( 8, true );
      }
      if( locationInsertCounter > 0 )
      {
        ServerUtilities.conti.setChanged( 2, true );
      }
      return null;
    } finally
    {
      // The end time is stamped on every exit, including the returns that hand back a sample
      // state.
      long endZeit = System.currentTimeMillis();
      long dauer = endZeit - start;
      dataImportJob.setEndTime( endZeit );
      logger.info( "LDAP fertig: " + dauer + "ms " + userUpdateCounter + " updates " + dataImportJob.getEntriesAdded() + " imports!" );
    }
  }

  /** simple helper class containing attributes for the ldap-search */
  private class LdapSearchOptions
  {
    /**
     * Counts ctx.search calls in this run; runForLdap uses zero as the sign that falling back to
     * non-paged search is still possible.
     */
    private int      searchExecutions  = 0;
    /**
     * Cleared for the non-paged fallback, so no paging control is sent and each filter runs once.
     */
    private boolean  pagedSearch       = true;
    /**
     * The config uid, stored as the import key of new records and compared with the import name of
     * existing accounts.
     */
    private String   importName;
    /**
     * Base DNs from LdapUtilities.getSearchContext; each is searched with every filter.
     */
    private String[] searchContextValues;
  }

  /**
   * ldap-executer
   * @param ctx
   * @param searchItems
   * @param dataImportJob
   * @param ldapConn
   * @param readRecordStateFactory
   * @param lso
   * @return the stopping record state or else null
   * @throws NamingException
   * @throws IOException 
   */
  @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "The LDAP statement is genrerated internally")
  private ReadRecordState executeLdapSearch( InitialLdapContext ctx, String[] searchItems, DataImportJob dataImportJob, LdapConnectionInfo ldapConn, ReadRecordStateFactory readRecordStateFactory, LdapSearchOptions lso ) throws NamingException, IOException
  {
    // For every base DN and filter it reads page after page, drops disabled or hidden entries,
    // reads the rest into import data and hands records that need work to the factory.
    // spezialDNadd is updated per base DN so that dnX values get the right suffix.
    for( String searchContext : lso.searchContextValues )
    {
      // With an empty search context spezialDNadd keeps its previous value, which is null before
      // the first non-empty context.
      if( searchContext.length() > 0 && needSpezialDN )
        spezialDNadd = "," + searchContext;

      for( String searchItem : searchItems )
      {
        if( killed )
        //stop importing
          return null; 
        logger.debug( "SEARCH: " + searchContext + " - " + searchItem );
        byte[] cookie = null;
        // Each filter starts a fresh paged request of 500 entries, with the control marked
        // critical.
        if( lso.pagedSearch )
        {
          // Request the paged results control
          ctx.setRequestControls( new Control[] { new PagedResultsControl( PAGE_SIZE, true ) } );
        }

        // The loop runs until the server's response control returns no cookie. Without paging the
        // cookie stays null, so each filter runs once.
        do
        {
          NamingEnumeration<SearchResult> enumeration = ctx.search( searchContext, searchItem, LdapUtilities.getSearchControls( attrListe ) );
          lso.searchExecutions++;
          while( LdapUtilities.enumerationHasMore( enumeration ) )
          {
            SearchResult sr = enumeration.nextElement();
            Attributes attrs = sr.getAttributes();

            Attribute a;
            String invalidReason = "";
            // userAccountControl is only checked when setImportOptions found the attribute in the
            // directory. Its value is parsed as an integer, so a value of 514 has the bit set and
            // the entry is skipped as Disabled.
            if( userAccountControlAvailable )
            {
              a = attrs.get( "userAccountControl" );
              if( a != null )
              {
                Object uac = a.get();
                // Bit 2 = deaktiviert
                if( uac != null && ( Integer.parseInt( uac.toString() ) & 2 ) != 0 )
                {
                  invalidReason = "Disabled";
                }
              }
            }

            if( userHideFromListAvailable )
            {
              // Only the exact string "TRUE" hides an entry, and this reason replaces a Disabled
              // one. The attribute is only read when the config asks for it.
              a = attrs.get( "msExchHideFromAddressLists" );
              if( a != null )
              {
                Object uhfl = a.get();
                if( uhfl != null && "TRUE".equals( uhfl ) )
                {
                  invalidReason = "Hidden";
                }
              }
            }

            // Skipped entries are logged at debug level with the reason and their login, but are
            // not counted or passed to the factory.
            if( invalidReason.length() == 0 )
            {
              UserImportData uid = readUserData( lso.importName, usernameEntry.getSelectedColumn(), alternativeUsernameEntry.getSelectedColumn(), attrs, sr );
              if( relevantForImport( uid, dataImportJob ) )
              {
                try
                {
                  // Domäne vor den Benutzernamen setzen
                  String uName = uid.getData( usernameEntry );
                  // The domain is added after matching, so the stored value gets the full form.
                  // For example "jdoe" with domain CORP becomes "CORP\jdoe", and "CORP/jdoe"
                  // becomes "CORP\jdoe".
                  if( uName != null && uName.length() > 0 )
                  {
                    uid.addData( usernameEntry, plusDomain( uName ) );
                  }
                  ReadRecordState recordState = readRecordStateFactory.createReadRecordState( dataImportJob, lso.importName, uid ).invoke();
                  if( readRecordStateFactory.isFinished( true ) )
                    return recordState;
                } catch( Exception e )
                {
                  logger.error( e );
                  String message = StringFunctions.getUserFriendlyErrorMessage( e );
                  dataImportJob.setError( message );
                  dataImportJob.incrementErrorsCount();
                }

              }
            } else
            {

              Attribute attr = attrs.get( usernameEntry.getSelectedColumn() );
              logger.debug( invalidReason + " Account: " + ( attr != null ? attr.get().toString() : "Unknown" ) );
            }
          } // while enumeration.hasMore()

          try
          {
            // Close the enumeration
            enumeration.close();
          } catch( Exception e1 ) {}

          // Checked after every page. The sample factory always finishes here, so a preview reads
          // only the first page of the first filter.
          if (readRecordStateFactory.isFinished(false))
            return readRecordStateFactory.getLastState();


          // The cookie from the PagedResultsResponseControl asks for the next page. When it is
          // null the control is still reset, but the do-while then ends.
          if( lso.pagedSearch )
          {
            Control[] controls = ctx.getResponseControls();
            if( controls != null )
            {
              for( Control control : controls )
              {
                if( control instanceof PagedResultsResponseControl )
                {
                  PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                  cookie = prrc.getCookie();
                }
              }
            }
            // Re-activate paged results
            ctx.setRequestControls( new Control[] { new PagedResultsControl( PAGE_SIZE, cookie, true ) } );
          }
        } while( cookie != null );
      }
    }
    // nothing special so return null;
    return null;
  }

  /**
   * Used by getUserDataByName to try the other-domain form of a login, as in "jdoe" to
   * "CORP\JDOE".
   */
  protected String uppercasePlusDomain( String username )
  {
    username = plusDomain( username );
    return username.toUpperCase();
  }

  /**
   * Slashes become backslashes, and the connection's domain is prepended only when no backslash is
   * present. With no domain configured the name is returned unchanged apart from the slash swap.
   */
  private String plusDomain( String username )
  {
    username = username.replace( '/', '\\' );
    if( username.indexOf( '\\' ) == -1 )
    {
      username = getDomain() + username;
    }
    return username;
  }

  /**
   * Returns the domain plus a trailing backslash, such as "CORP\". For SQL imports, unknown
   * connections or an empty domain it returns "". The connection config is looked up again on each
   * call.
   */
  private String getDomain()
  {
    LdapConnectionInfo ldapConn = getCurrentLdapConnectionInfo();
    if( ldapConn != null && ( ldapConn.getDomaene() != null ) && ( ldapConn.getDomaene().length() > 0 ) )
    {
      return ldapConn.getDomaene() + "\\";
    }
    return "";
  }

  /**
   * Null for SQL imports and for connection names missing from the LDAP config.
   */
  protected LdapConnectionInfo getCurrentLdapConnectionInfo()
  {
    if( importConfigInfo.isLdap() )
    {
      LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
      return ldapConns.get( importConfigInfo.getConnectionName() );
    }
    return null;
  }

  /**
   * A failed reactivation, whether caused by a locked account or an exception in update, is
   * counted as a missing licence; only success raises userCount.
   */
  private void reaktivieren( DataImportJob dataImportJob, String importName, UserImportData bufferedData )
  {
    String username = bufferedData.getData( usernameEntry );
    if( update( dataImportJob, importName, bufferedData, true ) )
    {
      userCount++;
      if( logger.isDebug() )
      {
        logger.debug( "User: " + username + " reactivation." );
      }
    } else
    {
      logger.debug( "User: " + username + " no reactivation." );
      dataImportJob.incrementMissingLicenseCount();
    }
  }

  /**
   * Compares every mapped value with the account and collects only the differing fields into one
   * updateUserData call. Location and group names are turned into ids (new ones are created),
   * logins are added through handleSystemLogin, and supervisor data is handled separately. The
   * import name and, optionally, the avatar are checked as well. The imported count always rises,
   * but the updated count only rises on an actual change. The record ends ALREADY_TREATED, so
   * another record for the same login becomes a duplicate.
   */
  private boolean update( DataImportJob dataImportJob, String importName, UserImportData bufferedData, boolean reaktivieren ) throws IllegalStateException
  {
    boolean changedFlag = false;
    try
    {
      UserAccount userAccount = bufferedData.getAccount();
      GUID accountId = userAccount.getID();
      if( reaktivieren )
      {
        // A locked account is left inactive and false is returned; reaktivieren then counts it as
        // a missing licence.
        if( userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null )
        {
          logger.warn( "Account " + accountId.toString() + " is locked and can not be reactivated!" );
          return false;
        }
        if( !userAccount.isActive() )
        {
          UserManager.getInstance().setUserAccountActive( userAccount.getID() );
          changedFlag = true;
          dataImportJob.incrementReactivatedCount();
        }
      }

      MutableUserData userData = new MutableUserData();
      boolean dataChanges = false;
      for( Map.Entry<FieldMappingEntry, String> entry : bufferedData.getDataEntrySet() )
      {
        String value = entry.getValue();

        // An empty location value keeps the account's current location instead of resetting it. A
        // value such as "Main Office" is looked up case-insensitively and created when unknown.
        if( "GebID".equals( entry.getKey().getDefininitionColumn() ) )
        {
          if( value.trim().length() == 0 )
          {
            continue;
          }
          int neuerWert = getGebID( value );
          UserField<Integer> locationField = UserManager.getInstance().getField( "location" );
          if( userAccount.getValue( locationField ).intValue() != neuerWert )
          {
            userData.put( locationField, neuerWert );
            dataChanges = true;
          }

          continue;
        }

        // User groups follow the location rules: empty keeps the current group, and an unknown
        // name is created by getBgrID.
        if( "BgrID".equals( entry.getKey().getDefininitionColumn() ) )
        {
          if( value.trim().length() == 0 )
          {
            continue;
          }
          int neuerWert = getBgrID( value );
          UserField<Integer> usergroupField = UserManager.getInstance().getField( "groupid" );
          if( userAccount.getValue( usergroupField ).intValue() != neuerWert )
          {
            userData.put( usergroupField, neuerWert );
            dataChanges = true;
          }

          continue;
        }

        // A login is only ever added, never replaced or removed, so an account whose source login
        // changes keeps its old login too.
        if( "Username".equals( entry.getKey().getDefininitionColumn() ) )
        {
          changedFlag = handleSystemLogin(userAccount, value, false) || changedFlag;
          continue;
        }

        if( "SecondUsername".equals( entry.getKey().getDefininitionColumn() ) )
        {
          changedFlag = handleSystemLogin(userAccount, value, true) || changedFlag;
          continue;
        }

        if( "Supervisor".equals( entry.getKey().getDefininitionColumn() ) )
          continue;

        // compareEquals treats an empty source string as equal to an unset value, so empty columns
        // do not write "" over missing data.
        UserField<Object> field = HDFieldLocator.getUserFieldForDBKey( entry.getKey().getDefininitionColumn() );
        Object oldValue = userAccount.getValue( field );
        if( !compareEquals( value, oldValue ) )
        {
          userData.put( field, value );
          dataChanges = true;
        }

      }

      //check the import name:
      Object importNameObject = userAccount.getValue( importNameField );
      // Setting the import name claims the account for this import. checkAvailability only lets
      // accounts with this or an empty import name reach update.
      if( !importName.equals( importNameObject ) )
      {
        userData.put( importNameField, importName );
        dataChanges = true;
      }

      // With picture import on, a record without image data removes an existing avatar, and a
      // changed image replaces it.
      if( importConfigInfo.isPictureImport() && handleAvatarImage( userAccount.getID(), bufferedData.getImageData(), true ) )
      {
        dataChanges = true;
      }

      if( dataChanges )
      {
        UserManager.getInstance().updateUserData( accountId, userData );

        changedFlag = true;
      }

      if( changedFlag )
      {
        dataImportJob.incrementUpdatedCount();
        userUpdateCounter++;
      }

      // Supervisor memberships are brought in line even when no user field changed.
      if( supervisorDaten )
      {
        handleSupervisedGroups( dataImportJob, importName, bufferedData );
      }
      dataImportJob.incrementImportedCount();
      bufferedData.setState( ImportUserDataStates.ALREADY_TREATED );
    } catch( Exception e )
    {
      logger.error( e );
      dataImportJob.setError( e.getMessage() );
      return false;
    }
    return true;
  }
  
  /**
   * handles the login import for one user account
   * @param userAccount
   * @param value 
   * @param isAlternativeLogin - whether thi value is the login value for an alternative (second) system login
   * @return true if a login was changed or added, false if there are no changes in the logins
   */
  private boolean handleSystemLogin(UserAccount userAccount, String value, boolean isAlternativeLogin)
  {
    // An empty alternative login is ignored. The comparison below normalizes case and slashes, so
    // "corp/jdoe" matches an existing "CORP\JDOE" and nothing is added.
    if (isAlternativeLogin && (value == null || value.trim().length() == 0))
      return false;
    GUID accountId = userAccount.getID();
    // check whether the user has the login in his logins.
    List<LoginSettings> logins = userAccount.getLoginSettingsFor("system");
    for (LoginSettings ls : logins)
    {
      String loginName = ls.getLoginID();
      if (normalizeForMap(value).equals(normalizeForMap(loginName)))
        return false;
    }
    // it is not a login: check whether the login is already someone elses login.
    if (isAlternativeLogin)
    {
      // An alternative login that userLogins already holds, for this or any other account, is not
      // added. Primary logins skip this check.
      String username = normalizeForMap( value );
      if( userLogins.get( username ) != null )
        return false;
    }
    // Only additions are sent. The removal list is always empty, so logins from other sources and
    // stale system logins stay.
    List<LoginSettings> settingsToAdd = new ArrayList<>();
    settingsToAdd.add(new LoginSettings("system", value, null));
    List<LoginSettings> settingsToRemove = new ArrayList<>();
    //handling of the other systems loginsettings is currently ignored
    UserManager.getInstance().updateLoginSettings(accountId, settingsToAdd, settingsToRemove);
    return true;
  }

  /**handles the avatar update, insert and delete. The delete is only used by the update
   * @param userAccountID the accountId of the user to handle
   * @param image as byte array
   * @param update whether it has to check for an update or if it only might be inserting an picture
   * @return true if any (insert/update/delete) activity was made
   */
  private boolean handleAvatarImage( GUID userAccountID, byte[] image, boolean update )
  {
    // Crops the image to a square and scales it to a 300x300 ARGB PNG. When update is set, it
    // compares the result with the stored avatar bytes and leaves an identical one alone. If the
    // image cannot be decoded, the error is logged and the original bytes are stored unchanged.
    if( image != null )
    {
      //resize the image
      try
      {
        ByteArrayInputStream bis = new ByteArrayInputStream( image );
        BufferedImage bImage = ImageIO.read( bis );
        int height = bImage.getHeight();
        int width = bImage.getWidth();
        // A portrait image keeps more of its upper part: 400x600 gives diff 200 and a 400x400 crop
        // from y=66. A landscape image is centred: 600x400 is cut from x=100.
        if( height != width )
        { // resize image to a square, because it is the needed format
        // to get only the profile picture without a background,
        // cut the image, if it is not square
          if( height > width )
          {
            int diff = height - width;
            bImage = bImage.getSubimage( 0, diff / 3, width, height - diff );
          } else
          {
            int diff = width - height;
            bImage = bImage.getSubimage( diff / 2, 0, width - diff, height );
          }
        }
        // scale it to 300x300
        Image tmp = bImage.getScaledInstance( 300, 300, Image.SCALE_SMOOTH );
        // Scaling ignores the aspect ratio, but after the crop both sides are equal anyway.
        bImage = new BufferedImage( 300, 300, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2d = bImage.createGraphics();
        g2d.drawImage( tmp, 0, 0, null );
        g2d.dispose();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write( bImage, "png", baos );
        image = baos.toByteArray();

        // Any failure while reading the stored avatar falls through to storing the new image.
        if( update )
        {
          //check whether the image has to be updated:
          try ( InputStream avatarStream = UserManager.getInstance().getBinaryData( userAccountID, UserAvatar.BINARYKEY_USERAVATAR ) )
          {
            if( avatarStream != null )
            {
              byte[] tocompare = IOFunctions.readBytes( avatarStream );
              if( Arrays.equals( image, tocompare ) )
                return false;
            }
          } catch( Exception e )
          {
            //can not compare...lets make an update
          }
        }
      } catch( Exception e )
      {
        logger.error( e );
      }
      //we now for sure have to insert or update a new avatar image
      logger.debug( "Change avatar image" );
      // Reached for every non-null image unless the comparison found identical bytes.
      UserManager.getInstance().storeBinaryData( userAccountID, UserAvatar.BINARYKEY_USERAVATAR, new ByteArrayInputStream( image ), image.length );
      return true;
    } 
    // With no image and update set, an existing avatar is deleted. On insert (update false) a
    // missing image simply does nothing.
    if( update )
    {      // check if image exists, and then delete it.
      try ( InputStream avatarStream = UserManager.getInstance().getBinaryData( userAccountID, UserAvatar.BINARYKEY_USERAVATAR ) )
      {
        if( avatarStream == null )
          return false;
        logger.debug( "Remove avatar image" );
        UserManager.getInstance().deleteBinaryData( userAccountID, UserAvatar.BINARYKEY_USERAVATAR );
        return true;
      } catch( Exception e )
      {
        return false;
      }
    }
    return false;
  }

  /**
   * "" and null count as equal, "x" and null do not, and otherwise String.equals decides, so only
   * string values can match.
   */
  private boolean compareEquals( @Nonnull String str, Object compare )
  {
    if( str.length() == 0 && compare == null )
      return true;
    return str.equals( compare );
  }

  /**
   * A record that may be buffered stays UNKNOWN in userLogins under its normalized login, so
   * delete's refill loop can still insert it when licences become free.
   */
  private void bufferImportableData( String importName, UserImportData insertableUser, DataImportJob dataImportJob )
  {
    if( handleNonImportableUser( insertableUser, dataImportJob ) )
    {
      userLogins.put( normalizeForMap( insertableUser.getData( usernameEntry ) ), insertableUser );
    }
  }

  /**
   * The missing licence is counted before deciding. delete lowers the count again for records it
   * can still import.
   */
  private boolean handleNonImportableUser( UserImportData possibleUser, DataImportJob dataImportJob )
  {
    dataImportJob.incrementMissingLicenseCount();

    // The quota is the number of active accounts this import had at the start minus the job's
    // entry count. For example 100 - 95 = 5 allows buffering while bufferedData is at most 5,
    // which means six records. handleData treats -1 from this map as absent, which gives a
    // negative quota here.
    int currentAvailable = entrysPerImport.get( possibleUser.getImportKey() ) - dataImportJob.getEntriesCount();
    logger.debug( "User: " + possibleUser.getData( usernameEntry ) + " buffer data! Unknown Licence count " + currentAvailable + " imported " +
        entrysPerImport.get( possibleUser.getImportKey() ) );

    if( bufferedData <= currentAvailable )
    {
      bufferedData++;
      return true;
    }
    return false;
  }

  /**
   * Called with userLogins keys, which are upper case. A key without the upper-cased domain prefix
   * belongs to another domain; with no domain configured nothing is excluded.
   */
  protected boolean loginNotOfThisImport( String username )
  {
    String domain = getDomain();
    if( domain.length() > 0 && !username.startsWith( domain.toUpperCase() ) )
    {
      return true;
    }
    return false;
  }

  /**
   * Check if the user already exists in HD
   */
  private UserImportData getUserDataByName( String name )
  {
    // The lookup tries the normalized name first, then the other domain form. With domain CORP, a
    // missing "CORP\JDOE" is retried as "JDOE", and a missing "JDOE" is retried as "CORP\JDOE".
    String username = normalizeForMap( name );
    UserImportData theUser = userLogins.get( username );
    if( theUser == null )
    {
      String currentDomain = getDomain().toUpperCase();
      if( currentDomain.length() > 0 )
      {
        if( username.startsWith( currentDomain ) )
        {
          username = username.substring( currentDomain.length() );
        } else // Es koennte auch in anderen Domaenen einen User geben der im Fokus ist
        {
          username = uppercasePlusDomain( username );
        }
        theUser = userLogins.get( username );
      }
    }
    return theUser;
  }

  private void delete( DataImportJob dataImportJob, boolean supporterLoeschen, String importName ) throws SQLException
  {
    // Deactivates accounts of this import that no record claimed this run: still VALID, same
    // import key, and not a supporter unless supporter deletion is on. An account listed under
    // several logins is handled once, because its state becomes ALREADY_TREATED. Afterwards freed
    // licences may be filled from buffered and reactivatable records.
    for( Map.Entry<String, UserImportData> e : userLogins.entrySet() )
    {
      UserImportData currentUser = e.getValue();
      if( currentUser.getState() == ImportUserDataStates.VALID &&
          importName.equals( currentUser.getImportKey() ) && ( !currentUser.isSupporter() || supporterLoeschen ) )
      {
        UserAccount userAccount = currentUser.getAccount();
        // An account with one login that belongs to another domain is not deactivated; it only
        // loses its import name, so later runs of this import no longer count it.
        if( currentUser.getLoginCount() == 1 && loginNotOfThisImport( e.getKey() ) )
        {
          // Andere Domaene: Nur den Importnamen loeschen.
          MutableUserData userData = new MutableUserData();
          userData.put( importNameField, "" );
          UserManager.getInstance().updateUserData( userAccount.getID(), userData );
          continue;
        }

        // Supervisor-Mitgliedschaften entfernen
        for (UserGroupVOManager.SupervisorMemberShip sms: currentUser.getSupervisorMemberShips())
        {
          // Supervisor memberships are removed before the account is set inactive.
          UserGroupVOManager.getInstance().removeSupervisorMemberShip(sms.getUserID(), sms.getGroupID());
          dataImportJob.incrementDeletedSupervisorsCount();
        }
        // Benutzer deaktivieren
        UserManager.getInstance().setUserAccountInactive(userAccount.getID());
        dataImportJob.incrementDeletedCount();
        userCount--;
        currentUser.setState( ImportUserDataStates.ALREADY_TREATED );
      } // zu loeschende User
    } // User loeschen

    // The refill only runs when something was deleted and the job recorded errors. It stops at
    // once when the licence is already full or unlimited (-1).
    if( dataImportJob.getEntriesDeleted() > 0 )
    {
      logger.info( "Von " + userCount + " Benutzern wurden " + dataImportJob.getEntriesDeleted() + " gelöscht!" );
      if( dataImportJob.getEntriesError() > 0 )
      {
        if( userCount >= HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1 )
        {
          return; // Ist noch die Lizenz nicht voll?
        }

        // Eingfuegt oder reaktiviert wenn noch Platz
        for( Map.Entry<String, UserImportData> e : userLogins.entrySet() )
        {
          UserImportData currentUser = e.getValue();
          if( currentUser.getState() != ImportUserDataStates.UNKNOWN &&
              currentUser.getState() != ImportUserDataStates.INACTIVE_FOUND )
          {
            continue;
          }

          // Buffered records (UNKNOWN) are inserted and INACTIVE_FOUND records are reactivated, in
          // map iteration order.
          if( currentUser.getState() == ImportUserDataStates.UNKNOWN )
          {
            insert( dataImportJob, importName, currentUser );

            // Jetzt das neue Objekt aus der Map holen
            currentUser = userLogins.get( e.getKey() );
          } else
          {
            if( currentUser.getState() == ImportUserDataStates.INACTIVE_FOUND )
            {
              reaktivieren( dataImportJob, importName, currentUser );
            }
          }

          // Falls ok schalte eine Lizenz Warnung ab
          if( currentUser.getState() == ImportUserDataStates.ALREADY_TREATED )
          {
            // A record that was treated this way no longer counts as left out for lack of a
            // licence.
            dataImportJob.decrementMissingLicenseCount();
          }

          // Stops as soon as userCount reaches the licence maximum exactly.
          if( userCount == HdLicenseObserver.getMaxUsers() )
          {
            return; // Lizenz voll
          }
        }
      }
    }
  }

  /**
   * Supervisor setzen
   * 
   * @param dataImportJob
   * @param importName
   *          Name des Imports
   * @param currentUser
   *          Betroffener Benutzer
   * 
   */
  private void handleSupervisedGroups( DataImportJob dataImportJob, String importName, UserImportData currentUser )
  {
    // Brings an account's supervisor memberships in line with the record's group list. Group names
    // split on ";" and ",", are trimmed and lower-cased, and must exist, because unknown names are
    // skipped rather than created. Memberships found again are removed from the record's list, and
    // the ones left that this import manages are deleted. For example "Sales; Support", with
    // memberships Sales and Admin both from this import, keeps Sales, removes Admin and adds
    // Support.
    String supervisionGroup = currentUser.getData( supervisorEntry );
    
    // Nothing happens when the account has no memberships and the column is empty. With
    // memberships but an empty column, all memberships managed by this import are removed.
    if( !currentUser.hasSupervisorData() && !FieldImportRules.hasContent( supervisionGroup ) )
      return;
    
    if( supervisionGroup != null && supervisionGroup.length() > 0 )
    {
      StringTokenizer tokens = new StringTokenizer( supervisionGroup, ";," );
      while (tokens.hasMoreTokens()) {
        String token = tokens.nextToken();
        int bgrID = benutzergruppen.get( token.trim().toLowerCase() );
        if( bgrID > -1 )
        {
            // Wenn der User schon Supervisor war, dann muss er nicht hinzugefuegt werden
            List<UserGroupVOManager.SupervisorMemberShip> smsList = currentUser.getSupervisorMemberShips();
            Optional<UserGroupVOManager.SupervisorMemberShip> findFirst = smsList.stream().filter( membership -> membership.getGroupID() == bgrID && membership.getUserID() == currentUser.getId() ).findFirst();
            if(findFirst.isPresent())
            {
              UserGroupVOManager.SupervisorMemberShip sms = findFirst.get();
              // Ich bin es doch noch aber mit anderem importName und nur mit importName verwalteter Bgr also nochmal sichern
              if(!importName.equals(sms.getSource())&& (sms.getSource() == null || sms.getSource().length() == 0))
              {
                // A membership found again with an empty source is saved again with this import's
                // name, so this import manages it from now on.
                UserGroupVOManager.getInstance().addOrUpdateSupervisorMemberShip(currentUser.getId(), bgrID, importName);
              }
              logger.debug("User "+currentUser.getId()+" is already supervisor from usergroup " + token);
              smsList.remove(sms);
              continue;
            }

            logger.info("Add User "+currentUser.getId()+" as supervisor to usergroup " + token);
            UserGroupVOManager.getInstance().addOrUpdateSupervisorMemberShip(currentUser.getId(), bgrID, importName);
            dataImportJob.incrementAddedSuperviorsCount();
          }
      }
    }
    // Only memberships whose source equals this import are removed; those added by hand or by
    // other imports stay.
    for (UserGroupVOManager.SupervisorMemberShip sms: currentUser.getSupervisorMemberShips())
    {
      // Nur die Fälle wo der importName nicht Null ist, werden verwaltet.
      if(importName.equals(sms.getSource()))
      {
        logger.info("Remove User "+currentUser.getId()+" as supervisor from usergroup " + sms.getGroupID());
        UserGroupVOManager.getInstance().removeSupervisorMemberShip(sms.getUserID(), sms.getGroupID());
        dataImportJob.incrementDeletedSupervisorsCount();
      }
    }
  }

  /**
   * Den Benutzer einfuegen
   * 
   * @param dataImportJob
   * @param importName
   * @param bufferedData
   */
  private void insert( DataImportJob dataImportJob, String importName, UserImportData bufferedData )
  {
    // Defaults are set first and replaced only by non-empty mapped values. Username and Supervisor
    // are handled apart from the data map, and the second login is added after creation because it
    // needs the new account id.
    MutableUserData userData = new MutableUserData();
    // Hier gleich Defaults eintragen, die dann nur noch ggf geändert werden
    userData.put( HDFieldLocator.getUserFieldForDBKey( "GebID" ), standardGeb );
    userData.put( HDFieldLocator.getUserFieldForDBKey( "BgrID" ), standardBenGr );
    String secondLogin = null;


    // Übernehme alle Daten die aktiv sind.
    for( Map.Entry<FieldMappingEntry, String> entry : bufferedData.getDataEntrySet() )
    {
      String value = entry.getValue();
      if( value != null && value.length() > 0 )
      {
        if( "GebID".equals( entry.getKey().getDefininitionColumn() ) )
        {
          userData.put( HDFieldLocator.getUserFieldForDBKey( "GebID" ), getGebID( value ) );
          continue;
        }
        if( "BgrID".equals( entry.getKey().getDefininitionColumn() ) )
        {
          userData.put( HDFieldLocator.getUserFieldForDBKey( "BgrID" ), getBgrID( value ) );
          continue;
        }
        if( "SecondUsername".equals( entry.getKey().getDefininitionColumn() ) )
        {
          secondLogin = value;
          continue;
        }
        if( "Username".equals( entry.getKey().getDefininitionColumn() ) )
        {
          continue;
        }
        if( "Supervisor".equals( entry.getKey().getDefininitionColumn() ) )
        {
          continue;
        }
        userData.put( HDFieldLocator.getUserFieldForDBKey( entry.getKey().getDefininitionColumn() ), value );
      }
    }
    // Language and import name are always set, overriding any mapped values for these columns.
    userData.put( HDFieldLocator.getUserFieldForDBKey( "SprID" ), standardSprache );
    userData.put( HDFieldLocator.getUserFieldForDBKey( "ImpName" ), importName );

    // The login is stored with domain and in upper case: "jdoe" with domain CORP becomes
    // "CORP\JDOE".
    String normalizedUsername = plusDomain( bufferedData.getData( usernameEntry ) ).toUpperCase();
    LoginSettings loginSettings = new LoginSettings("system", normalizedUsername, null);

    // The avatar can only be stored once the account exists, because it is keyed by the new
    // account id.
    UserAccount userAccount = UserManager.getInstance().createUserAccount( UserAccountType.Standard, userData, loginSettings );
    if( importConfigInfo.isPictureImport() )
        handleAvatarImage( userAccount.getID(), bufferedData.getImageData(), false );
    bufferedData.setAccount( userAccount );
    userCount++;
    dataImportJob.incrementAddedCount();
    if( supervisorDaten )
    {
      handleSupervisedGroups( dataImportJob, importName, bufferedData );
    }
    handleSystemLogin(userAccount, secondLogin, true);
    bufferedData.setState( ImportUserDataStates.ALREADY_TREATED );
    // Registering the new login lets a later record with the same login be marked DUPLICATE by
    // checkAvailability.
    userLogins.put(normalizedUsername, bufferedData);
    dataImportJob.incrementImportedCount();
  }

  /**
   * Location names are matched in lower case against the map built by fetchStartData; unknown
   * names are created and cached. If creation fails, the default location is returned and nothing
   * is cached, so the next record tries again.
   */
  private int getGebID( String name )
  {
    int id = locations.get( name.toLowerCase() );
    if( id == -1 )
    {
      try
      {
        id = LocationManager.getInstance().add(new LocationVO(-1, name, null, null, null, 0, false));
        locations.put( name.toLowerCase(), id );
      } catch( SQLException sql )
      {
        logger.error( sql );
        return standardGeb;
      }
      locationInsertCounter++;
      return id;
    }
    return id;
  }

  /**
   * Works like getGebID for user groups: unknown names are created and cached, and on an SQL
   * failure group standardBenGr is used.
   */
  private int getBgrID( String name )
  {
    int id = benutzergruppen.get( name.toLowerCase() );
    if( id == -1 )
    {
      try
      {
        id = UserGroupVOManager.getInstance().add(new UserGroupVO(-1, name, 0, 0, false));
        benutzergruppen.put( name.toLowerCase(), id );
      } catch( SQLException sql )
      {
        logger.error( sql );
        return standardBenGr;
      }
      bgrInsertCounter++;
      return id;
    }
    return id;
  }

  /**
   * Turns a login into a record and its state, changing the shared object held in userLogins. An
   * unknown login gives a new record, which is NOT_RELEVANT unless the "all" option is on. A VALID
   * account of this import or of no import becomes IN_PROGRESS, while one of another import
   * becomes NOT_RELEVANT. An account already seen this run becomes DUPLICATE, and an inactive one
   * becomes INACTIVE_FOUND or NOT_RELEVANT depending on the reactivation option. Any other state
   * stays. A null or empty login gives null.
   */
  private UserImportData checkAvailability( String importKey, String username )
  {
    if( username == null || username.length() == 0 )
    {
      return null;
    }
    
    UserImportData theUser = getUserDataByName( username );
    if( theUser == null )
    {
      theUser = new UserImportData( importKey );
      if( !importConfigInfo.isAlle() )
      {
        theUser.setState( ImportUserDataStates.NOT_RELEVANT );
      }

      // muss nicht gesetzt werden, entspricht dem Default
    } else if( theUser.getState() == ImportUserDataStates.VALID
        && ( importKey.equals( theUser.getImportKey() ) || !FieldImportRules.hasContent( theUser.getImportKey() ) ) )
    {
      theUser.setState( ImportUserDataStates.IN_PROGRESS );
    } else
    {
      if( FieldImportRules.hasContent( theUser.getImportKey() ) &&
          !importKey.equals( theUser.getImportKey() ) && theUser.getState() == ImportUserDataStates.VALID )
      {
        theUser.setState( ImportUserDataStates.NOT_RELEVANT );
      } else
      {
        if( theUser.getState() == ImportUserDataStates.IN_PROGRESS ||
            theUser.getState() == ImportUserDataStates.ALREADY_TREATED )
        {
          theUser.setState( ImportUserDataStates.DUPLICATE );
        } else
        {
          if( theUser.getState() == ImportUserDataStates.INACTIVE )
          {
            if( importConfigInfo.isReaktivieren() )
            {
              theUser.setState( ImportUserDataStates.INACTIVE_FOUND );
            } else
            {
              theUser.setState( ImportUserDataStates.NOT_RELEVANT );
            }
          }
        }
      }
    }
    return theUser;
  }

  /**
   * These three states are the ones ReadRecordStateImpl.invoke handles: update, insert and
   * reactivation.
   */
  private boolean neededForImport( UserImportData currentUser )
  {
    if( currentUser != null && ( currentUser.getState() == ImportUserDataStates.IN_PROGRESS ||
        currentUser.getState() == ImportUserDataStates.UNKNOWN || currentUser.getState() == ImportUserDataStates.INACTIVE_FOUND ) )
    {
      return true;
    }
    return false;
  }

  /**
   * Every call counts one record for the job, and duplicates are counted separately before being
   * filtered out.
   */
  private boolean relevantForImport( UserImportData currentUser, DataImportJob dataImportJob )
  {
    dataImportJob.incrementDataCount();
    if( currentUser == null )
    {
      logger.debug( "No username available!" );
    } else
    {
      logger.debug( currentUser );
      if( currentUser.getState() == ImportUserDataStates.DUPLICATE )
      {
        dataImportJob.incrementDuplicatesCount();
      }
    }

    return neededForImport( currentUser );
  }

  /**
   * The alternative column is read only when the primary login column is null or empty. Duplicates
   * and missing logins are returned without reading further columns.
   */
  private UserImportData readUserData( String importKey, String usernameKey, String alternativeUsernameKey, ResultSet rs ) throws SQLException
  {
    String uName = rs.getString( usernameKey );
    if( ( uName == null || uName.length() == 0 ) && ( alternativeUsernameKey != null ) && (alternativeUsernameKey.length() > 0) )
    {
      uName = rs.getString( alternativeUsernameKey );
    }
    UserImportData currentUser = checkAvailability( importKey, uName );

    if( currentUser == null || currentUser.getState() == ImportUserDataStates.DUPLICATE )
    {
      return currentUser;
    }

    //// fuege alle Attribute ohne Beurteilung hinzu
    for (FieldMappingEntry fm: neededAttributesOrColumns )
    {
      // A column that cannot be read is logged and left out, and the other columns are still read.
      try
      {
        currentUser.addData(fm, rs.getString(fm.getSelectedColumn()));
      } catch( Throwable e )
      {
        logger.error( e );
      }
    }
    // Called after all columns are filled, since it checks the surname and given name against the
    // finished record.
    FieldImportRules.areUserNamesValid( surnameEntry, givennameEntry, currentUser );

    return currentUser;
  }

  /**
   * Matches by the primary login attribute and falls back to the alternative attribute when the
   * primary yields nothing or no existing account. The alternative result is used only if it finds
   * an existing account. Afterwards every mapped attribute is filled, with the dnX pseudo column
   * built from the result name, and a photo is read only for records that will be imported. Any
   * failure is logged and null is returned, which relevantForImport treats like a record without a
   * login.
   */
  private UserImportData readUserData( String importKey, String usernameKey, String alternativeUsernameKey, Attributes attrs,
      SearchResult sr )
  {
    Attribute attr;
    UserImportData theUser = null;

    try
    {
      // Benutzer über den Loginnamen suchen
      attr = attrs.get( usernameKey );
      if( attr != null )
      {
        theUser = checkAvailability( importKey, attr.get().toString() );
      }

      //wir haben keinen User gefunden, dann nehmen wir alternativen Usernamen.
      if( (alternativeUsernameKey != null) && (alternativeUsernameKey.length() > 0) && (theUser == null || theUser.getAccount() == null) )
      {
        // The check on the alternative login can also change the state of that login's existing
        // account, even when its result is not used.
        attr = attrs.get( alternativeUsernameKey );
        if( attr != null )
        {
          UserImportData alternativeUser = checkAvailability( importKey, attr.get().toString() );
          if( alternativeUser != null && alternativeUser.getAccount() != null )
          {
            theUser = alternativeUser;
          }
        }
      }

      // Duplicates are returned without data, as in the SQL version; they are counted and skipped.
      if( theUser == null || theUser.getState() == ImportUserDataStates.DUPLICATE )
        return theUser;


      /// fuege alle Attribute ohne Beurteilung hinzu
      String str;
      //wir gehen durch unsere needed.
      for( FieldMappingEntry fm :neededAttributesOrColumns )
      {
        // Behandlung des DN
        if( needSpezialDN && "dnX".equals( fm.getSelectedColumn() ) )
        {
          // The result name is relative to the search base, so the current context suffix is
          // appended to form the full DN.
          if( spezialDNadd == null )
            str = sr.getName();
          else
            str = sr.getName() + spezialDNadd;
        } else
        {
          attr = attrs.get( fm.getSelectedColumn() );
          if( attr != null )
          {
            str = attr.get().toString();
            // LdapFormatHandler converts the raw attribute text according to the target column.
            str = LdapFormatHandler.handleLdapFormat( fm.getDefininitionColumn(), str );
          } else
          {
            str = "";
          }
        }
        theUser.addData(fm, str);
      }
      FieldImportRules.areUserNamesValid( surnameEntry, givennameEntry, theUser );

      if( neededForImport( theUser ) )
      {
        if( importConfigInfo.isPictureImport() )
        {
          attr = attrs.get( photoAttribute );
          if( attr != null )
          {
            Object obj = attr.get();
            // The photo attribute is expected to arrive as a byte array.
            byte[] imageData = (byte[]) obj;

            theUser.setImageData( imageData );
          }
        }
      }

      return theUser;
    } catch( Throwable e )
    {
      logger.error( e );
      return null;
    }

  }


  /**
   * Builds the mapping list and the source column list for one run and, for LDAP, detects which
   * optional attributes the directory offers. The Username, SecondUsername, Nachname and Vorname
   * mappings must exist, because they are fetched with get() before empty entries are dropped. As
   * a result the entry fields can hold mappings with an empty column.
   */
  private void setImportOptions( boolean ldap ) throws SQLException, IllegalStateException
  {
    // A stored field mapping is validated; without one, a mapping list is built from the config's
    // selection list.
    neededAttributesOrColumns = importConfigInfo.getFieldMapping();
    if( neededAttributesOrColumns == null )
      neededAttributesOrColumns = FieldMapping.createFieldList( importConfigInfo.getSelektionList() );
    else 
      neededAttributesOrColumns = FieldMapping.validateFieldList( neededAttributesOrColumns );
    
    //TODO: get the keys from the field (?)
    this.usernameEntry = neededAttributesOrColumns.stream().filter( entry -> entry.getDefininitionColumn().equals( "Username" ) ).findFirst().get();
    this.alternativeUsernameEntry = neededAttributesOrColumns.stream().filter( entry -> entry.getDefininitionColumn().equals( "SecondUsername" ) ).findFirst().get();
    this.surnameEntry = neededAttributesOrColumns.stream().filter( entry -> entry.getDefininitionColumn().equals( "Nachname" ) ).findFirst().get();
    this.givennameEntry = neededAttributesOrColumns.stream().filter( entry -> entry.getDefininitionColumn().equals( "Vorname" ) ).findFirst().get();
    
    String supervisorColumn = importConfigInfo.getSupervisorColumn();
    // The Supervisor mapping is added before empty entries are dropped, so only a non-empty
    // supervisor column gets here anyway.
    supervisorDaten = (supervisorColumn != null) && (supervisorColumn.length() > 0);
    if( supervisorDaten ) {
      supervisorEntry = new FieldMappingEntry( "Supervisor", supervisorColumn );
      neededAttributesOrColumns.add(supervisorEntry);
    }
    //remove all entries that have empty names
    neededAttributesOrColumns = neededAttributesOrColumns.stream().filter( entry -> entry.getSelectedColumn().length() > 0 ).collect(Collectors.toList());

    needSpezialDN = neededAttributesOrColumns.stream().filter( entry -> entry.getDefininitionColumn().equals( "dnX" )).count() > 0;
    
    //Get the columns to import:
    Set<String> attrs = neededAttributesOrColumns.stream().map( entry -> entry.getSelectedColumn() ).collect( Collectors.toSet() );
    // The final value says whether some mapping selects "dnX" as its source column. That pseudo
    // column is removed from the list of attributes to request.
    needSpezialDN = attrs.remove( "dnX" );
    
    if( ldap )
    {
      LdapConnectionInfo ldapConn = getCurrentLdapConnectionInfo();

      Vector<String> data = new Vector<String>();
      try
      {
        // Optional attributes are only requested when a scan of organizationalPerson entries (or
        // of the user syntax filters) found them, so that servers without them get no unknown
        // attribute names.
        getLdapAttributs( data, ldapConn, "organizationalPerson", importConfigInfo.isUseUserSyntax(), importConfigInfo.getUserSyntax() );
        if( data.contains( "userAccountControl" ) )
        {
          attrs.add( "userAccountControl" );
          userAccountControlAvailable = true;
        }
        if( data.contains( "msExchHideFromAddressLists" ) && importConfigInfo.isUseHideFromAddresslists() )
        {
          attrs.add( "msExchHideFromAddressLists" );
          userHideFromListAvailable = true;
        }
        if( importConfigInfo.isPictureImport() )
        {
          if( data.contains( "jpegPhoto" ) )
          {
            attrs.add( "jpegPhoto" );
            photoAttribute = "jpegPhoto";
          }
          // When both photo attributes exist, thumbnailPhoto wins because it is assigned last.
          if( data.contains( "thumbnailPhoto" ) )
          {
            attrs.add( "thumbnailPhoto" );
            photoAttribute = "thumbnailPhoto";
          }
          
          // Without any photo attribute, picture import is switched off on the config object
          // itself for the rest of this run.
          if( importConfigInfo.isPictureImport() && photoAttribute == null ){
            //no data-found and picture import is active. Turn the picture import off
            importConfigInfo.setPictureImport( false );
          }
        }
      } catch( NamingException e )
      {
        logger.error( e );
      }
    }

    logger.debug( "LDAP key attributes available: " + "msExchHideFromAddressLists " + userHideFromListAvailable + "  userAccountControl " + userAccountControlAvailable + "  Photo attribute: " + photoAttribute );

    // Replaces the Username mapping in the per-record list with one reading the default sn column;
    // usernameEntry keeps the earlier mapping.
    if( importConfigInfo.getDefaultSnColumn().length() > 0 )
    {
      //remove the previous Username entry and add the new entry (with the second default sn entry)
      neededAttributesOrColumns.remove( neededAttributesOrColumns.stream().filter( mapping -> mapping.getDefininitionColumn().equals( "Username" ) ).findFirst().get() );
      neededAttributesOrColumns.add( new FieldMappingEntry( "Username", importConfigInfo.getDefaultSnColumn() ) );
    }

    // An empty list ends the run with an IllegalStateException before any connection or query is
    // used.
    attrListe = attrs.toArray( new String[attrs.size()] );
    if( attrListe.length == 0 )
    {
      throw new IllegalStateException( "Keine Attribute für den Import ausgewählt!" );
    }
  }

  /**
   * Loads all accounts that have login settings into userLogins and counts the active accounts per
   * import key. Locations and user groups are loaded only when mapped or needed for supervisors,
   * and existing supervisor memberships are attached to their accounts' records. It needs
   * setImportOptions first, for the mapping list and supervisorDaten.
   */
  private void fetchStartData(UserManager manager, String currentImpName ) throws SQLException
  {
    entrysPerImport = new StringIntHashMap();
    userLogins = new HashMap<String, UserImportData>();
    importNameField = manager.getField( "importname" );
    AndSearchExpression and = new AndSearchExpression();
    // The condition login settings greater than "" selects accounts that have login settings at
    // all.
    and.add( new SearchCondition( "loginsettings", SearchCondition.SearchTermOperator.GT, "" ) );
    List<UserIterator.AccountLogins> accountLoginsList = new UserIterator().getUserSystemLogins( manager, and );
    for( UserIterator.AccountLogins accountLogins : accountLoginsList )
    {
      handleData( accountLogins );
    }

    // New users get the default location, group 0 and language "xx" unless mapped values replace
    // them.
    standardSprache = "xx";
    standardGeb = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
    if(neededAttributesOrColumns.stream().filter(entry -> entry.getDefininitionColumn().equals("GebID")).count() > 0){
      locations = new StringIntHashMap();
      List<LocationVO> locationVOs = LocationManager.getInstance().getAll(false);
      for (LocationVO locationVO: locationVOs)
      {
        String name = locationVO.getDisplayValue();
        if( name != null )
          locations.put( name.toLowerCase(), locationVO.getId() );
      }
      // The empty name maps to the default location, so getGebID never creates a location without
      // a name.
      locations.put( "", standardGeb );
    }else {
      locations = null;
    }

    // The group map is also needed for supervisor data, because handleSupervisedGroups resolves
    // group names through it.
    if(neededAttributesOrColumns.stream().filter(entry -> entry.getDefininitionColumn().equals("BgrID")).count() > 0 || supervisorDaten){
      benutzergruppen = new StringIntHashMap();
      List<UserGroupVO> usergroupVOs = UserGroupVOManager.getInstance().getAll(false);
      for (UserGroupVO usergroupVO: usergroupVOs)
      {
        String name = usergroupVO.getDisplayValue();
        if( name != null )
          benutzergruppen.put( name.toLowerCase(), usergroupVO.getId() );
      }
      // The empty name maps to group id 0.
      benutzergruppen.put( "", 0 );
    }else {
      benutzergruppen = null;
    }

    if( supervisorDaten )
    {
      // Memberships are reloaded so that the comparison in handleSupervisedGroups works on current
      // data.
      UserGroupVOManager.getInstance().reloadFromDatabase();

      List<UserGroupVOManager.SupervisorMemberShip> memberShips = UserGroupVOManager.getInstance().getAllSupervisorMemberShips();
      for( UserGroupVOManager.SupervisorMemberShip sms: memberShips ) {
        UserAccount ua = HDUsersAndGroups.getUserAccount(sms.getUserID());
        // Each membership is attached to the record of the first system login that can be found,
        // which is the same object for all logins of that account.
        for( LoginSettings login: ua.getLoginSettings() ) {
          if("system".equals(login.getLoginSource()))
          {
            UserImportData uds = this.getUserDataByName(login.getLoginID());
            if( uds != null )
            {
              uds.addSupervisorDataSet(sms);
              break;
            }
          }
        }
      }
    }

    standardBenGr = 0;
  }

  /**
   * Registers one existing account. Active accounts with an import name raise that import's count,
   * where -1 from the map means a first entry and gives 1.
   */
  public void handleData(UserIterator.AccountLogins accountLogins) {
    UserAccount userAccount = accountLogins.getUserAccount();
    List<UserIterator.LoginData> systemLogins = accountLogins.getSystemLogins();

    UserImportData currentUser = new UserImportData(userAccount, userAccount.getValue(importNameField), systemLogins.size());
    if(userAccount.isActive() &&  currentUser.getImportKey() != null && currentUser.getImportKey().length() > 0){
      int count = entrysPerImport.get( currentUser.getImportKey() );
      if( count == -1 ){
        count = 1;
      } else {
        count++;
      }
      entrysPerImport.put( currentUser.getImportKey(), count );
    }

    // Reset from the licence observer for every account, so after fetchStartData it holds the
    // current active-user count.
    userCount = HdLicenseObserver.getCurrentActiveUserCount();
    // Every system login points to the same record. Accounts without one are stored under "UsrID"
    // plus their id, a key no login lookup produces.
    if( systemLogins.size() > 0 ){
      // Bei vorhanden sein mehrerer Benutzernamen immer nur im Fokus gelten lassen
      for( UserIterator.LoginData systemLogin: systemLogins ){
        userLogins.put( systemLogin.getNormalizedUserName(), currentUser);
      }
    } else {
      //if there aren't any system logins, take the system-wide unique user id
      userLogins.put( "UsrID" + currentUser.getId(), currentUser );
    }
  }


  /**
   * "corp/jdoe" becomes "CORP\JDOE"; a null name is not accepted.
   */
  private String normalizeForMap( String userName )
  {
    return userName.toUpperCase().replace( '/', '\\' );
  }


  /**
   * Control characters below 32 make a value unusable, except newline and carriage return; a tab
   * fails the test.
   */
  private static boolean testStringChars( String data )
  {
    for( int i = 0; i < data.length(); i++ )
    {
      if( data.charAt( i ) < 32 && ( data.charAt( i ) != '\n' && data.charAt( i ) != '\r' ) )
      {
        return false;
      }
    }
    return true;
  }

  @SuppressFBWarnings(value = "LDAP_INJECTION", justification = "The LDAP statement is created internally")
  public static void getLdapAttributs( Vector<String> attibutesBuffer, LdapConnectionInfo ldapConnectionInfo, String objectClass, boolean useUserSyntax, String userSyntax ) throws NamingException
  {
    // Scans every entry matching the filters, collects statistics and up to ten preview values per
    // attribute, and keeps the attributes that look importable. Found names are added to the given
    // buffer. The result is cached under a key made of host, search context, object class and
    // (when used) user syntax, and reused for ATTRIBUTE_BUFFER_TIME.
    String dataBufferKey = ldapConnectionInfo.getHost() + ldapConnectionInfo.getSearchContext() + objectClass + ( useUserSyntax ? userSyntax : "" );
    ArrayList<String> attributes;
    if( ( bufferdAttributes != null ) && dataBufferKey.equals( bufferKey ) && lastRequested > System.currentTimeMillis() - ATTRIBUTE_BUFFER_TIME )
    {
      attributes = bufferdAttributes;
    } else
    {
      attributes = new ArrayList<>();
      boolean foundDN = false;

      String[] searchItems;
      if( useUserSyntax && ( userSyntax != null && !userSyntax.isEmpty() ) ) {
        // User definierte Satzstruktur
        searchItems = getUserDefinedSyntax( userSyntax );
      } else {
        // A null or empty object class falls back to organizationalPerson.
        searchItems = new String[] { "objectClass=" + ( objectClass != null && !objectClass.isEmpty() ? objectClass : "organizationalPerson" ) };
      }

      // Main attributes, filled by LdapUtilities, are exempt from the rules that reject attributes
      // with control characters, several values or bracketed values; get returns -1 for all other
      // names.
      StringIntHashMap mainAttributes = new StringIntHashMap();
      LdapUtilities.initLDAPmainAttributes( mainAttributes );

      //variables:
      int count = 0;
      String attrValue = null;
      String additional = null;
      CIHashMap columnStatistik = new CIHashMap();
      Hashtable<String, String[]> columnPreview = new Hashtable<>();
      NamingEnumeration<SearchResult> enumeration = null;
      // The search context can give several base DNs, each searched with every filter.
      DirContext ctx = LdapUtilities.getDirContext( ldapConnectionInfo );

      String[] searchContextValues = LdapUtilities.getSearchContext( ctx, ldapConnectionInfo.getSearchContext() );
      for( String searchContext : searchContextValues )
      {
        // The suffix turns result names, which are relative to the base, into full DNs for the
        // synthetic dnX column.
        if( searchContext.length() > 0 )
        {
          additional = "," + searchContext;
        } else
        {
          additional = null; // wird gerne abgefragt
        }

        for( String searchItem : searchItems )
        {

          logger.debug( "Suche: " + searchItem );
          try
          {
            boolean searchSuccess = true;
            try
            {
              // Den Suchanfang und die Suchtiefe übergeben
              enumeration = ctx.search( searchContext, searchItem, LdapUtilities.getSearchControls( null ) );
              // A failed search only skips this filter; the scan goes on with the next one.
              searchSuccess = enumeration.hasMore(); // Suche ausgeführt
            } catch( NamingException ex )
            {
              searchSuccess = false;
            }

            while( searchSuccess )
            {
              count++;
              Attributes attrs = null;
              SearchResult si = enumeration.nextElement();
              attrs = si.getAttributes();

              NamingEnumeration<String> enum2 = attrs.getIDs();
              boolean doAgain = enum2.hasMore();
              while( doAgain )
              {
                String attrName = enum2.next();
                if( attrName.equalsIgnoreCase( "distinguishedName" ) || attrName.equalsIgnoreCase( "dn" ) )
                {
                  logger.debug( attrs.get( attrName ).get().toString() );
                  foundDN = true;
                }

                String[] previewVals;
                int[] statistics;

                // Arrays are created the first time an attribute is seen. The preview keeps at
                // most ten distinct values, cut to 50 characters.
                if( ( previewVals = columnPreview.get( attrName ) ) == null )
                {
                  // Nur die ersten 10 Angaben behalten
                  previewVals = new String[10];
                  statistics = new int[6];
                  // statistik:
                  // 0 Anzahl
                  // 1 Gesamtanzahl Elemente
                  // 2 Anzahl mehrfache Eintrage (Nur Zahlenfelder)
                  // 3 Gesamte Textlaenge
                  // 4 Anzahl unzulaessiger Zeichen im String
                  // 5 Anzahl Vorschau-Elemente

                  for( int n = 0; n < 10; n++ )
                  {
                    previewVals[n] = null;
                    if( n < 6 )
                      statistics[n] = 0;
                  }
                  columnPreview.put( attrName, previewVals );
                  columnStatistik.put( attrName, statistics );

                } else
                {
                  statistics = columnStatistik.get( attrName );
                }
                // After a non-main attribute has shown a control character, its further values are
                // no longer counted and its preview is cleared.
                if( statistics[4] != 0 && ( mainAttributes.get( attrName ) == -1 ) )
                {
                  // Vergiss Guid und Sidhistory wenn schone Fehlerhaft
                  // Zeichen enthalten
                  if( previewVals[0] != null )
                  {
                    for( int n = 0; n < 10; n++ )
                    {
                      previewVals[n] = null;
                    }
                  }
                } else
                {
                  int attributeCount = attrs.get( attrName ).size();
                  statistics[0]++;
                  statistics[1] += attributeCount;

                  // For main attributes every value of a multi-valued attribute is logged; other
                  // attributes use only the first. In both cases statistics[2] counts the entry,
                  // which later rejects non-main attributes.
                  if( attributeCount > 1 )
                  {
                    if( mainAttributes.get( attrName ) > -1 )
                    {
                      Attribute attrCN = attrs.get( "cn" );
                      logger.debug( "cn: " + ( attrCN != null ? attrCN.get().toString() : "null" ) );
                      logger.debug( " Nicht Eindeutiges Attribut " + attrName + ":" );

                      for( int x = 0; x < attributeCount; x++ )
                      {
                        attrValue = attrs.get( attrName ).get( x ).toString();
                        logger.debug( "-" + attrValue );
                      }
                    } else
                    {
                      // Bei sehr oft auftretenden Feldnamen, wo der Spaltenname keinen Bezug zu einem aufalligem Namen hat nehme
                      // ich mal an, dass der erste Wert den man bekommt immer der richtige ist.
                      attrValue = attrs.get( attrName ).get().toString();
                    }
                    statistics[2]++;
                  } else if( attributeCount == 1 )
                  {
                    attrValue = attrs.get( attrName ).get().toString();
                  } else
                  {
                    attrValue = "";
                  }

                  // The total length is taken before the value is cut to 50 characters, so the
                  // average stays exact while the control-character test only sees the first 50
                  // characters.
                  statistics[3] += attrValue.length();
                  if( attrValue.length() > 50 )
                  {
                    attrValue = attrValue.substring( 0, 50 );
                  }

                  if( !testStringChars( attrValue ) )
                  {
                    if( mainAttributes.get( attrName ) > -1 )
                    {
                      logger.debug( attrName + " enthält nicht darstellbare Zeichen!" );
                    }
                    statistics[4]++;
                  }

                  // Values already in the preview are not added again. For example "IT", "IT" and
                  // "HR" give the two previews "IT" and "HR".
                  if( statistics[5] < 10 )
                  {
                    int index;
                    for( index = 0; index < statistics[5]; index++ )
                    {
                      if( attrValue.equals( previewVals[index] ) )
                        break;
                    }
                    if( index == statistics[5] )
                    { // Der Wert ist neu
                      previewVals[statistics[5]++] = attrValue;
                    }
                  }
                }

                try
                {
                  doAgain = enum2.hasMore();
                } catch( NamingException ex )
                {
                  doAgain = false;
                }
              }
              enum2.close();

              // Der DN fehlt evtl. als Spalte
              if( !foundDN )
              {
                // foundDN is set once for the whole scan, so dnX previews are only collected until
                // some entry has shown a distinguishedName or dn attribute.
                String dn;
                if( additional == null )
                  dn = si.getName();
                else
                  dn = si.getName() + additional;

                String[] previewVals;
                int[] statistics;

                // dnX gets the same statistics as real attributes, so it can be offered like one.
                if( ( previewVals = columnPreview.get( "dnX" ) ) == null )
                {
                  // Nur die ersten 10 Angaben behalten
                  previewVals = new String[10];
                  statistics = new int[6];

                  for( int n = 0; n < 10; n++ )
                  {
                    previewVals[n] = null;
                    if( n < 6 )
                      statistics[n] = 0;
                  }
                  columnPreview.put( "dnX", previewVals );
                  columnStatistik.put( "dnX", statistics );
                } else
                {
                  statistics = columnStatistik.get( "dnX" );
                }

                statistics[0]++;
                statistics[1]++;
                statistics[3] += dn.length();

                // dnX previews are not checked for repeats, but DNs are unique anyway.
                if( statistics[5] < 10 )
                {
                  if( dn.length() > 50 )
                  {
                    dn = dn.substring( 0, 50 );
                  }
                  // Innerhalb der ersten 10 neuer Wert
                  previewVals[statistics[5]++] = dn;
                }
              }
              try
              {
                searchSuccess = enumeration.hasMore();
              } catch( NamingException ex )
              {
                searchSuccess = false;
              }
            } // while enumeration.hasMore()
            if( searchSuccess )
              enumeration.close();
          } catch( NamingException e )
          {
            logger.error( e );
          }
        }
      }
      try
      {
        ctx.close();
      } catch( Throwable e )
      {
        //we have tried our best to close the ctx
      }

      logger.debug( "Untersuchte Objekte: " + count );

      Enumeration<String> enumCols = columnPreview.keys();

      while( enumCols.hasMoreElements() )
      {
        String key = enumCols.nextElement();
        String[] previewVals = columnPreview.get( key );

        int[] statistics = columnStatistik.get( key );
        // Percentage of scanned entries that had the attribute, using integer division: 3 of 7
        // entries gives 42.
        int relativeHaeufigkeit = ( statistics[0] * 100 / count );

        // Prüfung ob das Feld was wert ist
        boolean isMainAttr = mainAttributes.get( key ) != -1;

        // The rules are tried in order: control characters, several values, all previews wrapped
        // in braces or in brackets, and photo attributes present in under one percent of entries.
        // Any of these rejects an attribute, and the first three spare main attributes.
        if( statistics[4] != 0 && !isMainAttr )
        {
          logger.debug( "Attribut: " + key + " enthält nicht darstellbare Sonderzeichen!" );
        } else if( ( statistics[2] != 0 ) && !isMainAttr )
        {
          logger.debug( "Attribut: " + key + " ist nicht eindeutig!" );
        } else
        {
          // Ist das Feld mehrfach?
          int differntValueCount = 0;
          // An attribute whose preview values all start with "{" or all start with "[" is treated
          // as encoded data and rejected.
          int geschweiftKlammer = 0;
          int eckKlammer = 0;
          for( int i = 0; i < 10; i++ )
          {
            if( previewVals[i] == null )
              break;
            if( previewVals[i].length() > 0 )
            {
              if( previewVals[i].charAt( 0 ) == '{' )
                geschweiftKlammer++;
              if( previewVals[i].charAt( 0 ) == '[' )
                eckKlammer++;
            }
            differntValueCount++;
          }

          // A photo attribute on 1 of 200 entries gives 0 percent and is rejected.
          if( ( !isMainAttr ) && ( ( geschweiftKlammer == differntValueCount ) ||
              ( eckKlammer == differntValueCount ) ) )
          { // Bei seltsamen Feldern
            logger.debug( "Attribut: " + key + " scheint nicht für Import geeignet!" );

          } else if( ( "jpegPhoto".equals( key ) || "thumbnailPhoto".equals( key ) ) && relativeHaeufigkeit == 0 )
          {
            logger.debug( "Picture Attribut: " + key + " keine Werte!" );
          } else
          {
            logger.debug( key + " ist OK Haeufikeit: " + ( relativeHaeufigkeit ) + "% mehrfach: " + statistics[2] + " Durchschnitt-Laenge: " + ( statistics[3] / statistics[0] ) + " Zeichenfehler: " + statistics[4] );
            // Accepted names are only collected; the order of the result follows the Hashtable's
            // key order.
            attributes.add( key );
            Vector<String> prevVals = new Vector<String>();
            for( int i = 0; i < 10; i++ )
            {
              if( previewVals[i] == null )
                break; // ggf gar keinen Eintrag bei 10
              prevVals.addElement( previewVals[i] );
            }
          }
        }
      }
      // The cache is only written after a full scan, so a failure before this point leaves the
      // previous cache in place.
      bufferKey = dataBufferKey;
      bufferdAttributes = attributes;
      lastRequested = System.currentTimeMillis();
    }
    attibutesBuffer.addAll( attributes );
  }

  private String[] getSearchQuery()
  {
    // The extra condition must not be null. Without parentheses it is wrapped: "department=IT"
    // gives "(&(objectClass=organizationalPerson)(department=IT))".
    String additionalSyntax = importConfigInfo.getLdapAndSyntax();
    if( additionalSyntax.length() > 0 && additionalSyntax.charAt( 0 ) != '(' )
    {
      additionalSyntax = "(" + additionalSyntax + ")";
    }
    logger.debug( "LDAP search query: " + additionalSyntax );
    String[] result = new String[1];
    if( additionalSyntax.length() > 0 )
    {
      // With no extra condition the filter is simply "(objectClass=organizationalPerson)".
      result[0] = "(&(objectClass=organizationalPerson)" + additionalSyntax + ")";
    } else
    {
      result[0] = "(objectClass=organizationalPerson)";
    }

    return result;
  }

  private static String[] getUserDefinedSyntax( String input )
  {
    if( input == null ) {
      input = "";
    }

    // Each line is one filter.
    StringTokenizer stok = new StringTokenizer( input, "\n" );
    ArrayList<String> ausdruecke = new ArrayList<>();
    while( stok.hasMoreElements() )
    {
      String line = stok.nextToken().trim();
      // Lines starting with "//" count as comments and are dropped, and so is a line made of a
      // lone "(".
      if( !( line.startsWith( "//" ) || (line.startsWith( "(" ) && line.length() == 1) ) )
      {
        ausdruecke.add( line );
      }
    }
    return ausdruecke.toArray( new String[ausdruecke.size()] );
  }

  private static String[] getNonPagedSearchArray( String[] baseSearchQueries )
  {
    // Every base query becomes 51 surname filters: indexes 0-2 for a, o and u with their umlauts,
    // 3-24 for single initials, 25-46 for "s" plus a letter, 47-49 for S with a, o or u, and 50
    // for digits.
    String[] result = new String[51 * baseSearchQueries.length];
    for( int n = 0; n < baseSearchQueries.length; n++ ) // one loop run for every search-query
    {
      String additionalSyntax = baseSearchQueries[n];
      // An AND filter loses its "(&" and its closing ")", so
      // "(&(objectClass=organizationalPerson)(x=1))" keeps
      // "(objectClass=organizationalPerson)(x=1)" as conditions to combine.
      if( additionalSyntax.startsWith( "(&" ) )
      {
        additionalSyntax = additionalSyntax.substring( 2, additionalSyntax.length() - 1 );
      }

      // every run needs 51 single search queries.
      int offset = n * 51;
      // A bare condition such as "x=1" is wrapped in parentheses before it is combined.
      if( additionalSyntax.length() > 0 && additionalSyntax.charAt( 0 ) != '(' )
      {
        additionalSyntax = "(" + additionalSyntax + ")";
      }

      // Vokale a, o, u zusammen mit ihren Umlauten suchen
      result[offset] = "(&(|(sn=a*)(sn=A*)(sn=Ä*)(sn=ä*))" + additionalSyntax + ")";
      result[offset + 1] = "(&(|(sn=o*)(sn=O*)(sn=Ö*)(sn=ö*))" + additionalSyntax + ")";
      result[offset + 2] = "(&(|(sn=u*)(sn=U*)(sn=Ü*)(sn=ü*))" + additionalSyntax + ")";

      // Jeden Buchstaben einzeln, Namen mit S zusätzlich nach dem zweiten Buchstaben
      for( int i = 0; i < BUCHSTABEN.length; i++ )
      {
        // Each letter is searched in both cases: "b" gives "(&(|(sn=b*)(sn=B*))" followed by the
        // conditions and ")".
        result[offset + i + 3] = "(&(|(sn=" + BUCHSTABEN[i] + "*)(sn=" + Character.toUpperCase( BUCHSTABEN[i] ) + "*))" + additionalSyntax + ")";
      }
      for( int i = 0; i < BUCHSTABEN.length; i++ )
      {
        result[offset + i + 3 + BUCHSTABEN.length] = "(&(|(sn=s" + BUCHSTABEN[i] + "*)(sn=S" + BUCHSTABEN[i] + "*))" + additionalSyntax + ")";
      }

      // S mit Vokalen und Umlauten
      result[offset + 47] = "(&(|(sn=Sa*)(sn=Sä*))" + additionalSyntax + ")";
      // Together with the "s"+letter filters these cover surnames starting with S followed by any
      // letter from BUCHSTABEN or a vowel a, o or u.
      result[offset + 48] = "(&(|(sn=So*)(sn=Sö*))" + additionalSyntax + ")";
      result[offset + 49] = "(&(|(sn=Su*)(sn=Sü*))" + additionalSyntax + ")";
      // Auch sämtliche Ziffern noch durchsuchen!
      result[offset + 50] = "(&(|(sn=0*)(sn=1*)(sn=2*)(sn=3*)(sn=4*)(sn=5*)(sn=6*)(sn=7*)(sn=8*)(sn=9*))" + additionalSyntax + ")";
    }
    // Every slot from 0 to 50 is filled for each base query.
    return result;
  }
  
  public static Connection getConnection( DatabaseConfigInfo dbConn ) throws SQLException
  {
    // DriverManager.setLoginTimeout is process-wide, so the ten-second limit also applies to other
    // connections opened through DriverManager.
    DriverManager.setLoginTimeout( 10 );
    logger.debug( "DriverManager url: " + dbConn.getUrl() + " user " + dbConn.getUser() );
    return DriverManager.getConnection( dbConn.getUrl(), dbConn.getUser(), dbConn.getDecodedPassword() );
  }

  /**
   * A state handles the current record in invoke and returns itself.
   */
  private interface ReadRecordState
  {

    /**
     * executes this state.
     * @return the passing next state
     */
    ReadRecordState invoke();
  }

  /**
   * The sample state collects display maps of records instead of importing them.
   */
  public interface ReadRecordStateWithSamples extends ReadRecordState
  {
    ArrayList<Map<String, String>> getSamples();
  }

  /**
   * Creates the state for each relevant record. isFinished(true) is asked after each record and
   * isFinished(false) after each batch (the whole SQL result or one LDAP page), and getLastState
   * gives the state to return when it says true.
   */
  private interface ReadRecordStateFactory
  {
    ReadRecordState createReadRecordState(DataImportJob dataImportJob, String importName, UserImportData dataBuffer);

    /**
     * The argument tells whether the read loop is still running.
     */
    boolean isFinished(boolean inProgress);
    ReadRecordState getLastState();
  }
  /**
   * A new state per record, and the factory never finishes, so the run always reaches deletion and
   * statistics.
   */
  private class ReadAndImportRecordStateFactory implements ReadRecordStateFactory
  {
    private ReadRecordStateImpl lastState;

    @Override
    public ReadRecordState createReadRecordState(DataImportJob dataImportJob, String importName, UserImportData dataBuffer)
    {
      // Only the latest state is kept, for getLastState.
      lastState = new ReadRecordStateImpl(dataImportJob, importName, dataBuffer);
      return lastState;
    }

    /**
     * Always false, so neither batch check stops an import.
     */
    @Override
    public boolean isFinished(boolean inProgress)
    {return false;}

    @Override
    public ReadRecordState getLastState()
    {return lastState;}
  }

  /**
   * One collector is reused for all records. The run stops once 20 samples exist, or at the end of
   * the first batch, whichever comes first.
   */
  public static class ReadSampleRecordStateFactory implements ReadRecordStateFactory
  {
    /**
     * The collector lives as long as the factory, so samples add up across calls and batches.
     */
    private ReadSampleRecordStateImpl sampleCollectorState = new ReadSampleRecordStateImpl();
    @Override
    public ReadRecordStateWithSamples createReadRecordState(DataImportJob dataImportJob, String importName, UserImportData dataBuffer)
    {
      // The record has to be set before the reading loop calls invoke on the returned state.
      sampleCollectorState.receivedNewRow(dataBuffer);
      return sampleCollectorState;
    }

    /**
     * Always true at a batch end, so a preview never runs delete.
     */
    @Override
    public boolean isFinished(boolean inProgress)
    {return !inProgress || sampleCollectorState.isFinished();}

    @Override
    public ReadRecordStateWithSamples getLastState()
    {return sampleCollectorState;}
  }

  /**
   * Turns each record into a map from definition column to non-empty value, plus an IMAGE entry
   * with a data URL.
   */
  public static class ReadSampleRecordStateImpl implements ReadRecordStateWithSamples
  {

    private UserImportData latestBufferedData;
    private ArrayList<Map<String, String>> samples = new ArrayList<Map<String, String>>();

    public ReadSampleRecordStateImpl()
    {samples = new ArrayList<Map<String, String>>();}

    @Override
    /**returns itself*/
    public ReadRecordState invoke()
    {
      // Empty and null values are left out, so a sample only lists columns that carry data.
      HashMap<String, String> values = new HashMap<>();
      latestBufferedData.getDataEntrySet().stream().forEach(e -> {
        if (e.getValue() != null && e.getValue().length() > 0) {
          values.put( e.getKey().getDefininitionColumn(), e.getValue());
        }
      });
    
      // Without photo data, a 300-pixel circle avatar is generated from the display name built out
      // of Username, Nachname and Vorname.
      byte[] imageData = latestBufferedData.getImageData();
      if( imageData == null )
      {
        String displayname = UtilityFunctions.getDisplayNameFor( values.get( "Username" ), values.get( "Nachname" ), values.get( "Vorname" ) );
        imageData = UserAvatar.getGeneratedCircleAvatar( displayname, 300 );
      }
      // The image bytes are Base64-encoded into a data URL under the key IMAGE.
      values.put( "IMAGE", "data:image/png;base64," + Base64.getEncoder().encodeToString( imageData ) );

      samples.add( values );
      return this;
    }
    
    /**
     * Exactly 20 samples end the collection.
     */
    public boolean isFinished() 
    {
      return samples.size() == 20;
    }
    
    /**
     * Called by the factory before each invoke, so invoke always works on the record just read.
     */
    public void receivedNewRow(UserImportData bufferedData)
    {
      this.latestBufferedData = bufferedData;
    }

    @Override
    public ArrayList<Map<String, String>> getSamples()
    {
      return samples;
    }
  
  }

  /**
   * Handles one record by its state: IN_PROGRESS updates the account, UNKNOWN inserts or buffers
   * it, and INACTIVE_FOUND reactivates it or counts a missing licence. Any other state is logged
   * as a synchronisation error.
   */
  private class ReadRecordStateImpl implements ReadRecordState
  {
    /**the current import. This is constant during one import.*/
    private final String importName;
    /**the user that is currently treated. This has to be updated during the process*/
    private UserImportData bufferedData;
    private DataImportJob dataImportJob;

    private ReadRecordStateImpl(DataImportJob dataImportJob, String importName, UserImportData bufferedData)
    {
      this.dataImportJob = dataImportJob;
      this.importName = importName;
      this.bufferedData = bufferedData;
    }
    
    public ReadRecordState invoke()
    {
      // Updates of existing active accounts need no licence check.
      if( bufferedData.getState() == ImportUserDataStates.IN_PROGRESS ) {
        update( dataImportJob, importName, bufferedData, false );
      } else if( bufferedData.getState() == ImportUserDataStates.UNKNOWN ) {
        // A licence is free while userCount minus this run's deletions is below the maximum, or
        // when the maximum is -1 (unlimited). With a maximum of 100 and userCount 99 a user is
        // inserted, and the next one is buffered.
        if( userCount - dataImportJob.getEntriesDeleted() < HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1 ) {
          insert( dataImportJob, importName, bufferedData );
        } else {
          bufferImportableData( importName, bufferedData, dataImportJob );
        }
      } else if( bufferedData.getState() == ImportUserDataStates.INACTIVE_FOUND ) {
        // noch freie Lizenzen sollte reaktivieren
        if( userCount - dataImportJob.getEntriesDeleted() < HdLicenseObserver.getMaxUsers() || HdLicenseObserver.getMaxUsers() == -1 ) {
          reaktivieren( dataImportJob, importName, bufferedData );
        } else {
          // A reactivation without a free licence is only counted as missing; a later refill in
          // delete can still reactivate it.
          handleNonImportableUser( bufferedData, dataImportJob );
        }
      } else {
        logger.warn( "SYNCHRONISATION TYPE ERROR: " + bufferedData );
      }
      return this;
    }
  }

}
