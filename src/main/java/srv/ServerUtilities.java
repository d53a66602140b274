/*
 * Holds the help desk server's static helpers around one lazily built JJServer, which stores named
 * JDBC data sources and SQL commands. The helpers register the configured databases, test
 * connections, calculate and store deadlines, create tickets and their steps through updatable
 * result sets, list mail accounts and build the property set sent to clients. Shared state lives
 * in static fields: the JJServer, the database type, the cached server time offset, the cached
 * IMAP rows and the open-order controller. getJJServer must run before anything asks for
 * connections or commands. Each call to it also reads the database config value, whose setValue
 * hook registers the databases that have a name and a usable URL. buildAuftrag writes the bundle
 * row, its steps through addRealisierung, the order row and optional links in one transaction, and
 * addRealisierung schedules a delayed duplicate-content scan for each new step.
 */
package srv;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.FreifeldSettingList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.ticketmanager.TicketManipulatorSync;
import com.inet.helpdesk.ticketmanager.dupcontent.DuplicateContentFinder;
import com.inet.helpdesk.ticketmanager.dupcontent.DuplicatedContentTicketActionExtension;
import com.inet.helpdesk.ticketmanager.dupcontent.IdContent;
import com.inet.http.servlet.ClientLocale;
import com.inet.jj.srv.JJServer;
import com.inet.lib.json.Json;
import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ServerLock;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.FileInputStream;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.automatic.AutoProcess;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.timeline.ResourceTimelineManager;
import srv.jtapi.JTAPIinterface;
import srv.mail.Mail;
import srv.orderlistcache.OrderListCommandFactory;


public class ServerUtilities {

  /**
   * Database type codes kept in HD_db_Typ and handed to SqlUtilities; the value stays DB_UNKNOWN
   * until addAsUserDataSource sees the HDS entry with a driver it maps.
   */
  public static final int    DB_UNKNOWN = 0;
  public static final int    SQL_SERVER_DB = 2;
  public static final int    ORACLE_DB = 3;
  public static final int    MYSQL_DB = 4;

  /**
   * Bit tested against CLIENT_START_OPTION in buildAuftrag; when it is set and the new ticket came
   * from a source step with an originating bundle, link rows are written in both directions.
   */
  private static final int CLIENT_OPTION_AUTOLINKING_BEIM_SPLITEN = 65536;

  /**
   * Each types array pairs by index with the column-name array beside it; the ListResultSet
   * builders below always set both together.
   */
  private static final int[] TYPEN_NAME_VALUE = {Types.VARCHAR,Types.VARCHAR};
  private static final String[]   COLUMNS_NAME_VALUE = {"Name","Value"};
  private static final int[]  EIN_STRING = {Types.VARCHAR};
  private static final String[]  EIN_NAME = {"Name"};
  private static final int[]  EIN_INTEGER = {Types.INTEGER};
  private static final int[] TYPEN_DEADLINE = {Types.TIMESTAMP};
  private static final String[]   COLUMNS_DEADLINE = {"newDeadLine"};

  private static final String EMPTY_STR = "";

  /**
   * Built once, on the first getClientSettings call, from the default locale and a formatted
   * sample amount, then reused.
   */
  private static String currencyPattern = null;

  /**
   * Cache shared by getMailData and getImapAccounts; null means it must be rebuilt, which
   * realizeImapChange forces.
   */
  private static ArrayList<Object[]> imapData = null;
  /**
   * Types match the Object[6] rows from loadImapData, index for index: counter, sender, category
   * path, display name, account, error flag.
   */
  private static final int[] TYPEN_IMAP = {Types.INTEGER,Types.VARCHAR,
      Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.INTEGER};
  private static final String[] COLUMNS_IMAP = {"counter", "ImapAccount",
      "ImapKategorie", "ImapAlias", "ImapName", "Valid"};

  private static final int[] TYPEN_FILE = { Types.BINARY };
  private static final String[] COLUMNS_FILE = {"Filename"};

  /**
   * Each wrapper reads its configuration key when get() is called, so the values follow
   * configuration changes.
   */
  private static final ConfigValue<TicketIdDefList> TICKET_ID_DEF_LIST = new ConfigValue<>(HDConfigKeys.TICKET_ID_DEF_LIST);
  private static final ConfigValue<Integer> CLIENT_START_OPTION = new ConfigValue<>(HDConfigKeys.CLIENT_START_OPTION);
  private static final ConfigValue<String> SPERRLIST = new ConfigValue<>(HDConfigKeys.SPERRLIST);
  private static final ConfigValue<String> CLIENT_TREE_CONFIG = new ConfigValue<>(HDConfigKeys.CLIENT_TREE_CONFIG);
  private static final ConfigValue<String> MAIL_AUTORISIERUNG_RES = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_RES);
  private static final ConfigValue<Boolean> MAIL_BEENDEN_USER = new ConfigValue<>(HDConfigKeys.MAIL_BEENDEN_USER);
  private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_USER);
  private static final ConfigValue<Integer> USER_ACCESS_FILTER = new ConfigValue<>(HDConfigKeys.USER_ACCESS_FILTER);
  private static final ConfigValue<Integer> ESCALATION_WARNING_ACTION = new ConfigValue<>(HDConfigKeys.ESCALATION_WARNING_ACTION);
  private static final ConfigValue<String> CLIENT_HOSTNAME = new ConfigValue<>(HDConfigKeys.CLIENT_HOSTNAME);
  private static final ConfigValue<String> CLIENT_CONFIG_FILE = new ConfigValue<>(HDConfigKeys.CLIENT_CONFIG_FILE);
  private static final ConfigValue<String> REQUEST_CONDITION_FILE = new ConfigValue<>(HDConfigKeys.REQUEST_CONDITION_FILE);
  private static final ConfigValue<String> MAIL_SENDER = new ConfigValue<>(ConfigKey.MAIL_SENDER);
  private static final ConfigValue<String> MAIL_SENDER_ORDER = new ConfigValue<>(HDConfigKeys.MAIL_SENDER_ORDER);
  private static final ConfigValue<FreifeldSettingList> FREIFELDER = new ConfigValue<>(HDConfigKeys.FREIFELDER);

  /**
   * Pushes a changed driver-log setting to an already built JJServer, using level 3 when on and 1
   * when off, the same mapping as getJJServer and changeLogStream. It locks JJServer.class like
   * the lazy creation. Before the server exists nothing is pushed, because getJJServer reads this
   * value when it builds the server.
   */
  private static final ConfigValue<Boolean> DRIVER_LOG = new ConfigValue<Boolean>(ConfigKey.LOG_DRIVER) {

    @Override
    protected void setValue(String strValue) throws IllegalArgumentException
    {
      super.setValue(strValue);
      if (jjserver != null) {
        synchronized (JJServer.class) {
          jjserver.setLogLevel(get() ? 3 : 1);
        }
      }
    }

  };

  public static final ConfigValue<Boolean> CLIENT_ENDUSER_SHOWBEARBEITER = new ConfigValue<>(HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER);
  /**
   * getClientSettings copies these settings into the client properties under their config key
   * names, skipping values that are null or empty.
   */
  private static final ConfigValue[] CONFIG_VALUES_TO_SEND_THE_CLIENT = new ConfigValue[]{
      SPERRLIST,
      CLIENT_TREE_CONFIG,
      MAIL_AUTORISIERUNG_RES,
      MAIL_AUTORISIERUNG_USER,
      MAIL_BEENDEN_USER,
      USER_ACCESS_FILTER,
      ESCALATION_WARNING_ACTION,
      CLIENT_HOSTNAME,
      CLIENT_CONFIG_FILE,
      REQUEST_CONDITION_FILE,
      MAIL_SENDER
  };


  /**
   * Set by initJJServer from the os.name system property.
   */
  public static boolean linuxServer = false;

  /**
   * Written only through setDatabaseType, which also rebuilds sqlUtilities; holds one of the DB
   * type constants above.
   */
  public static int HD_db_Typ;
  public static final String HELPDESK_DB = "HDS";
  public static final String SMS_DB = "SMS";
  public static boolean isSMSavailable = false;
  public static boolean isImportZeit = false;
  public static final String sprache_Standard = "xx";


  /**
   * Stored by setLoopCount and reported to clients as LoopCount.
   */
  private static int TIMER_COUNTER = 0;

  /**
   * convert falls back to 8002 for text that is not an integer, so "abc" yields 8002 instead of
   * failing the read.
   */
  public static final ConfigValue<Integer> GUI_PORT = new ConfigValue<Integer>(ConfigKey.LISTENER_PORT) {

    @Override
    protected Integer convert(String strValue) throws IllegalArgumentException {
      try {
        return Integer.valueOf(strValue);
      } catch (Exception e) {
        return new Integer(8002);
      }
    }
  };

  /**
   * volatile so that the double-checked locking in getJJServer publishes only a fully configured
   * instance to other threads.
   */
  private static volatile JJServer jjserver;
  static long                jjserverStart;

  /**
   * conti receives change notifications such as the one from realizeImapChange.
   */
  public static MetaController conti = new MetaController();
  /**
   * Built lazily by getOpenOrderController or set by setOpenOrderController;
   * calculateProcessingTime uses it directly.
   */
  private static OpenOrderController testConti = null;

  public static JTAPIinterface jtapiObs = null;
  /**
   * Replaced by setDatabaseType once the type of the HDS database is known.
   */
  public static SqlUtilities sqlUtilities = new SqlUtilities(DB_UNKNOWN);
  public static ServerInterface     serverInterface;
  static AutoProcess         autoProc;
  static boolean        smsDB_Connect;

  /**
   * Database clock minus local clock in milliseconds; -1 marks "not measured yet" for
   * getServerTimeDiff and resetServerTimeDiff.
   */
  private static long serverTimeDiff = -1L;
  private static String fileSeperator = null;

  public static Locale serverLocale = Locale.getDefault();
  /**
   * Loaded once for the JVM default locale; getLangMsg reads from it, while testDB loads the
   * bundle again for the client's thread locale.
   */
  public static ListResourceBundle hdsLangRess = (ListResourceBundle)
      ListResourceBundle.getBundle("lang.HDSMsg", serverLocale);

  public static final Integer NULL_AS_USER_ID = null;

  /**
   * Obtains the updateable class loader during class initialisation, before the config values
   * below are created; initJJServer later passes the same loader to each JJServer it builds.
   */
  static
  {
    LoaderUtils.getUpdateableClassLoader();
  }

  /**
   * setValue first lets the parent store the new list so that get() returns it, then registers
   * every entry whose database name is not null. Entries without a name are skipped.
   */
  private static final ConfigValue<DatabaseConfigInfoList> DATABASE_CONFIG_INFO_LIST =
      new ConfigValue<DatabaseConfigInfoList>(HDConfigKeys.DB_CONFIGS)
      {
      @Override
      protected void setValue(@Nullable String strValue) throws IllegalArgumentException
      {
        super.setValue(strValue);
        DatabaseConfigInfoList dbList = get();
        for(DatabaseConfigInfo db : dbList)
        {
          if(db.getDbName() != null)
          {
            addAsUserDataSource(db);
          }
        }
      }
    };

  // created after the values that getJJServer reads and sets
  public static TriggerHandler TRIGGERS = new TriggerHandler();

  /**
   * Clients receive positions in this list, not keys (see
   * getOldstyleUserColumsFromConfigProperty), so adding or reordering entries changes the numbers
   * they get.
   */
  private static final List<String> COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT;
  static {
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT = new ArrayList<>();
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add("ticketid");
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_ATTACHMENTS.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_SUBJECT.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_STATUS_ID.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_RESOURCE_GUID.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_INQUIRY_DATE.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CATEGORY_ID.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_PRIORITY_ID.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CLASSIFICATION_ID.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_ITIL_ID.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_DEADLINE.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_IDENTIFIER.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_LAST_EDITOR_GUID.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_LAST_CHANGED.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_1.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_2.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_3.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_4.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_6.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_CUSTOM_7.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.ATTRIBUTE_SUM_TIME.getKey());
      COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.add(Tickets.FIELD_TARGET_TIME.getKey());
  }


  /**
   * Resolves msgID in the server bundle and formats it with the given arguments.
   */
  public static String getLangMsg(String msgID, Object... msgParameter) {
    return getLangMsgBundle(msgID, hdsLangRess, msgParameter);
  }

  /**
   * A key missing from the bundle is used itself as the MessageFormat pattern, so
   * getLangMsg("Error {0}", 5) returns "Error 5" when no such key exists. Apostrophes follow
   * MessageFormat quoting either way.
   */
  public static String getLangMsgBundle(String msgID, ResourceBundle resBun, Object... msgParameter) {
    String msg = msgID;

    try {
      msg = resBun.getString(msg);
    } catch (MissingResourceException e) {
    }
    msg = MessageFormat.format(msg, msgParameter);
    return msg;
  }



  /**
   * Release number that testDB expects in tblOptionen.Release of the HDS database; any other value
   * is reported as the wrong database.
   */
  public static int getCurrentRelease() {
    return 260;
  }



  /**
   * Sets linuxServer when the lowercased os.name contains "linux". It then builds the JJServer on
   * the port with the updateable class loader, with query statistics on and command-only mode.
   * getJJServer calls it once and then sets the log stream and level.
   */
  @Nonnull
  public static JJServer initJJServer(int portNR) {
    String test = System.getProperty("os.name", EMPTY_STR).toLowerCase();
    linuxServer = test.indexOf("linux")>-1;
    JJServer jjs = new JJServer(portNR, LoaderUtils.getUpdateableClassLoader());
    jjs.setEnableQueryStatistics(true);
    jjs.setOnlyCommandMode(true);
    return jjs;
  }


  /**
   * Uses the same 3/1 level mapping as DRIVER_LOG; a later change of that setting overrides the
   * level set here.
   */
  public static void changeLogStream(boolean on) {
    if (on) {
      getJJServer().setLogLevel(3);
    } else {
      getJJServer().setLogLevel(1);
    }
  }

  /**
   * Registers one configured database on the JJServer under its name. A null URL, or one of 10
   * characters or fewer, skips the whole entry, including the type and SMS handling.
   */
  private static void addAsUserDataSource(DatabaseConfigInfo configInfo)
  {
    String dbName = configInfo.getDbName();
    String url = configInfo.getUrl();
    if (url != null && url.length() > 10) {
      // For inetdae7 URLs the lastUpdateCount option is appended unless the URL already mentions
      // it.
      if(url.startsWith("jdbc:inetdae7:") && !url.contains("lastUpdateCount"))
      {
         url += "&lastUpdateCount=true";
      }
      String user = configInfo.getUser();
      String pw = configInfo.getDecodedPassword();
      String driverClassName = configInfo.getDriverClassName();
      addUserDataSourceToJJServer(url, pw, user, driverClassName, dbName);
      // Only the HDS entry decides the database type, and drivers outside the three cases leave it
      // unchanged.
      if (HELPDESK_DB.equals(dbName) && configInfo.getDriver() != null) {
        switch (configInfo.getDriver()) {
          case inetdae7: setDatabaseType(SQL_SERVER_DB); break;
          case inetora: setDatabaseType(ORACLE_DB); break;
          case mysql: setDatabaseType(MYSQL_DB); break;
          default: break;
        }
      }
      // Nothing here sets isSMSavailable back to false, so it stays true once an SMS entry has
      // been registered.
      if (SMS_DB.equals(dbName)) {
        isSMSavailable = true;
      }
    }
  }

  /**
   * Registers a temporary data source named after the current thread's name and id, so parallel
   * tests use different entries, then opens a connection with a 10-second login timeout. For HDS
   * it also checks the release. It returns null on success, otherwise a readable message, and
   * always removes the temporary data source afterwards.
   */
  public static String testDB(String theUrl, String pwd, String theUser, String driverClassName, String name, boolean logOnErrorLevel)
  {
    String threadID = Thread.currentThread().getName()+Thread.currentThread().getId();
    Connection dbCon = null;
    Statement st = null;
    ResultSet rs = null;
    String msg = null;
    // Oracle gets its own message key when authorization fails.
    boolean isOracle = driverClassName.equals("com.inet.ora.OraDriver");
    try
    {
      addUserDataSourceToJJServer(theUrl, pwd, theUser, driverClassName, threadID);
      // DriverManager's login timeout applies to the whole JVM, so the inner finally restores the
      // previous value even when connecting fails.
      int origTimeout = DriverManager.getLoginTimeout();
      try
      {
        DriverManager.setLoginTimeout(10);
        dbCon = getJJServer().getConnection(threadID);
        // For HDS only the first tblOptionen row is read; an empty table gives -1, which never
        // equals the current release and so reports the wrong database.
        if (HELPDESK_DB.equals(name))
        {
          st = dbCon.createStatement();
          rs = st.executeQuery("SELECT * FROM tblOptionen");
          boolean hadNext = rs.next();
          int release = hadNext ? (rs.getInt("Release")) : -1;
          int shouldBeRelease = getCurrentRelease();
          if (release != shouldBeRelease)
          {
            msg = hdsLangRess.getString("FalscheDB");
          }
        }
        else
        {
          // For other databases, opening the connection counts as success; product and driver
          // names are only logged.
          DatabaseMetaData dbMeta = dbCon.getMetaData();
          HDLogger.info(dbMeta.getDatabaseProductName() + " " + dbMeta.getDriverName());
        }
      }
      finally
      {
        DriverManager.setLoginTimeout(origTimeout);
      }
    }
    catch (Throwable er)
    {
      // The message is replaced by localized text in the client's thread locale: UnknownHost when
      // the cause is an UnknownHostException, an authorization key for
      // SQLInvalidAuthorizationSpecException or "Access denied for user" text, and a TLS hint
      // appended when the text mentions TLS10.
      msg = er.getMessage();
      Locale locale = ClientLocale.getThreadLocale();
      if (er.getCause() instanceof UnknownHostException)
      {
        msg = ((ListResourceBundle) ListResourceBundle.getBundle("lang.HDSMsg", locale)).getString("UnknownHost");
      }
      else if (er instanceof SQLInvalidAuthorizationSpecException ||
          (er.getMessage() != null && er.getMessage().contains("Access denied for user")))
      {
        msg = ((ListResourceBundle) ListResourceBundle.getBundle("lang.HDSMsg", locale))
            .getString(isOracle ? "InvalidAuthorizationDb" : "InvalidAuthorization");
      }
      else if (msg != null && msg.contains("TLS10")) {
        msg = msg + "\n"  + ((ListResourceBundle) ListResourceBundle.getBundle("lang.HDSMsg", locale)).getString("DatabaseTLSUpdateNeeded");
      }
      // An empty or missing message falls back to the exception's toString, so a failed test never
      // returns null.
      if (msg == null || msg.length() == 0)
      {
        msg = er.toString();
      }
      HelpDeskServerException exception = new HelpDeskServerException(er, HelpDeskErrorCodes.SQL_CONNECTION_TEST_ERROR);
      // logOnErrorLevel only chooses the log level; the returned message is the same either way.
      if (logOnErrorLevel) {
        HDLogger.error(exception);
      } else {
        HDLogger.debug(exception);
      }
    }
    finally
    {
      // Each close has its own try, so a resource that was never opened (still null) does not stop
      // the later closes or the removal of the temporary data source.
      try
      {
        rs.close();
      }
      catch (Throwable e)
      {
      }
      try
      {
        st.close();
      }
      catch (Throwable e)
      {
      }
      try
      {
        dbCon.close();
      }
      catch (Throwable e)
      {
      }
      try
      {
        getJJServer().removeUDS(threadID);
      }
      catch (Throwable e)
      {
        HDLogger.error(e);
      }
    }
    return msg;
  }

  /**
   * Loads the driver class by name and ignores a missing class, turns null user or password into
   * empty strings, and builds the connection properties. If an entry with this id already has the
   * same URL, password and user, it returns without touching the server; otherwise the old entry
   * is removed and the new one is added.
   */
  private static void addUserDataSourceToJJServer(String theUrl, String pwd, String theUser, String driverClassName, String udsId) {
    if(driverClassName != null) {
      try {
        Class.forName(driverClassName);
      } catch (ClassNotFoundException e1) {
      }
    }

    if(theUser == null) {
      theUser = "";
    }
    if (pwd == null) {
      pwd = "";
    }
    Properties info = generateConnectionProperties(theUrl, theUser, pwd, driverClassName);
    Properties existingUds = getJJServer().getUDS(udsId);
    if (existingUds != null) {
      if(isSameUDS(existingUds, theUrl, pwd, theUser)) {
        return;
      }
      try {
        getJJServer().removeUDS(udsId);
      } catch (Throwable e1) {
        HDLogger.error(e1);
      }
    }
    getJJServer().addUDS(udsId,
        null,
        theUrl,
        info);
    if (HELPDESK_DB.equals(udsId)) {
      // After (re)registering HDS, a background task on the common pool opens and closes one
      // connection through ConnectionFactory, but only while the plugin manager is still in INIT
      // state; any error there is dropped and the caller never waits for it.
      ForkJoinPool.commonPool().execute(() -> {
        try {
          ServerPluginManager spm = ServerPluginManager.getInstance();
          if(spm.getState() == ServerPluginManager.ServerPluginManagerState.INIT )
          {
            ConnectionFactory connectionFactory = spm.getSingleInstance(ConnectionFactory.class);
            Connection c = connectionFactory.getConnection();
            if(c != null)
            {
              c.close();
            }
          }
        } catch(Exception e) {
        }
      });
    }
  }

  /**
   * All three properties must match; Objects.equals treats two nulls as equal.
   */
  private static boolean isSameUDS(Properties existingUds, String theUrl, String pwd, String theUser) {
    boolean same = Objects.equals(theUrl, existingUds.getProperty("url"));
    same &= Objects.equals(pwd, existingUds.getProperty("password"));
    same &= Objects.equals(theUser, existingUds.getProperty("user"));
    return same;
  }

  /**
   * Always sets user and password. For the MySQL Connector/J driver class it also disables
   * backslash escapes for the session and opens a short-lived connection to store the database
   * collation. If that connection fails, a warning is logged and the properties are returned
   * without the collation.
   */
  public static Properties generateConnectionProperties(String theUrl, String user, String pw, String driverClassName)
  {
    Properties info = new Properties();
    info.put("user", user);
    info.put("password", pw);
    if ("com.mysql.cj.jdbc.Driver".equals(driverClassName))
    {
      info.put("sessionVariables", "sql_mode = 'NO_BACKSLASH_ESCAPES'");
      try (Connection conn = DriverManager.getConnection(theUrl, info)) {
        putMySQLCollation(conn, info);
      } catch (Throwable th)
      {
        HDLogger.warn(th);
      }
    }
    return info;
  }

  /**
   * Reads the first row of the collation_database variable and stores its Value under
   * connectionCollation; the caller owns and closes conn.
   */
  public static void putMySQLCollation(@Nonnull Connection conn, @Nonnull Properties info) throws SQLException {
    ResultSet rs = conn.createStatement().executeQuery("SHOW VARIABLES WHERE Variable_name = 'collation_database'");
    rs.next();
    String collation = rs.getString("Value");
    info.put("connectionCollation", collation);
    rs.close();
  }

  public static Locale getServerLocal()
  {
    return serverLocale;
  }


  /**
   * Measures only while the cached value is -1: runs the SQL registered as the OptionenUtil
   * command and subtracts the local time from its ServerTime column, so a database at 12:00:05.000
   * against a local 12:00:00.000 gives 5000. A failure caches 0, which is kept until
   * resetServerTimeDiff. A missing command throws before any connection is opened.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "constant SQL command is used")
  public static long getServerTimeDiff() {
    if (serverTimeDiff == -1)
    {
      Connection con = null;
      Statement st = null;
      ResultSet rs = null;
      String command = (String)getJJServer().getCommand("OptionenUtil");
      if(command == null) {
        throw new IllegalStateException("Command 'OptionenUtil' noch nicht initialisiert");
      }
      try
      {
        con = getJJServer().getConnection(HELPDESK_DB);
        st = con.createStatement();
        rs = st.executeQuery(command);
        rs.next();
        serverTimeDiff = rs.getTimestamp("ServerTime").getTime() - System.currentTimeMillis();
      } catch (Throwable e)
      {
        HDLogger.error(e);
        serverTimeDiff = 0;
        systemOut("CSDateDiff Exc ", e, EMPTY_STR);
      } finally
      {
        try
        {
          rs.close();
        } catch (Throwable e)
        {
        }
        try
        {
          st.close();
        } catch (Throwable e)
        {
        }
        try
        {
          con.close();
        } catch (Throwable e)
        {
        }
      }
    }
    return serverTimeDiff;
  }
  
  /**
   * Makes the next getServerTimeDiff call query the database again.
   */
  static void resetServerTimeDiff()
  {
    serverTimeDiff = -1L;
  }


  public static Calendar getCalendar()
  {
    return Calendar.getInstance(TimeZone.getDefault()); 
  }
  
  /**
   * Keeps HD_db_Typ and sqlUtilities in step; set the type only through this method.
   */
  public static void setDatabaseType(int dbType) {
    HD_db_Typ = dbType;
    sqlUtilities = new SqlUtilities(HD_db_Typ);
  }

  public static void systemOut(String sqlQueryID, Throwable e, String msg) {
    systemOut(sqlQueryID, e, msg, HDLogger.LOG);
  }

  /**
   * Logs the label with total and free heap, then the optional message indented by a tab. An
   * exception is logged once, then its SQLException chain is walked through getNextException,
   * logging the SQL state and error code of each link; the first link that is not an SQLException
   * ends the walk.
   */
  public static void systemOut(String problem, Throwable e, String msg, Logger logger) {

    logger.info(problem + "\t" + Runtime.getRuntime().totalMemory()
        + "\t" + Runtime.getRuntime().freeMemory());

    if (msg != null) {
      StringBuffer msgBuffer = new StringBuffer();
      msgBuffer.append("\t");
      msgBuffer.append(msg);
      msgBuffer.append("\n");

      logger.info(msgBuffer.toString());
    }

    if (e != null) {
      logger.error(e);
      while (e != null) {
        if (e instanceof java.sql.SQLException) {
          logger.warn("\tSQL State:" + ((java.sql.SQLException) e).getSQLState() + "\tError Code:" + ((java.sql.SQLException) e).getErrorCode());
          e = ((java.sql.SQLException) e).getNextException();
        } else {
          e = null;
        }
      }
    }


  }

  /**
   * The ids arrive as text and are parsed, so non-numeric input throws NumberFormatException. The
   * answer is a one-row result set with the newDeadLine column, whose value is null when no
   * deadline can be calculated.
   */
  public static ResultSet getDeadline(String resID, String priID, Timestamp ts) throws Exception {
    ListResultSet theRS = new ListResultSet();

    theRS.setColumns(COLUMNS_DEADLINE);
    theRS.setColumnTypes(TYPEN_DEADLINE);

    Timestamp deadlineTS = calcDeadline(Integer.valueOf(resID), Integer.valueOf(priID), ts);

    return theRS.setSingleValue(deadlineTS, true);
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "only int can be passed in")
  public static boolean resetDeadline(int aID) throws SQLException {

    boolean retval = true;

    Connection con = null;
    Statement st = null;
    ResultSet rs = null;

    try {
      con = getJJServer().getConnection(HELPDESK_DB);
      st = con.createStatement();

      rs = st.executeQuery("SELECT ResID, PriID, DeadlineZeit FROM tblAuftraege WHERE AufID = " + aID);
      rs.next();
      if (rs.getTimestamp("DeadlineZeit") != null) {
        setDeadline(con, rs.getString("ResID"), String.valueOf(aID), String.valueOf(aID), rs.getString("PriID"), true);
      }

    } catch (Throwable er) {
      retval = false;
      HDLogger.error(er);
    } finally {
      try {
        rs.close();
      } catch (Throwable e) {
      }
      try {
        st.close();
      } catch (Throwable e) {
      }
      try {
        con.close();
      } catch (Throwable e) {
      }
    }

    return retval;
  }

  /**
   * Delegates to the resource timeline's target-time calculation and converts the result to a
   * Timestamp, or returns null when it gives none.
   */
  public static Timestamp calcDeadline(int resID, int priID, Timestamp ts) {
    ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
    Date deadlineTime= rtm.calcTargetTime(resID, priID, ts);
    return deadlineTime != null ? new Timestamp(deadlineTime.getTime()) : null;
  }
  /**
   * String-id variant that calculates the deadline from the current time before storing it.
   */
  public static void setDeadline(Connection con, String resID, String bunID, String aufID, String priID, boolean force) {
    Timestamp deadline = calcDeadline(Integer.valueOf(resID), Integer.valueOf(priID),
        new Timestamp(System.currentTimeMillis()));
    setDeadline(con, Integer.valueOf(bunID), Integer.valueOf(aufID), deadline, force);
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "only int can be passed in")
  public static void setDeadline(Connection con, int bunID, int aufID, @Nullable Timestamp deadline, boolean force) {
    Statement st = null;
    ResultSet rs = null;

    try {
      st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      if(deadline != null)
      {
        rs = st.executeQuery("SELECT AufID, DeadLineZeit FROM tblAuftraege WHERE AufID = " + aufID);
        rs.next();
        if (force || rs.getObject("DeadLineZeit") == null) {
          rs.updateObject("DeadLineZeit", deadline);
          rs.updateRow();
          st.execute("UPDATE tblBuendel SET DeadLine = 0 WHERE BunID = " + bunID);
        }
      }
      else if(force)
      {
        st.execute("UPDATE tblAuftraege SET DeadLineZeit = Null WHERE AufID = " + aufID);
      }

    }
    catch (SQLException sqlex) {
      systemOut("Protokoll", sqlex, "Konnte Deadline nicht setzen!");
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (Throwable e) {
        }
      }
      try {
        st.close();
      }
      catch (Throwable e) {
    }
    }
  }

  /**
   * Caches file.separator once, with "//" as the default when the property is not set.
   */
  public static String getFileSeparator() {
    if (fileSeperator == null) {
      fileSeperator = System.getProperty("file.separator", "//");
    }
    return fileSeperator;
  }

  /**
   * Asks every registered duplicator extension to copy attachments from the original step to the
   * new one and ORs their two flags. With no extensions both flags are false.
   */
  private static TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult duplicateAllAttachments(Connection connection,
                                                                                                         int originalTicketId,
                                                                                                         int originalStepId,
                                                                                                         int duplicateTicketId,
                                                                                                         int duplicateTicketStepId)
  {
    boolean atLeastOneAttDuplicated = false;
    boolean nonEmbeddedAttIncluded = false;
    ServerPluginManager spm = ServerPluginManager.getInstance();
    for(TicketAttachmentsDuplicatorExtension extension : spm.get(TicketAttachmentsDuplicatorExtension.class))
    {
      TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult result =
          extension.duplicateAttachments(connection, originalTicketId, originalStepId, duplicateTicketId, duplicateTicketStepId);
      if(result.isAtLeastOneAttDuplicated())
      {
        atLeastOneAttDuplicated = true;
      }
      if(result.isNonEmbeddedAttIncluded())
      {
        nonEmbeddedAttIncluded = true;
      }
    }
    return new TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult(atLeastOneAttDuplicated, nonEmbeddedAttIncluded);
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Internal API, Input can only be fixed files")
  public static ResultSet getFile(String fileName) throws Throwable {
    Path filePath = Paths.get(fileName);
    if (!filePath.isAbsolute())
    {
      filePath = AppDataLocation.getBaseLocationPath().resolve(filePath);
    }
    ListResultSet theRS = new ListResultSet();

    FileInputStream fs = new FileInputStream(filePath.toFile());
    byte[] Inputtext = new byte[fs.available()];
    fs.read(Inputtext);
    fs.close();

    theRS.setColumns(COLUMNS_FILE);
    theRS.setColumnTypes(TYPEN_FILE);

    return theRS.setSingleValue(Inputtext, true);

  }

  /**
   * Builds one row per configured mail account: sender, lowercased category path ("" when the
   * lookup fails), display name (from-name, or the account when that is blank), account, and 1
   * when an error message is present. Accounts whose sender is null or fails
   * Mail.testEmailAddressString are left out. Rows are sorted by display name in case-sensitive
   * String order and then numbered, so "Support" and "Billing" get counters 1 and 0.
   */
  private static ArrayList<Object[]> loadImapData()
  {
    ArrayList<Object[]> daten = new ArrayList<>();
    EmailAccountList accounts = EmailReader_Main.MAIL_ACCOUNTS.get();
    
    for(int i = 0; i<accounts.size(); i++)
    {
      EmailAccount account = accounts.get(i);
      Object[] datensatz = new Object[6];
      datensatz[1] = account.getFrom();
      try
      {
        Integer categoryId = account.getCategoryId();
        String categoryPath = CategoryManager.getInstance().findCategoryPathOrThrow(categoryId);
        datensatz[2] = categoryPath.toLowerCase();
      }
      catch(Exception exc)
      {
        HDLogger.error(exc);
        datensatz[2] = EMPTY_STR;
      }
      String name = account.getFromName();
      if(name != null && name.trim().length() > 0)
      {
        datensatz[3] = name;
      }
      else
      {
        datensatz[3] = account.getAccount();
      }
      datensatz[4] = account.getAccount();
      String error = account.getErrorMessage();
      datensatz[5] = (error != null && error.length() != 0) ? 1 : 0;
      if(account.getFrom() != null && Mail.testEmailAddressString(account.getFrom()))
      {
        daten.add(datensatz);
      }
    }
    Collections.sort(daten, new Comparator<Object[]>()
    {
      @Override
      public int compare(Object[] o1, Object[] o2)
      {
        return ((String)o1[3]).compareTo((String)o2[3]);
      }

    });
    for(int i = 0; i < daten.size(); i++)
    {
      daten.get(i)[0] = i;
    }
    return daten;
  }
  
  /**
   * Drops the cached rows so that the next getMailData or getImapAccounts call reloads them, and
   * reports the change to the MetaController.
   */
  public static void realizeImapChange() {
    imapData = null;
    conti.setChanged(4 , false);
  }

  /**
   * Returns the cached list itself, not a copy, so changes made by a caller show up in later
   * results until realizeImapChange.
   */
  public static ArrayList<Object[]> getMailData() {
    if (imapData == null) {
      imapData = loadImapData();
    }
    return imapData;
  }

  /**
   * Wraps the same cached rows in a result set with the IMAP columns.
   */
  public static ResultSet getImapAccounts() throws Throwable {
    ListResultSet theRS = new ListResultSet();

    if (imapData == null) {
      imapData = loadImapData();
    }

    theRS.setColumns(COLUMNS_IMAP);
    theRS.setColumnTypes(TYPEN_IMAP);
    theRS.setValues(imapData);

    return theRS;
  }


  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "only int can be passed in")
  public static void calculateProcessingTime(Connection con, int id) {

    int summe = 0;

    Timestamp start, ende;

    try (Statement st = con.createStatement();
         ResultSet rs = st.executeQuery("SELECT StartZeit, EndZeit FROM tblRealisierung WHERE BunID = " + id)) {

      while (rs.next()) {
        start = rs.getTimestamp("StartZeit");
        ende = rs.getTimestamp("EndZeit");
        if (start != null && ende != null) {
          summe += (ende.getTime() - start.getTime()) / (60 * 1000);
        }
      }

      try (PreparedStatement pst = con.prepareStatement("UPDATE tblBuendel Set SummeZeit = ? WHERE BunID = " + id)) {
        pst.setInt(1, summe);
        pst.execute();
      }

      Auftrag auf = testConti.getAuftrag(id);
      if(auf != null) {
        testConti.getResource(auf.getResource().getId()).realizeChanges(testConti);
      }

    } catch (Throwable ex) {
      HDLogger.error("Fehler bei calculate processing time: ");
      HDLogger.error(ex);
    }
  }

  /**
   * Convenience form: no source step (-1), no preset deadline and no target time, so the deadline
   * is calculated from the resource when resID is positive.
   */
  public static int buildAuftrag(Connection con,
      int usrID, int resID, int priID,
      int klaID, int itiID, int ishtml, Integer kategorieId, String betreff,
      String auftrag, String spezFeld,
      String bunFeld1, String bunFeld2, String bunFeld3, String bunFeld4,
      Timestamp zeitpunkt, Integer creatorID, String displayName, String lastProcessor, String inTyp, int status)
  {
    return buildAuftrag(con, usrID, resID, priID, klaID, itiID, ishtml, kategorieId,
        betreff, auftrag, spezFeld, bunFeld1, bunFeld2, bunFeld3, bunFeld4,
        zeitpunkt, creatorID, displayName, lastProcessor, inTyp, status, -1, null, null);
  }

  /**
   * Creates a ticket in one transaction and returns its id, or -1 after a rollback. Auto-commit is
   * switched off first and restored in the finally block. The body runs inside
   * DatabaseTransactionUtils, which may run it again after transient exceptions, so everything it
   * writes, including the new id, is produced inside the body.
   */
  public static int buildAuftrag(Connection con,
      int usrID, int resID, int priID,
      int klaID, int itiID, int ishtml, Integer kategorieId, String betreff,
      String auftrag_argument, String spezFeld,
      String bunFeld1, String bunFeld2, String bunFeld3, String bunFeld4,
      Timestamp zeitpunkt, Integer creatorID, String displayName,
      String lastProcessor, String inTyp, int status, int sourceStep,
      Object deadline_argument, Object targettime)
  {
    int erg = 0;
    try
    {
      con.setAutoCommit(false);
      erg = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(new DatabaseTransactionUtils.ExecutableWithToleranceOfTransientExceptions<Integer>()
      {
        @Override
        @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "only int can be passed in")
        public Integer execute() throws SQLException 
        {
          Object deadline = deadline_argument;
          // A deadline given by the caller wins; otherwise one is calculated only for a positive
          // resource id.
          if (deadline == null && resID > 0)
          {
            ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
            Date deadlineTime = rtm.calcDeadline(resID, priID);
            deadline = deadlineTime != null ? new Timestamp(deadlineTime.getTime()) : null;
          }
          String auftrag = auftrag_argument;
          // One generated id serves as BunID, AufID and the bundle id of the first step.
          int id = TicketManipulatorBackdoor.getBackdoor().getIDGenerator().generateNewTicketID();
          Statement st = null;
          ResultSet rs = null;
          try
          {
            st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // "WHERE 1 = 0" returns no rows but gives an updatable result set whose insert row is
            // used to add the bundle.
            rs = st.executeQuery("Select * From tblBuendel Where 1 = 0");


            rs.moveToInsertRow();
            rs.updateInt("BunID", id);
            rs.updateInt("Status", status);

            rs.updateString("Bearbeiter", lastProcessor);

            if(creatorID != null && creatorID != -1)
            {
              rs.updateInt("LastEditorID", creatorID);
            }

            rs.updateString("BunFeld1", bunFeld1);

            rs.updateString("BunFeld2", bunFeld2);

            rs.updateString("BunFeld3", bunFeld3);

            rs.updateString("BunFeld4", bunFeld4);
            rs.updateObject("SollZeit", targettime);
            rs.insertRow();
            rs.last();
            try
            {
              rs.close();
            }
            catch (Throwable e)
            {
            }
            // If no step matches sourceStep (the short overload passes -1), the copied e-mail
            // fields and description stay null and orgBundle stays -1, which skips attachment
            // copying and linking.
            rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE ReaID = " + sourceStep);
            String description = null;
            String bcc = null;
            String cc = null;
            String an = null;
            String emailAddr = null;
            int orgBundle = -1;
            if (rs.next())
            {
              description = rs.getString("Description");
              emailAddr = rs.getString("EmailIn");
              an = rs.getString("EmailAn");
              cc = rs.getString("EmailCC");
              bcc = rs.getString("EmailBCC");
              orgBundle = rs.getInt("OrgBunID");
            }
            String orgReference = null;
            String newReference = null;

            // The first step is inserted through rs, the source-step query, with action 4.
            // addRealisierung leaves a supplied result set open, which lets the attachment update
            // below use it.
            int reaID = addRealisierung(con, rs, id, id, 4, zeitpunkt,
                creatorID, displayName, emailAddr, an, cc, bcc, 0, null, 0, description);
            if (orgBundle > -1)
            {
              TicketAttachmentsDuplicatorExtension.AttachmentDuplicationResult attDupResult = duplicateAllAttachments(con, orgBundle,
                  sourceStep, id, reaID);
              if(attDupResult.isAtLeastOneAttDuplicated())
              {
                // The ticket's Anlagen flag is set only when a non-embedded attachment was copied;
                // embedded ones alone leave it unchanged.
                if (attDupResult.isNonEmbeddedAttIncluded())
                {
                  try(Statement updateAttFlagStm = con.createStatement()) {
                    updateAttFlagStm.executeUpdate("UPDATE tblBuendel SET Anlagen=1 WHERE BunID="+id);
                  }
                }
                rs.updateInt("AttAufID", id);
                rs.updateRow();
                // HTML image references are rewritten from the source path to the new one: ticket
                // 12, step 34 gives ' src="Attachments/ticket/12/34/', which becomes the same
                // prefix with the new ticket and step ids.
                orgReference = " src=\"Attachments/ticket/" + orgBundle + "/" + sourceStep + "/";
                newReference = " src=\"Attachments/ticket/" + id + "/" + reaID + "/";
              }
            }
            // A status above 99 adds a second step with action 5 at the same time.
            if (status > 99)
            {
              addRealisierung(con, rs, id, id, 5, zeitpunkt, creatorID, displayName,
                  null, null, null, null, 0, null, 0, null);
            }
            try
            {
              rs.close();
            }
            catch (Throwable e)
            {
            }
            rs = st.executeQuery("SELECT * FROM tblAuftraege WHERE 1 = 0");
            rs.moveToInsertRow();
            rs.updateInt("UsrID", usrID);
            rs.updateInt("ResID", resID);
            rs.updateInt("PriID", priID);
            rs.updateInt("ItiID", itiID);
            rs.updateInt("BunID", id);
            rs.updateInt("AufID", id);
            rs.updateInt("ishtml", ishtml);
            rs.updateInt("KlaID", klaID);

            rs.updateInt("Master", 1);




            // AnfReaID points the order at the first step created above.
            rs.updateInt("AnfReaID", reaID);

            // Only HTML text is rewritten, and only when attachments were copied, because
            // orgReference stays null otherwise.
            if (ishtml != 0 && orgReference != null)
            {
              auftrag = auftrag.replace(orgReference, newReference);
            }
            rs.updateString("Auftrag", auftrag);

            if (kategorieId != null) {
              rs.updateInt("BetID", kategorieId);
            }
            else {
              rs.updateNull("BetID");
            }
            rs.updateString("DerBetreff", betreff);

            rs.updateString("spezFeld", spezFeld);

            rs.updateObject("DeadlineZeit", deadline);

            rs.updateString("EmailEingang", inTyp);
            rs.insertRow();

            try
            {
              rs.close();
            }
            catch (Throwable e)
            {
            }
            int clientOptions = CLIENT_START_OPTION.get();
            // For example, options containing 65536 with a source bundle of 12 and a new id of 40
            // insert links 40→12 and 12→40.
            if (orgBundle > -1 && (clientOptions & CLIENT_OPTION_AUTOLINKING_BEIM_SPLITEN) > 0)
            {
              rs = st.executeQuery("SELECT * FROM tblFreeLinks WHERE 0 = 1");
              rs.moveToInsertRow();
              rs.updateInt("FromAufID", id);
              rs.updateInt("ToAufID", orgBundle);
              rs.insertRow();

              rs.moveToInsertRow();
              rs.updateInt("FromAufID", orgBundle);
              rs.updateInt("ToAufID", id);
              rs.insertRow();
              try
              {
                rs.close();
              }
              catch (Throwable e)
              {
              }
            }
            // The commit runs inside the body; an exception before it leads to the rollback in the
            // outer catch.
            con.commit();
            return id;
          }
          finally
          {
            try
            {
              rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
              st.close();
            }
            catch (Throwable e)
            {
            }
          }
        }
      });
    }
    catch (Exception ex)
    {
      // Any failure, including a retried operation that finally fails, returns -1; SQL exceptions
      // are logged as SQL execution errors and all others as fatal.
      erg = -1;

      try
      {
        con.rollback();
      }
      catch (Throwable e)
      {
      }
      HDLogger.debug("Neu: " + inTyp);

      if (ex instanceof SQLException)
      {
        HDLogger.error(new HelpDeskServerException(ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR));
      }
      else
      {
        HDLogger.error(new HelpDeskServerException(ex, HelpDeskErrorCodes.FATAL_ERROR));
      }
    }
    finally
    {
      // The caller's connection is put back in auto-commit mode even after a failure.
      try
      {
        con.setAutoCommit(true);
      }
      catch (Throwable e)
      {
      }
    }
    return erg;
  }


  /**
   * Short form that records a step with start and end at the same moment, resource 0, and no rate
   * or lump sum.
   */
  public static synchronized int addRealisierung(Connection con, ResultSet rs,
      int bID, int auf, int aktID, Timestamp zeitpunkt, @Nullable Integer userID, String displayName,
      String emailAddr, String an, String cc, String bcc, int attAufID, String was,
      int textTyp, String description) throws SQLException
  {
    return addRealisierung(con, rs, bID, auf, aktID, 0, zeitpunkt, zeitpunkt,
        null, userID, displayName, emailAddr, an, cc, bcc, attAufID, was, textTyp,
        description, null);
  }


  /**
   * Runs the same insert inside the backdoor call
   * updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent for ticket auf and returns the step id
   * produced by that insert.
   */
  public static synchronized int addRealisierungAndUpdateTicketManagerCache(Connection con, ResultSet rs,
      int bID, int auf, int aktID, Timestamp zeitpunkt, @Nullable Integer userID, String displayName,
      String emailAddr, String an, String cc, String bcc, int attAufID, String was,
      int textTyp, String description) throws SQLException
  {
    return TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(auf, 
        () -> addRealisierung(con, rs, bID, auf, aktID, 0, zeitpunkt, zeitpunkt,
            null, userID, displayName, emailAddr, an, cc, bcc, attAufID, was, textTyp,
            description, null));
  }


  /**
   * Inserts one step row and returns its new id. It uses rs when given; otherwise it opens its own
   * updatable statement on con, and only that statement and its result set are closed here. A user
   * id of -1 is stored as NULL. Before the insert it sets LastChangedByID on the ticket; after the
   * insert it schedules the duplicate-content scan. SQL errors are logged and rethrown, and the
   * method is synchronized on the class.
   */
  public static synchronized int addRealisierung(@Nullable Connection con, @Nullable ResultSet rs,
      int bID, int auf, int aktID, int resource, Timestamp zeitStart, Timestamp zeitEnde, Object stundensatz,
      @Nullable Integer userID, String displayName, String emailAddr, String an, String cc, String bcc,
      int attAufID, String was, int textTyp, String description, Object pauschale)
      throws SQLException
  {

    int reaID = TicketManipulatorBackdoor.getBackdoor().getIDGenerator().generateNewReaStepID();
    Statement st = null;
    if(userID != null && userID.intValue() == -1)
    {
      userID = null;
    }

    try
    {

      // con must be non-null when no result set is supplied.
      if (rs == null)
      {
        st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        rs = st.executeQuery("SELECT * FROM tblRealisierung WHERE 1=0");
      }

      rs.moveToInsertRow();
      // Actions matching isMoveReaStepWithActionFromBundleSlaveToMaster are filed under bID; all
      // others under auf, while OrgBunID always keeps auf.
      if (Actions.isMoveReaStepWithActionFromBundleSlaveToMaster(aktID))
      {
        rs.updateInt("BunID", bID);
      }
      else
      {
        rs.updateInt("BunID", auf);
      }

      rs.updateInt("ReaID", reaID);
      rs.updateInt("OrgBunID", auf);
      rs.updateInt("AktID", aktID);

      rs.updateObject("StartZeit", zeitStart);
      rs.updateObject("EndZeit", zeitEnde);
      if (stundensatz != null) {
        rs.updateObject("Stundensatz", stundensatz);
      }
      if (pauschale != null) {
        rs.updateObject("Pauschale", pauschale);
      }

      // A 300-character description becomes its first 245 characters plus "...", 248 in all.
      if (description != null && description.length() > 250) {
        description = description.substring(0, 245) + "...";
      }

      rs.updateString("Description", description);
      rs.updateString("was", was);
      rs.updateInt("ishtml", textTyp);
      
      if(userID == null) {
        rs.updateNull("UserID");
      } else {
        rs.updateInt("UserID", userID);
      }

      // Runs before the insert. With a null con it uses a separate connection from
      // ConnectionFactory, so that update is not part of the caller's transaction.
      updateLastChangedBy(auf, userID, con);

      rs.updateString("DisplayName", displayName);
      rs.updateString("EmailIn", emailAddr);

      rs.updateString("EmailAn", cutEmails(an));

      rs.updateString("EmailCC", cutEmails(cc));

      rs.updateString("EmailBCC", cutEmails(bcc));

      rs.updateInt("RessID", resource);

      if (attAufID > 0) {
        rs.updateInt("AttAufID", attAufID);
      }

      // bundleVisible is set only for end-user-visible actions on a bundle master while the
      // connection is in auto-commit mode, checked on con or, when con is null, on rs's
      // connection. Inside buildAuftrag's transaction auto-commit is off, so it is not set there.
      if (Actions.isVisibleForBundleEnduser(aktID) && (con != null && con.getAutoCommit() || rs != null && rs.getStatement().getConnection().getAutoCommit())) {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(auf);
        if (ticket != null && ticket.isMasterInBundle()) {
          rs.updateBoolean("bundleVisible", true);
        }
      }

      rs.insertRow();
      rs.last();

      // The scan runs later on a timer and does not wait for the caller's commit.
      checkforDuplicatedContents(auf, reaID);

    }
    catch (SQLException sqlex)
    {
      HDLogger.error(new HelpDeskServerException(sqlex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR));
      throw sqlex;
    }
    finally
    {
      // Only a statement opened here is closed; a result set supplied by the caller stays open.
      if (st != null)
      {
        try
        {
          rs.close();
        }
        catch (Throwable e)
        {
        }
        try
        {
          st.close();
        }
        catch (Throwable e)
        {
        }
      }
    }

    return reaID;
  }

  /**
   * After 3000 ms on the shared timer, under a privileged account scope and the ticket's lock,
   * loads the new step's text and compares it with the texts of the ticket's steps that have text
   * and a smaller id. A non-null result from the finder is stored on the step as
   * duplicated-content ranges. A step that cannot be found is logged and skipped.
   */
  private static void checkforDuplicatedContents(int ticketId, int reaID)
  {
      DefaultTimer.getInstance().schedule(new DefaultTimerTask() {
      public void runImpl() throws Throwable {
        try(UserAccountScope p = UserAccountScope.createPrivileged()) {
        try (ServerLock l = TicketManipulatorSync.getTicketLock(ticketId))
        {
            TicketReaderForSystem reader = TicketManager.getReaderForSystem();
            ReaStepTextVO stepText = reader.getReaStepText(reaID);
            if (stepText == null)
            {
              HDLogger.error("Cannot find the reaStep " + reaID + ". Duplicate content may not be detected.");
              return;
            }
            Stream<IdContent> stream1 = reader.getReaStepsForTicket(ticketId).stream()
                                              .filter(step ->  step.hasText() && step.getID() < reaID)
                                              .map(step ->
                                                   {
                                                     int id = step.getID();
                                                     ReaStepTextVO vo = reader.getReaStepText(id);
                                                     return new IdContent(id, vo.getText(), vo.hasHtmlContent());
                                                   });
            Iterator<IdContent> it = stream1.iterator();
            List<DuplicateRange> duplicateRanges = new DuplicateContentFinder().findDuplicatePositions(stepText.getText(), stepText.hasHtmlContent(),
                    it,
                    DuplicatedContentTicketActionExtension.IMAGE_NORMALIZER);
            if (duplicateRanges != null)
            {
              MutableReaStepData data = new MutableReaStepData();
              data.put(ReaStepVO.FIELD_DUPLICATED_CONTENT, duplicateRanges);
              TicketManipulatorBackdoor.getBackdoor().updateReaStepFields(reaID, data);
            }
          }
        }
      }
    }, 3000l);

  }

  /**
   * Sets or clears LastChangedByID on the ticket. A connection it opened itself is closed in the
   * finally block; a passed one is left open.
   */
  private static void updateLastChangedBy (Integer ticketId, Integer userID, Connection con) throws SQLException
  {
    boolean closeConnection = false;
    if (con == null)
    {
      con = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).getConnection();
      closeConnection = true;
    }
    try(PreparedStatement stm = con.prepareStatement("Update tblBuendel SET LastChangedByID = ? WHERE BunID = ?"))
    {
      if (userID == null)
      {
        stm.setNull(1, Types.INTEGER);
      }
      else
      {
        stm.setInt(1, userID);
      }
      stm.setInt(2, ticketId);
      stm.executeUpdate();
    }
    finally
    {
      if (closeConnection)
      {
        con.close();
      }
    }
  }

  /**
   * Strings longer than 1020 characters are cut at the last ';' at or before index 1023, dropping
   * the separator and everything after it; 1100 characters with a ';' at index 1000 keep the first
   * 1000. With no ';' the first 1023 characters are kept. Null and shorter strings come back
   * unchanged.
   */
  public static String cutEmails(String in)
  {
    if (in != null && in.length() > 1020)
    {
      int last = in.lastIndexOf(';', 1023);

      if (last == -1)
      {
        last = Math.min(1023, in.length());
      }
      in = in.substring(0, last);
    }

    return in;
  }

  public static Properties getClientSettings() {
    // The pattern combines the default language, the country and 1223.33 formatted as currency,
    // for example "enUS$1,223.33" under en_US.
    if (currencyPattern == null) {
      double doub = 1223.33;
      NumberFormat format = NumberFormat.getCurrencyInstance();
      currencyPattern = Locale.getDefault().getLanguage() + Locale.getDefault().getCountry() + format.format(doub);
    }

    Properties props = new Properties();
    HdLicenseObserver.addLicenseData(props, null);

    props.setProperty("SMS", isSMSavailable ? "true" : "false");
    props.setProperty("SMTP", BaseEmail.isSmtpConfigured() ? "true" : EMPTY_STR);
    TicketIdDefList defList =  TICKET_ID_DEF_LIST.get();
    // The first ticket id definition is sent, or the literal "TicketID" when the list is empty.
    props.setProperty("TicketID", defList.size() == 0 ? "TicketID": defList.get(0));
    props.setProperty("JTAPI", jtapiObs != null ? "true" : "false");
    props.setProperty("NEW_TICKET_TRIGGER",TriggerHandler.getTrigger(TriggerHandler.TYPE_NEW_TICKET) != null ? "true" : "false");
    Integer clientOptions = CLIENT_START_OPTION.get();
      // Bit 0x20 of the sent start options follows the PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED
      // setting: options 1 with the setting at 1 give 33, and options 33 with it at 0 give 1.
      if (((Integer)HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED.getCurrent()).intValue() > 0) {
      clientOptions |= 0x20;
    } else {
      clientOptions &= ~0x20;
    }
    props.setProperty("clientstartoption", clientOptions.toString());
    props.setProperty("CurrentVersion", "23.10.207");
    Integer showFromNum = (Integer) HDConfigKeys.ENDUSER_ONLY_SHOW_FROM_TICKET_NUMBER.getCurrent();
    props.setProperty("ShowStartingVersion", String.valueOf(showFromNum));
    props.setProperty("LoopCount", String.valueOf(TIMER_COUNTER));
    // DBaccess is present only when the connection is invalid, so clients treat its absence as
    // available.
    if (!isDatabaseConnectionValid()) {
      props.setProperty("DBaccess", "notAvailable");
    }
    props.setProperty("EskalationWerte", MetaController.getEscalationStates());
    props.setProperty("DBtyp", String.valueOf(HD_db_Typ));
    props.setProperty("curPattern", currencyPattern);
    for(ConfigValue<?> value : CONFIG_VALUES_TO_SEND_THE_CLIENT) {
      Object str = value.get();
      if (str != null && str.toString().length() > 0) {
        props.setProperty(value.getConfigKey().getKey(), str.toString());
      }
    }
    String order = MAIL_SENDER_ORDER.get();
    // The prefix is "1" when "2" appears in the sender order before "1", otherwise "2": "21" gives
    // "1", "12" gives "2", and an order without "1" gives "2". When "1" is present the sender is
    // the first account sender, replaced by the default sender if that matches an account
    // case-insensitively; otherwise a non-blank default sender is used.
    int catIndex = order.indexOf("2");
    int mailboxIndex = order.indexOf("1");
    String prefixNumber = catIndex >=0 && catIndex < mailboxIndex ? "1" : "2";
    String suffixAbsender = "";
    String defaultSender = ConfigKey.MAIL_SENDER.getCurrent();
    if(mailboxIndex >=0) {
      EmailAccountList mailAcc= EmailReader_Main.MAIL_ACCOUNTS.get();
      if (mailAcc.size() >0) {
        for(EmailAccount a: mailAcc) {
          if(a.getFrom() != null) {
            if (suffixAbsender.trim().length() == 0) {
              suffixAbsender = a.getFrom();
            }
            if(defaultSender != null && defaultSender.trim().length() > 0  && defaultSender.equalsIgnoreCase(a.getFrom()) ) {
              suffixAbsender = defaultSender;
              break;
            }
          }
        }
      }
    } else if(defaultSender != null && !defaultSender.isBlank()){
      suffixAbsender = defaultSender;
    }
    props.setProperty("ClientMail", prefixNumber +";"+suffixAbsender);
    // One property per custom field, named after the field, holding database (or ""), query name
    // and field type separated by ';'.
    FREIFELDER.get().stream().forEach(s -> {
      props.setProperty(s.getFreifeld().name(), (s.getDatabase() == null ? EMPTY_STR: s.getDatabase()) + ";" + s.getQueryName()+";"+s.getFreifeldType());
    });
    props.setProperty("license.licensee", HdLicenseObserver.getLicensee());
    props.setProperty("UserColumns", getOldstyleUserColumsFromConfigProperty());
    props.setProperty("ShowBearb", CLIENT_ENDUSER_SHOWBEARBEITER.get().toString());
    return props;
  }

  /**
   * Parses the JSON key list from the configuration, maps each key to its position in
   * COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT, drops unknown keys and joins the
   * positions with commas, so ticketid, an unknown key and the subject key give "0,2".
   */
  public static String getOldstyleUserColumsFromConfigProperty() {
       String json = ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS);
       List<String> allowedColumns = new Json().fromJson(json, List.class, String.class);

       String setting = allowedColumns.stream().map(key -> COLUMNS_ALLOWED_FOR_ENDUSER_POSSIBLE_IN_SWING_CLIENT.indexOf(key))
            .filter(index -> index.intValue()>-1)
            .map(Objects::toString).collect(Collectors.joining(","));
    return setting;
  }

  public static void setLoopCount(int counter)
  {
    TIMER_COUNTER = counter;
  }

  /**
   * Gives the multi result set the Name/Value columns and returns it.
   */
  public static ResultSet setAuthResultsetTyps(MultiResultSet mrs)
  {
    mrs.setColumns(COLUMNS_NAME_VALUE);
    mrs.setColumnTypes(TYPEN_NAME_VALUE);
    return mrs;
  }

  /**
   * Returns the JTAPI call information as a one-row result; unlike getTerminalCount it does not
   * check for a missing jtapiObs.
   */
  public static ResultSet getTerminalConnections(int id) {
    ListResultSet theRS = getSingleStringResultSet();
    return theRS.setSingleValue(jtapiObs.getCallInformation(id), true);
  }

  /**
   * A new set is built on every call, so a caller can change the column types, as getTerminalCount
   * does.
   */
  public static ListResultSet getSingleStringResultSet() {
    ListResultSet theRS = new ListResultSet();
    theRS.setColumns(EIN_NAME);
    theRS.setColumnTypes(EIN_STRING);
    return theRS;
  }

  public static ResultSet getTerminalCount(int id) {
    ListResultSet theRS = getSingleStringResultSet();
    // The column keeps the name "Name" but becomes INTEGER; -1 is returned when no JTAPI observer
    // is set.
    theRS.setColumnTypes(EIN_INTEGER);
    if (jtapiObs != null)
        return theRS.setSingleValue(new Integer(jtapiObs.getTerminalCount(id)), true);
    return theRS.setSingleValue(new Integer(-1), true);
  }

  /**
   * Null gives "". Longer text keeps maxSubjectLength - 3 characters plus "...", so 10 cuts
   * "abcdefghijkl" to "abcdefg...". When cutting, a limit below 3 makes substring throw.
   */
  public static String getCutedString(String str, int maxSubjectLength) {
    if (str == null) {
      return EMPTY_STR;
    }
    if (str.length() > maxSubjectLength) {
      return str.substring(0, maxSubjectLength - 3) + "...";
    }
    return str;
  }

  @Deprecated
  public static boolean isDatabaseConnectionValid() {
    // Delegates the check to the ConnectionFactory plugin instance.
    return ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class).isHelpDeskDatabaseConnectionValid();
  }

  /**
   * Logs every system property at debug level between two marker lines.
   */
  public static void printProperties() {
    HDLogger.debug("################################## System Properties ######################################");
    Properties props = System.getProperties();

    for (Enumeration<?> enumera = props.keys(); enumera.hasMoreElements(); ) {
      Object obj = enumera.nextElement();
      HDLogger.debug(obj + " " + props.getProperty(obj.toString()));
    }
    HDLogger.debug("####################################### END ##############################################");
  }

  /**
   * The first call builds a command factory over the open-orders query, registers it on the
   * JJServer as "AdminEdit_IO" and wraps it in the controller; later calls return the same
   * controller.
   */
  public static OpenOrderController getOpenOrderController()
  {
     if (testConti == null)
     {

       OrderListCommandFactory inquiryCacheController = new OrderListCommandFactory("AdminEdit_IO",
                 OpenOrderController.getListOfOpenOrdersQuery());
       getJJServer().addCommand("AdminEdit_IO", inquiryCacheController);
       testConti = new OpenOrderController(inquiryCacheController);
     }
     return testConti;
   }

  /**
   * Replaces the shared controller without registering any command on the JJServer.
   */
  public static void setOpenOrderController(OpenOrderController testConti)
  {
    ServerUtilities.testConti = testConti;
  }
  
  @Nonnull
  public static JJServer getJJServer()
  {
    if(jjserver == null)
    {
      synchronized(JJServer.class)
      {
        if(jjserver == null)
        {
          int konnectorPort = KonnektorPort.get();
          HDLogger.info("Konnekter port: " + konnectorPort);
          JJServer jjs = initJJServer(konnectorPort);
          jjs.setLogStream(System.out);
          jjs.setLogLevel(DRIVER_LOG.get() ? 3 : 1);
          jjserver = jjs;
        }
      }
    }
    // The data sources of the settings are registered on first use and again after the settings changed.
    DATABASE_CONFIG_INFO_LIST.get();
    return jjserver;
  }
  
}
