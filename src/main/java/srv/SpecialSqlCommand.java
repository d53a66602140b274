/*
 * Runs named SQL commands for a help desk server, either as a search or as a plain or templated
 * statement. In the search path, executeQuery takes a slot from the static LockController or waits
 * for it, runs a Searcher that writes matches under a search ID, and then binds that ID into a
 * prepared query; that query may be a grouped tree query built by buildTreeQuery. The plain path
 * expands %NAME% placeholders from the named parameters in getQuery. executeUpdate routes the
 * "SetBuendelStatus" command through the ticket manager and auto mails, and rejects other direct
 * ticket-table updates. The static searches map lets a new search, execute or close cancel or drop
 * older searchers.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.Searcher;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.ticketmanager.adapt.NoUpdateResultSet;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.jj.srv.JavaCommand;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.controller.OpenOrderController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.AuftragWithReferences;
import srv.controller.ticket.AuftragsReferenz;
import srv.mail.AutoMailSender;

/**
 * JDBC-style command wrapper whose parameters are either positional ints or named objects,
 * depending on how it was constructed; callers set parameters, execute, then close.
 */
public class SpecialSqlCommand extends JavaCommand {

  /**
   * Milliseconds a queued search waits for a LockController notify before it gives up with an
   * SQLException.
   */
  private static final int CLIENT_TIMEOUT = 25000;

  /**
   * ORDER BY expressions per tree column for Oracle, indexed by tree code digit minus one; NVL
   * keeps null names sortable. Slot 7 stays empty until buildTreeQuery first fills it.
   */
  private static String[]             sortOrderOra    = new String[]{ "NVL(tblRessourcen.ResBezeichnung,' ')", "tblPrioritaeten.PriID DESC",
                                                                      "NVL(tblKlasse.KlassenName,' ')", "tblAuftraege.BetID", "NVL(tblGebaeude.GebBezeichnung,' ')",
                                                                      "NVL(tblBenutzerGruppe.GroupName,' ')", "tblItil.masterTyp, NVL(tblItil.ItilBezeichnung,' ')", "" };

  /**
   * SQL Server counterpart of sortOrderOra with the same index layout; slot 7 is filled lazily.
   */
  private static String[]             sortOrderMS     = new String[]{ "tblRessourcen.ResBezeichnung", "tblPrioritaeten.PriID DESC", "tblKlasse.KlassenName",
                                                                      "tblAuftraege.BetID", "tblGebaeude.GebBezeichnung", "tblBenutzerGruppe.GroupName",
                                                                      "tblItil.masterTyp, tblItil.ItilBezeichnung", "" };

  /**
   * MySQL counterpart of sortOrderOra with the same index layout; slot 7 is filled lazily.
   */
  private static String[]             sortOrderMysql  = new String[]{ "tblRessourcen.ResBezeichnung", "tblPrioritaeten.PriID DESC", "tblKlasse.KlassenName",
                                                                      "tblAuftraege.BetID", "tblGebaeude.GebBezeichnung", "tblBenutzerGruppe.GroupName",
                                                                      "tblItil.masterTyp, tblItil.ItilBezeichnung", "" };

  /**
   * Display columns selected as p and s and used in GROUP BY, per tree code digit minus one; an
   * empty slot 7 is the signal for buildTreeQuery to fill slots 7 of this and one sort array.
   */
  private static String[]             colNamesBez     = new String[]{ "tblRessourcen.ResBezeichnung", "tblPrioritaeten.PriBezeichnung", "tblKlasse.KlassenName",
                                                                      "tblAuftraege.BetID", "tblGebaeude.GebBezeichnung", "tblBenutzerGruppe.GroupName",
                                                                      "tblItil.ItilBezeichnung", "" };
  
  /**
   * Id tiebreakers appended to each ORDER BY part, so rows with equal names stay apart; the
   * entries for priority and BetID are empty because their sort columns already order by id.
   */
  private static final String[] SORT_ORDER_ID   = new String[]{ ", tblRessourcen.ResID", "", ", tblKlasse.KlaID", "", ", tblGebaeude.GebID", ", tblBenutzerGruppe.BgrID",
                                                                ", tblItil.ItiID", "" };
  /**
   * Id columns selected as pID and sID; slot 7 uses the literal 0, so that tree level has no id.
   */
  private static final String[] COL_NAMES_ID    = new String[]{ "tblRessourcen.ResID", "tblPrioritaeten.PriID", "tblKlasse.KlaID", "tblAuftraege.BetID",
                                                                "tblGebaeude.GebID", "tblBenutzerGruppe.BgrID", "tblItil.ItiID", "0" };
  /**
   * Extra GROUP BY columns so the selected id columns are grouped too; the BetID entry is empty
   * because its display column already is the id.
   */
  private static final String[] COL_NAMES_ID_GROUP =
                                                     new String[]{ ", tblRessourcen.ResID", ", tblPrioritaeten.PriID", ", tblKlasse.KlaID", "",
                                                                ", tblGebaeude.GebID", ", tblBenutzerGruppe.BgrID", ", tblItil.masterTyp, tblItil.ItiID", ""
    
  };
  /**
   * Building blocks for buildTreeQuery. START_WHERE's single ? is the search ID that executeQuery
   * binds as parameter 1.
   */
  private static final String                  PREFIX    = "SELECT DISTINCT ";
  private static final String                  PRIM_BEZEICHNUNG  = " as p, ";
  private static final String                  SEQU_BEZEICHNUNG  = " as s, ";
  private static final String                  PRIM_ID           = " as pID, ";
  private static final String                  MITTE_ITIL        = " as sID, count(*) as anzahl, tblItil.masterTyp FROM tblBuendel, tblSearchresult";
  private static final String                  MITTE_OHNE_ITIL   = " as sID, count(*) as anzahl FROM tblBuendel, tblSearchresult";
  private static final String                  START_WHERE       = " WHERE tblSearchresult.SearchID = ? AND tblBuendel.BunID = tblSearchresult.BunID AND  tblBuendel.BunID = tblAuftraege.BunID AND tblAuftraege.Master <> 0";

  /**
   * Indexes into intParams for the "SetBuendelStatus" update; that command needs at least six int
   * parameters.
   */
  private static final int SET_STATUS_PROCESS_FLAG_POSITION  = 0;

  
  /**
   * New status value, also bound as parameter 1 of the status update.
   */
  private static final int SET_STATUS_STATUS_POSITION        = 1;

  
  /**
   * BunID of the ticket to change, bound as parameter 2.
   */
  private static final int SET_STATUS_BUNID_POSITION         = 2;

  
  /**
   * Mail type passed to AutoMailSender; values 4 and 16 also trigger mails for referenced slave
   * tickets.
   */
  private static final int SET_STATUS_MAILING_FLAG_POSITION  = 3;

  
  /**
   * User id passed to notifyResourceIfNeeded.
   */
  private static final int SET_STATUS_PROCESSOR_USRID_POSITION  = 4;

  
  /**
   * Acting user; zero or less runs the update in a privileged scope.
   */
  private static final int SET_CURRENT_USRID_POSITION  = 5;


  /**
   * Used to enable a PseudoUserName for all entries in the column "UserID"
   */
  private final boolean pseudoUsername;
  /**
   * Statements are kept in fields so close() can release them after the ResultSet has been
   * consumed.
   */
  private Statement                        st = null;
  private PreparedStatement                pst = null;
  private Connection                       con;
  /**
   * rsTyp -1 means "use the driver's default statement", and then rsConc is ignored; maxRows 0
   * means no row limit.
   */
  private int                              rsTyp, rsConc, maxRows = 0;
  /**
   * sqlQuery is overwritten by executeQuery with the text it finally runs, because the execution
   * lambdas read this field.
   */
  private String                           sqlQuery, name;
  private boolean                          isSearchCmd;

  //  parName und parValue gleichzeitig benutzen!
  private ArrayList<String>                parName = null;

  /**
   * Always the same length as parName; index i holds the value of the name at index i.
   */
  private ArrayList<Object>                parValue;

  
  /**
   * Non-null only when the command was built with intParamCount > 0; in that case parName and
   * parValue stay null and setObject cannot be used.
   */
  private int[]                            intParams = null;
  
  /**
   * Single string set by setString whatever its index; it goes to AutoMailSender as extra mail
   * data.
   */
  private String                           param;



  /** Indicator if this search command was notified to continue execution. It is set by the {@link LockController}. */
  private boolean notifiedByController;

  /**
   * Shared by all commands and keyed by search ID, so a new search, a cancel or a close can reach
   * a searcher started by another command object.
   */
  private static TypespecificIntMap<Searcher> searches = new TypespecificIntMap<Searcher>();

  /**
   * One lock queue for the whole server, limiting how many searches run at once.
   */
  private static LockController controller = new LockController();

  /**
   * Exactly one parameter style is set up: positional ints when intParamCount is positive,
   * otherwise the named-parameter lists.
   */
  public SpecialSqlCommand(Connection con, String commandName, String query, int rsType, int rsConcur, boolean isSearch, int intParamCount, boolean pseudoUsername) {
    this.pseudoUsername = pseudoUsername;
    this.con = con;
    sqlQuery = query;
    rsTyp = rsType;
    rsConc = rsConcur;
    isSearchCmd = isSearch;
    name = commandName;
    if (intParamCount > 0) {
      intParams = new int[intParamCount];
    } else {
      
      parName = new ArrayList<String>();
      parValue = new ArrayList<Object>();
    }
  }

  /**
   * Creates a new Command
   */
  public SpecialSqlCommand(Connection con, String commandName, String query, boolean isSearch, int intParamCount) {
    // Uses default statement type (-1) and no user-name mapping.
    this(con, commandName, query, -1, 0, isSearch, intParamCount, false);
  }

  public SpecialSqlCommand(Connection con, String commandName, String query, boolean isSearch, int intParamCount, boolean pseudoUsername) {
    // Same defaults as above, but with the caller's pseudoUsername choice.
    this(con, commandName, query, -1, 0, isSearch, intParamCount, pseudoUsername);
  }

  
  /**
   * Index is 1-based like JDBC, so setInt(1, x) writes intParams[0]; an index beyond intParamCount
   * throws.
   */
  @Override
  public void setInt (int intIndex, int x) {
    intParams[intIndex - 1] = x;
  }

  
  /**
   * The index is ignored; each call replaces the single stored string.
   */
  @Override
  public void setString (int objectIndex, String value) throws SQLException {
    param = value;
  }
  
  /**
   * Names are matched case-insensitively by storing them uppercased; setting an existing name
   * replaces its value in place, so the two lists stay aligned.
   */
  @Override
  public void setObject (String paramName, Object value) throws SQLException {
    // Example: setObject("where", a) then setObject("WHERE", b) leaves one entry "WHERE" holding
    // b.
    int searchInt;
    if ((searchInt = parName.indexOf(paramName.toUpperCase())) > -1) 
      parValue.set(searchInt, value);
    else {
      parName.add(paramName.toUpperCase());
      parValue.add(value);
    }
  }

  
  /**
   * Applied to the statement only when greater than zero.
   */
  @Override
  public void setMaxRows (int maxRs) {
    maxRows = maxRs;
  }

  
  /**
   * Search path: queue for a slot, run the search, then query its stored rows; otherwise run
   * UserFilter or a placeholder-expanded statement. Every result is wrapped so callers cannot
   * update it.
   */
  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public ResultSet executeQuery () throws SQLException {
    ResultSet rs = null;
    long start = System.currentTimeMillis();
    if (isSearchCmd) {

      try {
        // Locking on this command is required because searchEnded synchronizes on the same object
        // before calling notify, so the waiting thread can be woken.
        synchronized(this) {
          if (controller.mustLock(this)) {
            try {
              HDLogger.warn("Searcher busy, max concurrent searchers: " + LockController.MAX_THREADS + ", search requests active: " + controller.locks.size()+" (increase max memory for server to allow more concurrent search requests) ");
              // wait also returns on timeout or a spurious wakeup; only the controller's flag
              // shows that a slot was really handed over.
              this.wait(CLIENT_TIMEOUT);
              if (!notifiedByController) {
                HDLogger.warn("Searcher request interrupted, server is busy");
                throw new SQLException("Searcher is busy, please try again later.");
              }
            } catch (InterruptedException e) {
              throw new SQLException(e);
            }
          }
        }
        // The returned ID, not the one passed in PARAM1, is the one bound below.
        int searchID = performSearchAndStoreResult();
        // The TYP parameter is the two-digit tree code; after this the field holds SQL text, so
        // later calls on the same command run the built query directly.
        if (sqlQuery.equals("MetaTreeSearch")) {
          sqlQuery = buildTreeQuery((Integer)parValue.get(parName.indexOf("TYP")));
        }

        if (rsTyp != -1) {
          pst = con.prepareStatement(sqlQuery, rsTyp, rsConc);
        } else {
          pst = con.prepareStatement(sqlQuery);
        }
        pst.setQueryTimeout(getQueryTimeout());
        if (maxRows > 0) {
          pst.setMaxRows(maxRows);
        }
        // Fills the SearchID = ? placeholder, which START_WHERE and search queries have as
        // parameter 1.
        pst.setInt(1, searchID);
        try {
          rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() ->
          {
            return pst.executeQuery();
          });
        } catch (SQLException sqex) {
          HDLogger.warn(sqex);
          throw sqex;
        }
      } finally {
        // Frees the lock slot whether the search failed or not, letting the next queued command
        // run.
        controller.searchEnded(this);
      }
    } else {
      try {
        if (rsTyp != -1) {
          st = con.createStatement(rsTyp, rsConc);
        } else {
          st = con.createStatement();
        }
        st.setQueryTimeout(getQueryTimeout());
        // UserFilter ignores the stored query; the sign of int parameter 1 selects the query and
        // its absolute value is the row limit. Example: -5 selects the grouped query, limited to 5
        // rows.
        if (name.equals("UserFilter")) {
          int searchCount = intParams[0];
          boolean isLastSearch = true;
          if (searchCount < 0) {
            isLastSearch = false;
            searchCount *= -1;
          }
          if (isLastSearch) {
            // Non-deleted users with UsrID above 1, newest first.
            sqlQuery = "SELECT UsrID FROM tblUser WHERE geloescht = 0 AND UsrID > 1 ORDER BY UsrID DESC";
          } else {
            // Non-deleted users who are not on any ticket whose bundle status is in the range -1 <
            // Status < 300 and are not linked to a non-deleted resource, ordered by their lowest
            // AufID; users with no tickets get 0 and come first.
            sqlQuery = "SELECT UsrID FROM("+
                                "(SELECT tblUser.UsrID, 0 AS Expr FROM tblUser WHERE tblUser.geloescht = 0 AND tblUser.UsrID NOT IN (SELECT UsrID FROM tblAuftraege))"+
                                "UNION ALL "+ 
                                "(SELECT tblUser.UsrID, MIN(tblAuftraege.AufID) AS Expr FROM tblAuftraege INNER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID WHERE tblUser.geloescht = 0 GROUP BY tblUser.UsrID))tbl "+
                        "WHERE tbl.UsrID NOT IN ((SELECT tblAuftraege.UsrID FROM tblAuftraege INNER JOIN tblBuendel ON tblAuftraege.BunID = tblBuendel.BunID WHERE tblBuendel.Status > - 1 AND tblBuendel.Status < 300)"+
                                                  " UNION ALL "+ 
                                                  "(SELECT tblUser.UsrID FROM tblUser INNER JOIN tblRessourcenUser ON tblUser.UsrID = tblRessourcenUser.UsrID INNER JOIN tblRessourcen ON tblRessourcenUser.ResID = tblRessourcen.ResID WHERE tblRessourcen.geloescht = 0))"+
                         " GROUP BY tbl.UsrID "+
                         "ORDER BY MIN(tbl.Expr)";
          }
          st.setMaxRows(searchCount);
          rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() ->
          {
            return st.executeQuery(sqlQuery);
          });
        } else {
          if (maxRows > 0) {
            st.setMaxRows(maxRows);
          }
          // Stored in the field so the lambda below and the debug log see the expanded text.
          sqlQuery = getQuery();
          rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() ->
          {
            return st.executeQuery(sqlQuery);
          });
        }

        HDLogger.debug(sqlQuery);
      } catch (SQLException sqex) {
        HDLogger.warn(sqex);
        throw sqex;
      }
    }
    // Commands slower than one second are logged with their name and, for named-parameter
    // commands, every parameter value.
    if (System.currentTimeMillis() - start > 1000) {
      StringBuilder buf = new StringBuilder("Execution: ");
      buf.append(name).append(" duration: ").append(System.currentTimeMillis() - start).append("ms");
      if (parName != null) {
        for (int i = 0; i < parName.size(); i++) {
          buf.append("\n   ").append(parName.get(i)).append("-").append(parValue.get(i));
        }
      }
      HDLogger.warn(buf.toString());
    }
    // Any query that aliases a column as UserID, or a command built with pseudoUsername, gets the
    // UserID column mapped through UserNameMappingResultSet.
    if((sqlQuery != null && sqlQuery.contains(" as UserID")) || pseudoUsername){
      return new NoUpdateResultSet(new UserNameMappingResultSet(rs, "UserID"));
    }
    return new NoUpdateResultSet(rs);
  }

  /**
   * Reads WHERE, PARAM1 and the optional SEARCHIN parameter, registers a searcher under the ID
   * from PARAM1, and returns the ID chosen by the searcher. Example without SEARCHIN: PARAM1
   * "42;printer3" gives ID 42, search text "printer" and area 3.
   */
  private int performSearchAndStoreResult() throws SQLException {
    Searcher searcher = getSearcher();
    int searchID;
    // WHERE and PARAM1 must both have been set with setObject; a missing name makes indexOf return
    // -1 and get throws.
    String where = (String)parValue.get(parName.indexOf("WHERE"));
    String idString = (String)parValue.get(parName.indexOf("PARAM1"));
    int position;
    String searchIn = null;
    int columnIndex = parName.indexOf("SEARCHIN");
    if (columnIndex >= 0) {
      searchIn = (String) parValue.get(columnIndex);
    }
    position = idString.indexOf(';');
    if (where == null || where.length() == 0) {
      throw new SQLException("Empty Parameter");
    }
    // A WHERE starting with "YYY" selects the ITIL problem search: PARAM1 is "id;masterID" and the
    // first three characters of WHERE are removed.
    if (where.startsWith("YYY")) { 
      searchID = Integer.parseInt(idString.substring(0, position));
      registerSearch(searchID, searcher);
      String masterID = idString.substring(position + 1);
      searchID = searcher.prepareItilProblemSearch(con, searchID, masterID, where.substring(3));
    } else {
      int wo = -1;
      String searchQuery = null;
      // Without ';' PARAM1 is just the ID, and the area stays -1 with a null search text.
      if (position == -1) { 
        searchID = Integer.parseInt(idString);
      } else {
        searchID = Integer.parseInt(idString.substring(0, position));
        // With SEARCHIN set, the area comes from that parameter and all text after ';' is the
        // search text; otherwise the last character is the area digit and is cut off the text.
        if (searchIn != null) { 
          wo = Integer.parseInt(searchIn);
          searchQuery = idString.substring(position + 1, idString.length());
        } else {
          wo = Integer.parseInt(idString.substring(idString.length() - 1));
          searchQuery = idString.substring(position + 1, idString.length() -1);
        }
      }
      // Registering before prepareSearch cancels any unfinished searcher still working on the same
      // ID.
      registerSearch(searchID, searcher);
      searchID = searcher.prepareSearch(con, searchID, wo, searchQuery, where);
    }
    return searchID;
  }

  /**
   * Gets the searcher to get the search result from. Can be overridden.
   * 
   * @return the searcher.
   */
  protected SearcherImpl getSearcher() {
    return new SearcherImpl();
  }

  
  /**
   * "SetBuendelStatus" changes a ticket's status through the ticket manager and returns the order
   * controller version rather than a row count. Other commands run the expanded query, but direct
   * updates of tblAuftraege or tblBuendel are refused.
   */
  @Override
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  public int executeUpdate () throws SQLException {
    if (name.equals("SetBuendelStatus")) {
      // The scope is closed by try-with-resources, so the user context ends even when the update
      // throws.
      GUID id = intParams[SET_CURRENT_USRID_POSITION] <= 0 ? null : HDUsersAndGroups.getUserAccount(intParams[SET_CURRENT_USRID_POSITION]).getID(); 
      try (UserAccountScope scope = id == null? UserAccountScope.createPrivileged() : UserAccountScope.create(id)) {
        int mailType = intParams[SET_STATUS_MAILING_FLAG_POSITION];
        // Slave ticket IDs are collected during the update and mailed only after it has completed.
        boolean sendAutoMailsForSlaveTickets = mailType == 4 || mailType == 16;
        List<Integer> slaveTicketIDs = new ArrayList<Integer>();
        
        // Status ändern, wenn das der Fall sein soll
        if(intParams[SET_STATUS_PROCESS_FLAG_POSITION] > -1){
          // gelesenen Status berücksichtigen
          // Das mache ich hier bei den gelesen-Status, damit das unabhängig vom Workflow gemacht wird
          TicketVO t = TicketManager.getReaderForSystem().getTicket(intParams[SET_STATUS_BUNID_POSITION]);
          // Operator precedence groups this as (old 100 or 101 and new 103) or (new 100 and old
          // 103); the flag is passed on to the backdoor update.
          int resultStatus = intParams[SET_STATUS_STATUS_POSITION];
          int oldStatusID = t.getStatusID();
          boolean onlyReadUnreadChange = (oldStatusID == 100 || oldStatusID == 101) && resultStatus == 103 ||
              resultStatus == 100 && oldStatusID == 103;
          TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(intParams[SET_STATUS_BUNID_POSITION], new Callable<Object>()
          {
            @Override
            @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
            public Object call() throws Exception{
              // The ticket is read again inside the callable, so the check sees its state while
              // the backdoor runs the update.
              boolean isInquiry = TicketManager.getReaderForSystem().getTicket(intParams[SET_STATUS_BUNID_POSITION]).isInquiry();
              // For inquiries whose new status is at least 100 and below Status.CLOSED_MIN,
              // AutorisierenReaID is reset to -1 before the status itself is written.
              if(isInquiry && resultStatus >= 100 && resultStatus < Status.CLOSED_MIN) {
                PreparedStatement autorisierenReaIdPreparer = null;
                autorisierenReaIdPreparer = con.prepareStatement("UPDATE tblAuftraege SET AutorisierenReaID = -1 WHERE BunID = ?");
                try {
                  autorisierenReaIdPreparer.setInt(1, intParams[SET_STATUS_BUNID_POSITION]);
                  autorisierenReaIdPreparer.execute();
                } finally {
                  autorisierenReaIdPreparer.close();
                }
              }
              // The stored query must take status as parameter 1 and BunID as parameter 2.
              pst = con.prepareStatement(sqlQuery);
              pst.setQueryTimeout(getQueryTimeout());
              pst.setInt( 1, intParams[SET_STATUS_STATUS_POSITION] );
              pst.setInt( 2, intParams[SET_STATUS_BUNID_POSITION] );
              DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() ->
              {
                pst.execute();
                return null;
              });
              // A closing status is copied to every referenced sub-order ticket, each with its own
              // UPDATE of tblBuendel.
              if(intParams[SET_STATUS_STATUS_POSITION]>=Status.CLOSED_MIN){
                Auftrag ticket = ServerUtilities.getOpenOrderController().getAuftrag(intParams[SET_STATUS_BUNID_POSITION]);
                if(ticket instanceof AuftragWithReferences){
                  ArrayList<AuftragsReferenz> subOrderRefs = ((AuftragWithReferences)ticket).getSubOrderReferences();
                  if(subOrderRefs!=null){
                    try{
                      // The field is closed before it is reused, because close() only releases the
                      // statement the field holds at that time.
                      pst.close();
                    }
                    catch(Throwable e){
                      //ignore
                    }
                    pst = con.prepareStatement("UPDATE tblBuendel SET Status = ? WHERE BunID = ?");
                    for(AuftragsReferenz subOrderRef : subOrderRefs){
                      pst.setInt(1, intParams[SET_STATUS_STATUS_POSITION]);
                      pst.setInt(2, subOrderRef.getReferencedTicketId());
                      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() ->
                      {
                        pst.execute();
                        return null;
                      });
                      // Auto mails are sent for a referenced slave ticket only if the mail type requests it
                      // and the slave ticket does not take part in a workflow.
                      if (sendAutoMailsForSlaveTickets){
                        TicketVO slave = TicketManager.getReaderForSystem().getTicket(subOrderRef.getReferencedTicketId());
                        if (slave != null &&!slave.isSubTicketInWorkflow()) {
                          slaveTicketIDs.add(slave.getID());
                        }
                      }  
                    }
                  }
                }
              }
              return null;
            }}, onlyReadUnreadChange);
          }
            // Reached for every SetBuendelStatus call; when the process flag is -1 or lower, the
            // status is not changed but mails and resource notification still run.
            int ticketID = intParams[SET_STATUS_BUNID_POSITION];
          int processorID = intParams[SET_STATUS_PROCESSOR_USRID_POSITION];
          // The version is read before mails are sent and returned to the caller.
          int version = OpenOrderController.getCurrentVersion();
          AutoMailSender.sendIfNeeded(ticketID, mailType, param);
          ServerUtilities.getOpenOrderController().notifyResourceIfNeeded(ticketID, mailType, processorID);

          for (int slaveID : slaveTicketIDs) {
            AutoMailSender.sendIfNeeded(slaveID, mailType, param);
          }
          return version;
        }
    }
    // Plain updates: the statement is built the same way as in executeQuery, and the query is
    // expanded from named parameters.
    if (rsTyp != -1) {
      st = con.createStatement(rsTyp, rsConc);
    } else {
      st = con.createStatement();
    }
    st.setQueryTimeout(getQueryTimeout());
      String query = getQuery();
      // The case-insensitive match makes ticket-table updates fail here, so they have to go
      // through a path that knows the ticket ID.
      if(query.toLowerCase().contains("update tblauftraege") || query.toLowerCase().contains("update tblbuendel")){
	        throw new UnsupportedOperationException("Must add the ticketID to notify Ticketmanager");
      }
      return DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(new DatabaseTransactionUtils.ExecutableWithToleranceOfTransientExceptions<Integer>(){ @Override @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement") public Integer execute() throws SQLException {
        return st.executeUpdate(query);
      }
    }).intValue();
  }

  /**
   * Only "cancelSearchExecution" does anything: it cancels and unregisters the searcher under int
   * parameter 1. The result is false in every case.
   */
  @Override
  public boolean execute () throws SQLException {
    boolean success = false;
    if (name.equals("cancelSearchExecution")) {
    HDLogger.debug("try to cancel search "+new Date());
     registerSearch(intParams[0], null);
    }
    return success;
  }

  /**
   * Replaces each %NAME% with the value of parameter NAME, the name being uppercased. Example:
   * "SELECT * FROM t WHERE %WHERE%" with WHERE = "a = 1" gives "SELECT * FROM t WHERE a = 1".
   */
  private String getQuery () throws SQLException {
    StringBuffer finalSQL = new StringBuffer();
    int lastIndex = 0;
    int nextIndex = sqlQuery.indexOf('%');
    //Parameter wählen und mit Werten versehen
    while(nextIndex >= 0){
      finalSQL.append(sqlQuery.substring(lastIndex, nextIndex));
      lastIndex = nextIndex;
      nextIndex = sqlQuery.indexOf('%', lastIndex + 1);
      // A '%' with no closing '%' ends the loop, and the tail copy below keeps it as literal text.
      if(nextIndex >= 0){
        String teilstring = sqlQuery.substring(lastIndex + 1, nextIndex).toUpperCase();
        // Every placeholder must name a parameter set with setObject, otherwise the whole command
        // fails.
        if(parName.indexOf(teilstring) < 0) throw new SQLException("Parameter " + teilstring + " not found in Query\n" + sqlQuery);
        Object wert = parValue.get(parName.indexOf(teilstring));
        if(wert instanceof String) {
          String USERNAME_LIKE = "username like '";
          // A string value holding "username like '...%'" is replaced as a whole by a GUID list
          // from the user manager. Example: "username like 'smi%'" searches users for "smi" and
          // becomes "UserGUID in ('g1','g2')".
          int usernameIndex = ((String)wert).toLowerCase().indexOf(USERNAME_LIKE);
          int percentIndex = ((String)wert).lastIndexOf("%'");
          if(percentIndex > usernameIndex && usernameIndex  > -1) {
            String likeString = ((String)wert).substring(usernameIndex+USERNAME_LIKE.length(), percentIndex);
            SearchResult<GUID> searchResult = UserManager.getInstance().search(likeString, new ArrayList<>(), new ArrayList<>(), Integer.MAX_VALUE, new SearchID(hashCode()));
            if(searchResult.getEntries().size() > 0) {
              String result = searchResult.getEntries().stream().map(sre -> "'"+sre.getId()+"'").collect(Collectors.joining(","));
              wert = "UserGUID in ("+ result +")";
            } else {
              // Keeps the SQL valid while matching no rows.
              wert = "1 = 0"; //nothing found, make empty value
            }
          }
          finalSQL.append(wert);
        }
        else
          if(wert != null)
            finalSQL.append(wert.toString());
        // Null values leave the placeholder empty; scanning resumes after the closing '%'.
        lastIndex = nextIndex + 1;
        nextIndex = sqlQuery.indexOf('%', lastIndex);
      }
    }
    if (lastIndex < sqlQuery.length()) {
      finalSQL.append(sqlQuery.substring(lastIndex));
    }
    return finalSQL.toString();
  }

  /**
   * Cancels any unfinished searcher stored under the same ID, then stores the new one, or removes
   * the entry when searcher is null.
   */
  private void registerSearch (int searchID, Searcher searcher) {
    Searcher oldSearcher;
    if ((oldSearcher = searches.get(searchID)) != null && !oldSearcher.isFinished()) {
       oldSearcher.cancelSearch();
       try {
         // Pauses half a second after cancelling so the old search can stop before its ID is
         // reused; an interrupt during the pause is swallowed.
         Thread.sleep(500);
      } catch (Exception e) {
    }
       HDLogger.debug(searchID+" search canceled "+new Date());
    }
    if (searcher != null) {
      searches.put(searchID, searcher);
    } else {
      searches.remove(searchID);
    }
  }

  /**
   * Frees the lock slot again, which leaves the list unchanged if the slot is already gone, closes
   * both statements and ignores close failures. It then prunes finished searchers from the shared
   * map, whichever command started them.
   */
  @Override
  public void close() throws SQLException {
    controller.searchEnded(this);
    if (pst != null) {
      try {
        pst.close();
      } catch (Throwable e) {
        //ignore
      }
    }
    if (st != null) {
      try {
        st.close();
      } catch (Throwable e) {
        //ignore
      }
    }
    int[] ids = searches.getAllKeys();
    for (int i = 0; i < ids.length; i++) {
      Searcher searcher = searches.get(ids[i]);
      if (searcher != null && searcher.isFinished()) {
        searches.remove(ids[i]);
      }
    }
  }

  /**
   * Builds a grouped count query over the stored search results, with the tens digit of typ as the
   * first tree level and the units digit as the second; each digit must be 1 to 8. Example: 17
   * groups by resource name and then by ITIL name, joining tblRessourcen and tblItil.
   */
  private String buildTreeQuery (int typ) {
    /* typ ist zweistellig und codiert, welche Spalte nach welcher
     * gruppiert werden soll
     *      10's: 1 Ressource 2 Priorität 3 Klasse 4 Betreff 5 Gebäude 6 Gruppe 7 Itil Kategorie 8 Anwender
     *      1's:  selbe Codierung, zweite Gruppierung
     */

    //create merged column for use as userview
    if(colNamesBez[7].length() == 0){
      // Slot 7 is a static array entry, so the user-view expression is computed once per server
      // and then shared by all commands.
      if(ServerUtilities.HD_db_Typ == ServerUtilities.SQL_SERVER_DB){
        colNamesBez[7] = "ISNULL(" + ServerUtilities.getOpenOrderController().getUserViewField() + ", '')";
        sortOrderMS[7] = colNamesBez[7];
      }
      else if(ServerUtilities.HD_db_Typ == ServerUtilities.MYSQL_DB){
        colNamesBez[7] = "COALESCE(" + ServerUtilities.getOpenOrderController().getUserViewField() + ", '')";
        sortOrderMysql[7] = colNamesBez[7];
      }
      else{
        colNamesBez[7] = ServerUtilities.getOpenOrderController().getUserViewField();
        sortOrderOra[7] = "NVL(" + ServerUtilities.getOpenOrderController().getUserViewField() + ",' ')";
      }
    }
    int primTyp = typ / 10;
    int sequTyp = typ % 10;
    StringBuffer finalSQL = new StringBuffer(PREFIX);
    finalSQL.append(colNamesBez[primTyp - 1]).append(PRIM_BEZEICHNUNG).append(colNamesBez[sequTyp - 1]).append(SEQU_BEZEICHNUNG)
            .append(COL_NAMES_ID[primTyp - 1]).append(PRIM_ID).append(COL_NAMES_ID[sequTyp - 1])
            .append((primTyp == 7 || sequTyp == 7) ? MITTE_ITIL : MITTE_OHNE_ITIL);
    // The comma-joined tables are linked to tblAuftraege by equality conditions appended after
    // START_WHERE.
    if(primTyp == 1 || sequTyp == 1){
      finalSQL.append(", tblRessourcen");
    }
    if(primTyp == 2 || sequTyp == 2){
      finalSQL.append(", tblPrioritaeten");
    }
    if(primTyp == 3 || sequTyp == 3){
      finalSQL.append(", tblKlasse");
    }
    if(primTyp == 7 || sequTyp == 7){
      finalSQL.append(", tblItil");
    }
    boolean needJoinToUser = false, needJoinToGebaeude = false, needJoinToBenutzerGruppe = false;
    // Codes 5 and 6 reach tblGebaeude and tblBenutzerGruppe through the user, so they need the
    // user join; code 8 needs it only when the user view field comes from tblUser, which is what
    // isUserViewField reports.
    if(primTyp == 5 || primTyp == 6 || sequTyp == 5 || sequTyp == 6){
      needJoinToUser = true;
      if(primTyp == 5 || sequTyp == 5){
        needJoinToGebaeude = true;
      }
      if(primTyp == 6 || sequTyp == 6){
        needJoinToBenutzerGruppe = true;
      }
    }
    else if(primTyp == 8 || sequTyp == 8){
      if(ServerUtilities.getOpenOrderController().isUserViewField()) {
    	  needJoinToUser = true;
      }
    }
    // The outer joins are written directly after tblAuftraege because they start from its UsrID.
    finalSQL.append(", tblAuftraege");
    if(needJoinToUser){
      finalSQL.append(" LEFT OUTER JOIN tblUser tblUser ON tblAuftraege.UsrID = tblUser.UsrID ");
    }
    if(needJoinToGebaeude){
      finalSQL.append(" LEFT OUTER JOIN tblGebaeude tblGebaeude ON tblUser.GebID = tblGebaeude.GebID ");
    }
    if(needJoinToBenutzerGruppe){
      finalSQL.append(" LEFT OUTER JOIN tblBenutzerGruppe tblBenutzerGruppe ON tblUser.BgrID = tblBenutzerGruppe.BgrID ");
    }
    finalSQL.append(START_WHERE);
    if(primTyp == 1 || sequTyp == 1){
      finalSQL.append(" AND tblAuftraege.ResID = tblRessourcen.ResID");
    }
    if(primTyp == 2 || sequTyp == 2){
      finalSQL.append(" AND tblAuftraege.PriID = tblPrioritaeten.PriID");
    }
    if(primTyp == 3 || sequTyp == 3){
      finalSQL.append(" AND tblAuftraege.KlaID = tblKlasse.KlaID");
    }
    if(primTyp == 7 || sequTyp == 7){
      finalSQL.append(" AND tblAuftraege.ItiID = tblItil.ItiID");
    }
    String[] sortArray;
    // The database type picks the sort array; anything that is neither Oracle nor MySQL uses the
    // SQL Server array.
    if(ServerUtilities.HD_db_Typ == ServerUtilities.ORACLE_DB){
      sortArray = sortOrderOra;
    }
    else if(ServerUtilities.HD_db_Typ == ServerUtilities.MYSQL_DB){
      sortArray = sortOrderMysql;
    }
    else{
      sortArray = sortOrderMS;
    }
    // Example for 17 on SQL Server: "tblRessourcen.ResBezeichnung, tblRessourcen.ResID,
    // tblItil.masterTyp, tblItil.ItilBezeichnung, tblItil.ItiID".
    String strOrder = sortArray[primTyp - 1] + SORT_ORDER_ID[primTyp - 1] + ", " + sortArray[sequTyp - 1] + SORT_ORDER_ID[sequTyp - 1];
    String strGroup = colNamesBez[primTyp - 1] + COL_NAMES_ID_GROUP[primTyp - 1] + ", " + colNamesBez[sequTyp - 1] + COL_NAMES_ID_GROUP[sequTyp - 1];
    finalSQL.append(" GROUP BY ").append(strGroup).append(" ORDER BY ").append(strOrder);
    return finalSQL.toString();
  }

  /**
   * The Lock system to avoid server getting non responsive while processing the search requests. The number of concurrent
   * search commands depends on the server max memory (one per 60 megabytes). We allow at least 1 search and at most 20,
   * if there are more requests then these are queued.
   */
  private static class LockController {
    
    /**
     * Holds the running commands and then the waiting ones in arrival order; the first MAX_THREADS
     * entries are the ones allowed to run. MAX_THREADS is max memory divided by 60 MB, rounded and
     * clamped to 1..20, so a 512 MB heap gives 9.
     */
    private List<SpecialSqlCommand> locks = new ArrayList<SpecialSqlCommand>();
    
    //60 megabytes per search
    private static final int MAX_THREADS = (int) Math.min(20, Math.max(1, Math.round(Runtime.getRuntime().maxMemory() / ((double)60 * 1024 * 1024))));
    
    
    /**
     * Adds the command in every case and returns true when the list already held MAX_THREADS
     * entries, meaning the caller must wait.
     */
    public synchronized boolean mustLock(SpecialSqlCommand threadLock)
    {
      try {
        return locks.size() >= MAX_THREADS;
      } finally {
        locks.add(threadLock);
      }
    }

    
    /**
     * After removing a command, the entry that has just moved into position MAX_THREADS - 1 is
     * flagged and notified. Example with a limit of 2 and [A,B,C]: when A ends, C moves into index
     * 1 and is woken.
     */
    public synchronized void searchEnded(SpecialSqlCommand monitor)
    {
      locks.remove(monitor);
      if(locks.size() >= MAX_THREADS)
      {
        monitor = locks.get(MAX_THREADS - 1);
        synchronized(monitor)
        {
          monitor.notifiedByController = true;
          monitor.notify();
        }
      }
    }

  }

}
