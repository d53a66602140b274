package srv.automatic;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.config.LdapConnectionInfoMap;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchTagArchived;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;
import srv.automatic.deviceimport.AbstractDeviceImporter;
import srv.automatic.deviceimport.DbDeviceImporter;
import srv.automatic.deviceimport.LdapDeviceImporter;
import srv.automatic.deviceimport.MappingHandler;

/**
 * Importiert Ger&auml;teinformationen basierend auf Ger&auml;teimportkonfigurationen aus Datenbank-tabellen
 * und LDAP-Verzeichnissen.
 */
public class GeraeteImporter {

  private static final ConfigValue<DeviceImportConfigInfoMap> DEVICE_IMPORT_CONFIGS = new ConfigValue<>(
      HDConfigKeys.DEVICE_IMPORT_CONFIGS);

  private static final ConfigValue<LdapConnectionInfoMap> LDAP_CONNECTION_INFOS = new ConfigValue<>(
      HDConfigKeys.LDAP_CONNECTION_INFOS);

  private static final ConfigValue<DatabaseConfigInfoList> DB_INFOS = new ConfigValue<>(
      HDConfigKeys.DB_CONFIGS);

  /**
   * This flag is shared by all instances. The no-argument and five-argument constructors clear it,
   * but the four-argument one used by work() does not. So a kill stays in effect for the rest of a
   * scheduled batch.
   */
  private static volatile boolean killed = false;

  private final Logger logger;

  /**
   * Objekt f&uuml;r synchronized Statements um sicherzustellen, das keine zwei Ger&auml;teimporte gleichzeitig
   * ablaufen k&ouml;nnen.
   */
  private static final Object MONITOR_OBJECT = new Object();

  private static final I18nMessages MSG = new I18nMessages(
      "com.inet.helpdesk.data.i18n.LanguageResources", GeraeteImporter.class);

  /**
   * F&uuml;hrt einen Import mit dem angegebenen Invoker aus.
   * 
   * @param conHD verbindung zur Movi-Datenbank
   * @param importConfig Konfiguration der Importparameter
   * @param name Name
   * @param invoker auf welche Art der Import ausgef&uuml;hrt wird
   * @param dataImportJob Import-Job
   */
  public GeraeteImporter(Connection conHD, DeviceImportConfigInfo importConfig, String name,
      Invoker invoker, DataImportJob dataImportJob) {
    // this() clears the kill flag and sets the logger before the import runs inside the
    // constructor.
    this();
    runImport(conHD, importConfig, name, invoker, dataImportJob);
  }

  /**
   * F&uuml;hrt einen normalen Import aus.
   * 
   * @param conHD verbindung zur Movi-Datenbank
   * @param importConfig Konfiguration der Importparameter
   * @param name Name
   * @param dataImportJob Import-Job
   */
  public GeraeteImporter(Connection conHD, DeviceImportConfigInfo importConfig, String name,
      DataImportJob dataImportJob) {
    // This constructor does not call this(), so the kill flag keeps its current value.
    logger = LogManager.getLogger("Data Import");
    runImport(conHD, importConfig, name, new ImportInvoker(), dataImportJob);
  }

  /**
   * Standardkonstruktor.
   */
  public GeraeteImporter() {
    killed = false;
    logger = LogManager.getLogger("Data Import");
  }

  /**
   * Interface, das festlegt, ob ein normaler Import oder ein Beispielimport
   * ausgef&uuml;hrt wird.
   * 
   *
   */
  private interface Invoker {

    /**
     * runs the importer
     * 
     * @param importer importer to use
     * @param dataImportJob the current import job
     * @param userHm map of all valid users
     * @param conHD the connection to the database
     * @param importConfig the expert settings for the import job
     * @param name name of the import
     * @param filter search context filter
     * @param newVersID new version ID
     * @param gerTyp type id
     * @param columnMapping mapping handler
     * @param selektionUserMain user reference, or null if users are ignored
     * @param indirekt is indirect import
     * @throws Exception if something goes wrong
     */
    void run(AbstractDeviceImporter importer, DataImportJob dataImportJob,
        HashMap<String, Integer> userHm, Connection conHD, DeviceImportConfigInfo importConfig,
        String name,
        String filter, int newVersID, int gerTyp, MappingHandler columnMapping,
        String selektionUserMain, boolean indirekt) throws Exception;

    /**
     * ist es ein Beispielimport
     * 
     * @return <true> wenn es ein sample import war
     */
    boolean isSample();
  }

  /**
   * The common invoker for a normal import 
   * 
   *
   */
  private static class ImportInvoker implements Invoker {

    @Override
    public void run(AbstractDeviceImporter importer, DataImportJob dataImportJob,
        HashMap<String, Integer> userHm, Connection conHD, DeviceImportConfigInfo importConfig,
        String name, String filter, int newVersID, int gerTyp, MappingHandler columnMapping,
        String selektionUserMain, boolean indirekt) throws Exception {
      String userRef = importConfig.getSelektionUserMain();
      if (importConfig.isIgnoreUser()) {
        // A null user reference makes the import skip user assignment.
        userRef = null;
      }
      importer.doImport(dataImportJob, userHm, conHD, importConfig, name, filter, newVersID,
          gerTyp, columnMapping, userRef, indirekt, null);
    }

    @Override
    public boolean isSample() {
      return false;
    }

  }

  /**
   * The invoker from the sample import. 
   * it will run only for some example rows and return the result
   * 
   *
   */
  public static class SampleInvoker implements Invoker {

    /**
     * Stays null until run completes, for example when runImport fails earlier or finds no users.
     */
    private List<Map<String, String>> result;

    @Override
    public void run(AbstractDeviceImporter importer, DataImportJob dataImportJob,
        HashMap<String, Integer> userHm, Connection conHD, DeviceImportConfigInfo importConfig,
        String name, String filter, int newVersID, int gerTyp, MappingHandler columnMapping,
        String selektionUserMain, boolean indirekt) throws Exception {
      String userRef = importConfig.getSelektionUserMain();
      if (importConfig.isIgnoreUser()) {
        userRef = null;
      }
      // The predicate becomes true from 20 on, which caps the sample at a few example rows. The
      // normal invoker passes null.
      result = importer.doImport(dataImportJob, userHm, conHD, importConfig, name, filter,
          newVersID, gerTyp, columnMapping, userRef, indirekt, x -> x >= 20);
    }

    @Override
    public boolean isSample() {
      return true;
    }

    /**
     * @return the result list from the import
     */
    public List<Map<String, String>> getResult() {
      return result;
    }
  }

  /**
   * Exceptions are not thrown to the caller. Their message is stored on the job, and end time and
   * cleanup always run.
   */
  private void runImport(Connection conHD, DeviceImportConfigInfo importConfig, String name,
      Invoker invoker, DataImportJob dataImportJob) {
    String connectionName = importConfig.getConnectionName();
    boolean isLdap = importConfig.isLdap();
    AbstractDeviceImporter importer = null;
    try {
      long startZeit = System.currentTimeMillis(); //Startzeit
      dataImportJob.setStartTime(startZeit);
      // Only LDAP imports set a filter. Database imports keep the empty string.
      String filter = "";
      if (isLdap) {
        LdapConnectionInfoMap ldapConns = LDAP_CONNECTION_INFOS.get();
        LdapConnectionInfo ldapConn = ldapConns.get(connectionName);
        if (ldapConn == null) {
          throw new IllegalArgumentException(
              MSG.getMsg("dataImport.deviceImport.noSuchConnection",
                  connectionName));
        }
        filter = ldapConn.getSearchContext();
        importer = new LdapDeviceImporter(ldapConn);
      } else {
        DatabaseConfigInfoList list = DB_INFOS.get();
        DatabaseConfigInfo dbConn = list.get(connectionName);
        if (dbConn == null) {
          throw new IllegalArgumentException(
              MSG.getMsg("dataImport.deviceImport.noSuchConnection",
                  connectionName));
        }
        importer = new DbDeviceImporter(dbConn);
      }

      filter = filter.trim();
      boolean indirekt = importConfig.isIndirekt();
      int gerTyp = importConfig.getGerTyp();

      HashMap<String, Integer> userHm = getAllValidUsers();
      if (indirekt) {
        // In indirect mode the importer returns a new map that replaces the one built from the
        // system logins.
        userHm = importer.replaceOwnKey(userHm, importConfig.getIndirectUserReferenceObject(),
            importConfig.getIndirectUserKeyReference(), importConfig.getIndirectUsernameReference(),
            filter); // hier kommt eine neue Map raus
      }
      // With an empty user map nothing is imported or deleted, but the statistics message is still
      // logged.
      if (userHm.size() > 0) {
        logger.debug("Users found!");

        AssetManager manager = AssetManager.getInstance();
        IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();
        AndSearchExpression and = new AndSearchExpression();
        and.add(new SearchCondition(AssetFields.FIELD_IMPORT_NAME.getKey(),
            SearchCondition.SearchTermOperator.Equals,
            name));
        and.add(
            new SearchCondition("archived", SearchCondition.SearchTermOperator.Equals,
                SearchTagArchived.FALSE));
        SearchCommand command = new SearchCommand(new SearchExpression[]{and});
        Set<GUID> devicesWithImportName = searchEngine.simpleSearch(command);
        int newVersID = 0;
        // The first value the iterator yields for this import's non-archived devices, plus one,
        // becomes the new version. A first value of 7 gives 8; no value keeps 0.
        Iterator<Integer> it = searchEngine
            .createValuesIterator(AssetFields.FIELD_IMPORTED.getSearchTag(), false, null,
                (id) -> devicesWithImportName.contains(id));
        if (it.hasNext()) {
          Integer key = it.next();
          newVersID = key.intValue() + 1;
        }

        MappingHandler mph = new MappingHandler(importConfig.getUserSelectedMapping());

        String userRef = importConfig.getSelektionUserMain();
        if (importConfig.isIgnoreUser()) {
          userRef = null;
        }
        invoker.run(importer, dataImportJob, userHm, conHD, importConfig, name, filter, newVersID,
            gerTyp, mph, userRef, indirekt);

        // A sample run stops here, with no deletion and no statistics log. The finally block still
        // sets the end time and cleans up.
        if (invoker.isSample()) {
          return;
        }

        if (importConfig.isDelete()) {
          logger.debug("Delete Statement");

          // The devices chosen are those of this import whose version is below newVersID or unset.
          List<GUID> deviceIds = readIdsOfDevicesFromImportBeforeVersion(name, newVersID);

          try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            deleteDevices(deviceIds, conHD);

            // IDs are looked up after deleteDevices has archived the assets, so getAsset must
            // still return archived assets.
            List<Integer> deleted = deviceIds.stream()
                .map(g -> manager.getAsset(g).getIntID())
                .collect(Collectors.toList());
            for (ImportedDeviceDeletionListener listener : ServerPluginManager.getInstance()
                .get(ImportedDeviceDeletionListener.class)) {
              listener.devicesDeleted(deleted);
            }

            dataImportJob.setEntriesDeleted(deviceIds.size());
          }
        }
      }
      long endZeit = System.currentTimeMillis();
      long dauer = endZeit - startZeit;

      String msg = importer.getResultStatisticMessage(dataImportJob);
      msg += "  Dauer: " + dauer + "ms";
      logger.info(msg);
    } catch (Exception error) {
      logger.error(error);
      String message = error.getMessage();
      // Exceptions without a message still leave a readable error on the job.
      if (message == null) {
        message = MSG.getMsg("dataImport.serverError");
      }
      dataImportJob.setError(message);
    } finally {
      dataImportJob.setEndTime(System.currentTimeMillis());
      if (importer != null) {
        importer.cleanup();
      }
    }
  }

  /**
   * @param importName the name of the import config
   * @param versionID only devices with a lower or no import version are returned
   * @return the ids of all non-archived assets of the given import with an older version
   * @throws SQLException in case of database problems
   */
  private List<GUID> readIdsOfDevicesFromImportBeforeVersion(String importName, int versionID)
      throws SQLException {
    AssetManager manager = AssetManager.getInstance();
    IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();
    AndSearchExpression and = new AndSearchExpression();
    OrSearchExpression or = new OrSearchExpression();
    or.add(new SearchCondition(AssetFields.FIELD_IMPORTED.getKey(),
        SearchCondition.SearchTermOperator.LT, Integer.valueOf(versionID)));
    or.add(new SearchCondition(AssetFields.FIELD_IMPORTED.getKey(),
        SearchCondition.SearchTermOperator.Equals, null));
    and.add(or);
    and.add(new SearchCondition(AssetFields.FIELD_IMPORT_NAME.getKey(),
        SearchCondition.SearchTermOperator.Equals, importName));
    and.add(
        new SearchCondition("archived", SearchCondition.SearchTermOperator.Equals,
            SearchTagArchived.FALSE));
    SearchCommand command = new SearchCommand(new SearchExpression[]{and});
    Set<GUID> results = searchEngine.simpleSearch(command);
    return new ArrayList<>(results);
  }

  /**
   * @param deviceIds devices to delete
   * @param con database connection
   * @throws SQLException in case of database problems
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL parameter is integer")
  private void deleteDevices(List<GUID> deviceIds, Connection con) throws SQLException {
    try {
      AssetManager manager = AssetManager.getInstance();
      // Devices are archived rather than removed, in batches of 900 IDs.
      new SubListTaskExecutor().executeForEachSubList(deviceIds,
          900, subList -> {
            subList.forEach(manager::archiveAsset);
          });
    } catch (Exception ex) {
      throw ex instanceof SQLException ? (SQLException)ex : new SQLException(ex);
    }
  }
  
  /**
   * Startet alle f&auml;lligen Ger&auml;teimporte in einem eigenen Thread.
   */
  public void work() {
    final DeviceImportConfigInfoMap map = DEVICE_IMPORT_CONFIGS.get();
    DataImportConnector dataImportConnector = ServerPluginManager.getInstance()
        .getSingleInstance(DataImportConnector.class);
    HashMap<String, DataImportJob> jobs = new HashMap<>();
    for (Map.Entry<String, DeviceImportConfigInfo> entry : map.entrySet()) {
      String name = entry.getKey();
      DeviceImportConfigInfo importConfig = entry.getValue();
      // create all jobs or null if there is already one running. The job will be used for monitoring.
      if (dataImportConnector.getJobs(importConfig.getUid()).stream()
          .filter(job -> job.isRunning()).count() > 0
          || !dataImportConnector.isTimeForJob(importConfig.getUid(), importConfig.getSchedule(),
              ServerUtilities.getCalendar())) {
        continue;
      }
      jobs.put(name, dataImportConnector.createJob(importConfig.getUid()));
    }
    new Thread(() -> {
      // Scheduled imports run one after another under the same monitor as runNow, so a manual
      // import and a scheduled import never overlap.
      synchronized (MONITOR_OBJECT) {
        ConnectionFactory factory = ServerPluginManager.getInstance()
            .getSingleInstance(ConnectionFactory.class);
        try (Connection hdConn = factory.getConnection()) {
          for (Map.Entry<String,DeviceImportConfigInfo> entry : map.entrySet()) {

            String name = entry.getKey();
            DeviceImportConfigInfo importConfig = entry.getValue();
            // Configs without a job are skipped. Whether a config is due is checked again inside
            // the thread, so only configs still due are imported.
            if (jobs.get(name) == null || !dataImportConnector.isTimeForJob(importConfig.getUid(),
                importConfig.getSchedule(), ServerUtilities.getCalendar())) {
              continue;
            }
            try {
              // The flag is checked only before each config starts. An import already running
              // finishes, and only the remaining configs are skipped.
              if (killed) {
                break;
              }

              new GeraeteImporter(hdConn, importConfig, name, jobs.get(name));
            } catch (Exception e) {
              LogManager.getLogger("Data Import").error(e);
            }
          }
        } catch (SQLException e) {
          logger.error(e);
        }
      }
    }, "DeviceImport - Scheduled").start();
  }

  /**
   * Starts an import now and stores the log messages in the given job.
   * 
   * @param connection that will be used for the import
   * @param importConfig to import
   * @param name of the import filter
   * @param dataImportJob that will hold all log messages
   */
  public void runNow(Connection connection, DeviceImportConfigInfo importConfig, String name,
      DataImportJob dataImportJob) {
    // Blocks the caller until any scheduled batch holding the monitor has finished.
    synchronized (MONITOR_OBJECT) {
      logger.info("Start manual Device Import");
      new GeraeteImporter(connection, importConfig, name, dataImportJob);
    }
  }

  /**
   * Setzt ein Flag f&uuml;r den Scheduler, das der Import gekillt werden soll.
   */
  public void kill() {
    try {
      killed = true;
    } catch (Throwable e) {
      logger.error(e);
    }
  }

  /**
   * Create a map of all userseeds and their user ids.
   * 
   * @return all user Ids mapped with the username
   * @throws SQLException in case of database problems
   */
  private HashMap<String, Integer> getAllValidUsers() throws SQLException {
    // Only active accounts with a "system" login are used, keyed by the normalized login. A later
    // account overwrites an earlier one with the same key.
    HashMap<String, Integer> userHm = new HashMap<>();

    UserManager users = UserManager.getInstance();
    for (Iterator<GUID> it = users.getIteratorOverUserAccountIDs(); it.hasNext();) {
      UserAccount userAccount = users.getUserAccount(it.next());
      if (userAccount.isActive()) {
        for (LoginSettings l : userAccount.getLoginSettings()) {
          if ("system".equals(l.getLoginSource())) {
            String name = l.getLoginID();
            if (name != null && name.length() > 0) {
              String simpleName = normalizeName(name);
              userHm.put(simpleName, HDUsersAndGroups.getUserID(userAccount));
              if (logger.isDebug()) {
                logger.debug(
                    "Add possible user for devices '" + simpleName + "' - '" + name + "'");
              }
              int index;
              // kann auch ein UserName als Domäne\LoginName vorliegen
              // dann fügen wir noch den LoginName alleine hinzu
              if ((index = simpleName.lastIndexOf('/')) > -1) {
                // mglw. haben wir noch einen aktiven Nutzer mit diesem Namen,
                // dann hat er Vorrang
                simpleName = simpleName.substring(index + 1);
                UserAccount usr = users.findActiveUserAccount("system", simpleName);
                if (usr != null && usr.isActive()) {
                  // This skips only the short key. The full key was already added above.
                  continue;
                }
                // ansonsten nehmen wir diesen aber
                if (logger.isDebug()) {
                  logger.debug(
                      "Add possible user for devices '" + simpleName + "' - '" + name + "'");
                }
                userHm.put(simpleName, HDUsersAndGroups.getUserID(userAccount));
              }
            }
          }
        }
      }
    }
    return userHm;
  }

  /**
   * @param name String which should be cleaned
   * @return null if null or empty, cleaned and uppercase otherwise
   */
  public static String normalizeName(String name) {
    if (name != null) {
      if (name.length() == 0) {
        return null;
      }
      name = name.replaceAll("\\\\", "/").toUpperCase();
    }
    return name;
  }
}
