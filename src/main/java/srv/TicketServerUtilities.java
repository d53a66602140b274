package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.swing.ListResultSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

import srv.controller.OpenOrderController;
import srv.controller.ticket.timeline.ResourceTimelineManager;
import srv.orderlistcache.OrderListCommandFactory;

/**
 * The ticket functions of {@link ServerUtilities} that need no other part of the server: the deadline functions, the
 * one-column result set, the cutting of texts and the controller of the open-order list. {@link ServerUtilities} hands these calls on to this class.
 */
public class TicketServerUtilities {

  private static final int[] TYPEN_DEADLINE = {Types.TIMESTAMP};
  private static final String[]   COLUMNS_DEADLINE = {"newDeadLine"};
  private static final int[]  EIN_STRING = {Types.VARCHAR};
  private static final String[]  EIN_NAME = {"Name"};
  private static final String EMPTY_STR = "";

  private static OpenOrderController testConti = null;

  private TicketServerUtilities() {
  }

  public static OpenOrderController getOpenOrderController()
  {
     if (testConti == null)
     {

       // The command is registered with the server only on first use, together with creating the
       // controller.
       OrderListCommandFactory inquiryCacheController = new OrderListCommandFactory("AdminEdit_IO",
                 OpenOrderController.getListOfOpenOrdersQuery());
       DatabaseUtilities.getJJServer().addCommand("AdminEdit_IO", inquiryCacheController);
       testConti = new OpenOrderController(inquiryCacheController);
     }
     return testConti;
   }

  public static void setOpenOrderController(OpenOrderController testConti)
  {
    TicketServerUtilities.testConti = testConti;
  }

  public static ResultSet getDeadline(String resID, String priID, Timestamp ts) throws Exception {
    ListResultSet theRS = new ListResultSet();

    theRS.setColumns(COLUMNS_DEADLINE);
    theRS.setColumnTypes(TYPEN_DEADLINE);

    // Non-numeric IDs throw NumberFormatException to the caller.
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
      con = DatabaseUtilities.getJJServer().getConnection(DatabaseUtilities.HELPDESK_DB);
      st = con.createStatement();

      rs = st.executeQuery("SELECT ResID, PriID, DeadlineZeit FROM tblAuftraege WHERE AufID = " + aID);
      rs.next();
      // Only tickets that already have a deadline are recalculated, starting from now and
      // overwriting the old value.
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

  public static Timestamp calcDeadline(int resID, int priID, Timestamp ts) {
    ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
    Date deadlineTime= rtm.calcTargetTime(resID, priID, ts);
    return deadlineTime != null ? new Timestamp(deadlineTime.getTime()) : null;
  }
  public static void setDeadline(Connection con, String resID, String bunID, String aufID, String priID, boolean force) {
    // The deadline is computed from the current time, not from the ticket's creation time.
    Timestamp deadline = calcDeadline(Integer.valueOf(resID), Integer.valueOf(priID),
        new Timestamp(System.currentTimeMillis()));
    setDeadline(con, Integer.valueOf(bunID), Integer.valueOf(aufID), deadline, force);
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "only int can be passed in")
  public static void setDeadline(Connection con, int bunID, int aufID, @Nullable Timestamp deadline, boolean force) {
    Statement st = null;
    ResultSet rs = null;

    try {
      // Expects the ticket row to exist. A written deadline also resets the bundle's DeadLine flag
      // to 0.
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
      HDLogger.error("Protokoll: Konnte Deadline nicht setzen!");
      HDLogger.error(sqlex);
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
   * Address lists over 1020 characters are cut at the last ';' at or before index 1023, and that
   * ';' is dropped. For example, a 1100-character list with its last fitting ';' at index 1000
   * keeps 1000 characters. With no ';' the cut is at 1023.
   */
  public static String cutEmails(String in)
  {
    if (in != null && in.length() > 1020)
    {
      int last = in.lastIndexOf(';', 1023);

      if (last == -1)
      {
        // When the text is 1021 to 1023 characters long with no ';', this leaves it unchanged.
        last = Math.min(1023, in.length());
      }
      in = in.substring(0, last);
    }

    return in;
  }

  public static ListResultSet getSingleStringResultSet() {
    ListResultSet theRS = new ListResultSet();
    theRS.setColumns(EIN_NAME);
    theRS.setColumnTypes(EIN_STRING);
    return theRS;
  }

  /**
   * The result is never longer than maxSubjectLength, because the three dots replace the last
   * three characters. For example, "abcdefghij" with 8 gives "abcde...". maxSubjectLength must be
   * at least 3 when the text is longer, or substring throws.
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
}
