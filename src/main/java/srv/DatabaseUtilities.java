package srv;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.http.servlet.ClientLocale;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The database part of the server utilities: the {@link JJServer} with the data sources of the settings, and the
 * test of a database connection. {@link ServerUtilities} hands its database members on to this class.
 */
public class DatabaseUtilities {

  private static final String EMPTY_STR = "";

  /** The id of the data source of the HelpDesk database. */
  public static final String HELPDESK_DB = "HDS";
  public static final String SMS_DB = "SMS";
  public static boolean isSMSavailable = false;

  public static boolean linuxServer = false;

  private static JJServer jjserver;

  private static final ListResourceBundle hdsLangRess = (ListResourceBundle)
      ListResourceBundle.getBundle("lang.HDSMsg", Locale.getDefault());

  /**
   * Log level 3 when driver logging is on, 1 when off. A server not yet created gets the level in
   * getJJServer, under the same JJServer.class lock.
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

  /**
   * Every change of the database list registers each named entry again. Entries without a name are
   * skipped.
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

  public static int getCurrentRelease() {
    return 260;
  }


  @Nonnull
  public static JJServer initJJServer(int portNR) {
    String test = System.getProperty("os.name", EMPTY_STR).toLowerCase();
    linuxServer = test.indexOf("linux")>-1;
    JJServer jjs = new JJServer(portNR, LoaderUtils.getUpdateableClassLoader());
    jjs.setEnableQueryStatistics(true);
    jjs.setOnlyCommandMode(true);
    return jjs;
  }

  private static void addAsUserDataSource(DatabaseConfigInfo configInfo)
  {
    String dbName = configInfo.getDbName();
    String url = configInfo.getUrl();
    // URLs of 10 characters or fewer are ignored, and nothing is registered for them.
    if (url != null && url.length() > 10) {
      if(url.startsWith("jdbc:inetdae7:") && !url.contains("lastUpdateCount"))
      {
         // The flag is appended with '&' and only when the URL does not already contain it.
         url += "&lastUpdateCount=true";
      }
      String user = configInfo.getUser();
      String pw = configInfo.getDecodedPassword();
      String driverClassName = configInfo.getDriverClassName();
      addUserDataSourceToJJServer(url, pw, user, driverClassName, dbName);
      if (HELPDESK_DB.equals(dbName) && configInfo.getDriver() != null) {
        // the SQL dialect of the HelpDesk database: 2 SQL Server, 3 Oracle, 4 MySQL
        switch (configInfo.getDriver()) {
          case inetdae7: ServerUtilities.setDatabaseType(2); break;
          case inetora: ServerUtilities.setDatabaseType(3); break;
          case mysql: ServerUtilities.setDatabaseType(4); break;
          default: break;
        }
      }
      if (SMS_DB.equals(dbName)) {
        isSMSavailable = true;
      }
    }
  }

  /**
   * Returns null on success and a message otherwise. The test source is registered under a
   * per-thread ID and always removed again in finally.
   */
  public static String testDB(String theUrl, String pwd, String theUser, String driverClassName, String name, boolean logOnErrorLevel)
  {
    String threadID = Thread.currentThread().getName()+Thread.currentThread().getId();
    Connection dbCon = null;
    Statement st = null;
    ResultSet rs = null;
    String msg = null;
    boolean isOracle = driverClassName.equals("com.inet.ora.OraDriver");
    try
    {
      addUserDataSourceToJJServer(theUrl, pwd, theUser, driverClassName, threadID);
      int origTimeout = DriverManager.getLoginTimeout();
      try
      {
        // The login timeout is global to DriverManager, so the old value is restored in finally.
        DriverManager.setLoginTimeout(10);
        dbCon = getJJServer().getConnection(threadID);
        if (HELPDESK_DB.equals(name))
        {
          st = dbCon.createStatement();
          rs = st.executeQuery("SELECT * FROM tblOptionen");
          boolean hadNext = rs.next();
          // An empty options table counts as release -1 and so always produces the wrong-database
          // message.
          int release = hadNext ? (rs.getInt("Release")) : -1;
          int shouldBeRelease = getCurrentRelease();
          if (release != shouldBeRelease)
          {
            msg = hdsLangRess.getString("FalscheDB");
          }
        }
        else
        {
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
      // An empty exception message falls back to the exception's toString().
      if (msg == null || msg.length() == 0)
      {
        msg = er.toString();
      }
      HelpDeskServerException exception = new HelpDeskServerException(er, HelpDeskErrorCodes.SQL_CONNECTION_TEST_ERROR);
      if (logOnErrorLevel) {
        HDLogger.error(exception);
      } else {
        HDLogger.debug(exception);
      }
    }
    finally
    {
      // Resources may still be null here. The resulting exceptions are swallowed, as in the closes
      // below.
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
   * A missing driver class is ignored here. It shows up later when connecting.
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
      // Only URL, password and user are compared. A change of driver class alone keeps the
      // existing source.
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
      // The help desk source is opened once in the background while plugins are still in INIT. Any
      // failure there is swallowed.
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

  private static boolean isSameUDS(Properties existingUds, String theUrl, String pwd, String theUser) {
    boolean same = Objects.equals(theUrl, existingUds.getProperty("url"));
    same &= Objects.equals(pwd, existingUds.getProperty("password"));
    same &= Objects.equals(theUser, existingUds.getProperty("user"));
    return same;
  }

  public static Properties generateConnectionProperties(String theUrl, String user, String pw, String driverClassName)
  {
    Properties info = new Properties();
    info.put("user", user);
    info.put("password", pw);
    // MySQL sessions get NO_BACKSLASH_ESCAPES. A probe connection reads the database collation,
    // and if it fails the properties simply lack connectionCollation.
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
   * Expects the query to return a row. Without one, getString throws.
   */
  public static void putMySQLCollation(@Nonnull Connection conn, @Nonnull Properties info) throws SQLException {
    ResultSet rs = conn.createStatement().executeQuery("SHOW VARIABLES WHERE Variable_name = 'collation_database'");
    rs.next();
    String collation = rs.getString("Value");
    info.put("connectionCollation", collation);
    rs.close();
  }

  @Nonnull
  public static JJServer getJJServer()
  {
    // Created lazily on first use with the connector port, and then reused for every later call.
    if(jjserver == null)
    {
      synchronized(JJServer.class)
      {
        if(jjserver == null)
        {
          int konnectorPort = KonnektorPort.get();
          HDLogger.info("Konnekter port: " + konnectorPort);
          jjserver = initJJServer(konnectorPort);
          jjserver.setLogStream(System.out);
          jjserver.setLogLevel(DRIVER_LOG.get() ? 3 : 1);
        }
      }
    }
    // The data sources of the settings are registered on first use and again after the settings changed.
    DATABASE_CONFIG_INFO_LIST.get();
    return jjserver;
  }

}
