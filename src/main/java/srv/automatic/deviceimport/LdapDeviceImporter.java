/*
 * Imports device entries from an LDAP directory into the asset store and builds the user-reference
 * maps that such imports rely on. The constructor opens the shared context through LdapUtilities.
 * replaceOwnKey maps directory reference values to helpdesk user ids, and doImport maps attributes
 * of matching entries to asset fields, then creates or updates assets or buffers preview rows for
 * a listener. Both searches page 500 entries at a time. If the server rejects paging before any
 * search has run, the context is reopened and the whole run repeats without paging, and the new
 * context replaces ctxLDAP. cleanup closes and clears that context.
 */
package srv.automatic.deviceimport;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import srv.automatic.GeraeteImporter;
import srv.automatic.LdapFormatHandler;
import srv.automatic.LdapUtilities;

public class LdapDeviceImporter extends AbstractDeviceImporter
{

  /**
   * Page size sent with every PagedResultsControl, so each search request returns at most 500
   * entries before the server hands back a cookie.
   */
  private static final int PAGE_SIZE = 500;

  /**
   * Opened by the constructor and replaced when a call falls back to unpaged search. cleanup sets
   * it to null, so no search can run after cleanup.
   */
  private InitialLdapContext ctxLDAP = null;

  /**
   * Kept so that the unpaged fallback can open a fresh context with the same connection settings.
   */
  private LdapConnectionInfo ldapConn;

  /**
   * Supplies the error text used when a user-reference setting is missing.
   */
  private static final I18nMessages I18N = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources", DbDeviceImporter.class );

  /**
   * The context is opened right away, and a NamingException propagates, so construction fails if
   * the directory cannot be reached.
   */
  public LdapDeviceImporter( LdapConnectionInfo ldapConn ) throws NamingException
  {
    this.ldapConn = ldapConn;
    ctxLDAP = getDirContextInternal( ldapConn );
  }

  /**
   * Called from the constructor, so an override runs before any subclass fields are initialised.
   */
  public InitialLdapContext getDirContextInternal( LdapConnectionInfo ldapConn ) throws NamingException
  {
    return LdapUtilities.getDirContext( ldapConn );
  }

  /**
   * Ersetzt die Eigenen User-Keys
   *
   * @param userHm Map aus der die Eigenen Keys ersetzt werden
   * @param objKlasse Objekt Klasse deren Eintraege angefordert werden
   * @param keyAttr Name des Referenz-Attribut im LDAP-Datensatz
   * @param userNameAttr Name des User-Namen Attribut im LDAP-Datensatz
   * @param filter Filter der ldap-Objektmenge
   * @return Map in der die Objekt-Keys ersetzt wurden
   */
  @Override
  public HashMap<String, Integer> replaceOwnKey( HashMap<String, Integer> userHm, String objKlasse, String keyAttr,
                                                 String userNameAttr, String filter ) throws DeviceImportingException
  {
    try
    {
      // All three attribute and class names must be present and non-empty, otherwise the mapping
      // cannot be built.
      if( keyAttr == null || objKlasse == null || userNameAttr == null || keyAttr.isEmpty() || objKlasse.isEmpty() || userNameAttr.isEmpty() )
        throw new DeviceImportingException( new IllegalArgumentException( I18N.getMsg( "dataImport.userImport.noUserReference" ) ) );

      HashMap<String, Integer> newHm = new HashMap<>();

      LdapSearchOptions lso = new LdapSearchOptions();
      lso.ctx = ctxLDAP;
      // The filter yields one or more base names, and each is searched in turn by
      // executeReplaceOwnKey.
      lso.searchContextValues = LdapUtilities.getSearchContext( lso.ctx, filter );
      String[] atts;
      // "dnX" means the entry's own DN is the reference, so only the user-name attribute is
      // requested; otherwise the reference attribute is requested as well.
      if( keyAttr.equals( "dnX" ) )
      {
        lso.spezDN = true;
        atts = new String[] { userNameAttr };
      }
      else
        atts = new String[] { userNameAttr, keyAttr };
      lso.sc = LdapUtilities.getSearchControls( atts );
      try
      {
        executeReplaceOwnKey( userHm, newHm, objKlasse, keyAttr, userNameAttr, lso );
      }
      catch( OperationNotSupportedException onse )
      {
        logger.error( onse );
        // Fallback happens only if the first search never returned. If paging fails after at least
        // one page, the error is only logged and the partly filled map is returned.
        if( lso.searchExecutions == 0 )
        {
          // seems that ldap cannot handle paged search so disable it and search without paging
          try
          {
            // The old context is discarded, so any error while closing it is ignored.
            lso.ctx.close();
          }
          catch( Throwable th )
          {
          }
          lso.pagedSearch = false;
          // The new context becomes ctxLDAP, but a later call builds new options with pagedSearch
          // true and tries paging again on it.
          lso.ctx = LdapUtilities.getDirContext( ldapConn );
          ctxLDAP = lso.ctx;
          // Retrying with the same newHm is possible because no search returned before the
          // failure, so nothing was added yet.
          executeReplaceOwnKey( userHm, newHm, objKlasse, keyAttr, userNameAttr, lso );
        }
      }

      return newHm;
    }
    catch( Exception exc )
    {
      // Any failure, including one in the unpaged retry, reaches the caller as a
      // DeviceImportingException.
      throw new DeviceImportingException( exc );
    }
  }

  /**
   * For each search context, pages through all entries of objKlasse and keeps those whose single
   * user-name value, after normalisation, is a key in userHm. For each such entry it records a
   * reference-to-user-id pair in newHm: either the entry's absolute DN or every value of keyAttr.
   */
  @SuppressFBWarnings( value = "LDAP_INJECTION", justification = "custom ldap query is expected" )
  private void executeReplaceOwnKey( HashMap<String, Integer> userHm, HashMap<String, Integer> newHm, String objKlasse,
                                     String keyAttr, String userNameAttr, LdapSearchOptions lso )
    throws NamingException, IOException
  {
    NamingEnumeration<SearchResult> enumeration;
    SearchResult sr;
    Attributes attrs = null;
    String fremdKey;
    String userName;
    String searchContext;
    String addString = null;
    byte[] cookie;
    Control[] controls;

    for( String searchContext2 : lso.searchContextValues )
    {
      searchContext = searchContext2;
      searchContext = removeBlanks( searchContext );
      // Search results carry names relative to the base, so the suffix rebuilds the full DN: base
      // "ou=pcs,dc=x" and entry "cn=pc1" give "cn=pc1,ou=pcs,dc=x". An empty base gives null, and
      // the name is then used unchanged.
      addString = searchContext.length() > 0 ? "," + searchContext : null;
      // Reset for each base so that the do/while loop ends after that base's last page.
      cookie = null;
      if( lso.pagedSearch )
        lso.ctx.setRequestControls( new Control[] { new PagedResultsControl( PAGE_SIZE, true ) } );
      do
      {
        // The same filter is sent for every page; only the request controls carry the paging
        // position.
        enumeration = lso.ctx.search( searchContext, "objectClass=" + objKlasse, lso.sc );
        // Counted only after search returns, so a value of zero tells the caller that the very
        // first request failed.
        lso.searchExecutions++;
        // der Search detailliert durchsuchen
        while (LdapUtilities.enumerationHasMore(enumeration))
        {
          fremdKey = null;
          userName = null;
          sr = enumeration.nextElement();
          // Attribute holen
          attrs = sr.getAttributes();
          // Values holen
          Attribute attr = attrs.get( userNameAttr );
          // Missing or multi-valued user-name attributes leave userName null, and such entries are
          // skipped by the check below.
          if( attr != null && attr.size() == 1 )
            userName = attr.get().toString();
          userName = GeraeteImporter.normalizeName( userName );
          Integer realUserId;
          // Entries whose normalised name has no helpdesk user are ignored silently.
          if( userName != null && (realUserId = userHm.get( userName )) != null )
          {
            if( lso.spezDN )
            {
              fremdKey = sr.getName();
              if( addString != null )
                fremdKey += addString;
              if( logger.isDebug() )
                logger.debug( "User mapping: '" + userName + "' -> '" + realUserId + "' ref '" + fremdKey + "'" );
              putKontrolle( newHm, fremdKey, realUserId );
            }
            else
            {
              // Take the reference from the LDAP entry
              attr = attrs.get( keyAttr );
              if( attr != null )
              {
                // Each value of a multi-valued reference attribute becomes its own key, all
                // pointing to the same user id.
                for( int i = 0; i < attr.size(); i++ )
                {
                  if( logger.isDebug() )
                  {
                    logger.debug("User mapping: '" + userName + "' -> '" + realUserId + "' ref '"
                                 + attr.get(i).toString() + "'");
                  }
                  putKontrolle( newHm, attr.get( i ).toString(), realUserId);
                }
              }
            }
          }
        }
        // close der Enumeration
        try
        {
          // Errors while closing are ignored; the response controls are read from the context
          // afterwards.
          enumeration.close();
        }
        catch( Exception e )
        {
        }
        if( lso.pagedSearch )
        {
          // The cookie from the server's paging response decides whether another page follows. A
          // null cookie ends the loop for this base.
          controls = lso.ctx.getResponseControls();
          if( controls != null )
          {
            for( Control control : controls )
            {
              if( control instanceof PagedResultsResponseControl )
              {
                PagedResultsResponseControl prrc = (PagedResultsResponseControl)control;
                cookie = prrc.getCookie();
              }
            }
          }

          // The next request resumes after the page just read. In unpaged mode this block is
          // skipped, the cookie stays null, and each base is searched once.
          lso.ctx.setRequestControls( new Control[] { new PagedResultsControl( PAGE_SIZE, cookie, true ) } );
        }
      }
      while( cookie != null );

    }
  }

  /**
   * Requests the user-name attribute first, unless users are ignored, followed by each mapped
   * source column once. "dnX" is skipped because it is filled from the DN rather than read as an
   * attribute. For example, nameRef "owner" with columns owner, cn and dnX requests ["owner",
   * "cn"].
   */
  @Override
  public List<Map<String, String>> doImport( DataImportJob dataImportJob, HashMap<String, Integer> userHm, Connection conHD, DeviceImportConfigInfo importConfig,
                                             String name, String filter, int newVersID, int gerTyp, MappingHandler mappingHandler, String nameRef, boolean indirekt,
                                             AbstractDeviceImporter.RowAddedListener listener ) throws Exception
  {
    ArrayList<MappingHandler.MappedColumn> requiredAttributes = mappingHandler.getListOfColumnsToSelect( new String[0] );
    List<String> attributeNames = new ArrayList<>();
    if( !importConfig.isIgnoreUser() )
    {
      attributeNames.add( nameRef );
    }

    for( MappingHandler.MappedColumn attribute : requiredAttributes )
    {
      String colName = attribute.getSourceColumnName();
      if( !attributeNames.contains( colName ) && !"dnX".equals( colName ) )
        attributeNames.add( colName );
    }

    LdapSearchOptions lso = new LdapSearchOptions();
    lso.sc = LdapUtilities.getSearchControls( attributeNames.toArray( new String[attributeNames.size()] ) );
    lso.ctx = ctxLDAP;
    lso.searchContextValues = LdapUtilities.getSearchContext( lso.ctx, filter );
    lso.indirekt = indirekt;

    List<Map<String, String>> result = null;
    try
    {
      result = executeDoImport( dataImportJob, userHm, importConfig, nameRef, lso, requiredAttributes, listener, conHD, name, newVersID,
                                importConfig.isIgnoreUser() );
    }
    catch( OperationNotSupportedException onse )
    {
      logger.error( onse );
      // A failure after the first page is only logged, and null is returned, which is the same
      // value a completed full import returns.
      if( lso.searchExecutions == 0 )
      {
        // seems that ldap cannot handle paged search so disable it and search without paging
        try
        {
          lso.ctx.close();
        }
        catch( Throwable th )
        {
        }
        lso.pagedSearch = false;
        lso.ctx = LdapUtilities.getDirContext( ldapConn );
        ctxLDAP = lso.ctx;
        result = executeDoImport( dataImportJob, userHm, importConfig, nameRef, lso, requiredAttributes, listener, conHD, name, newVersID,
                                  importConfig.isIgnoreUser() );
      }
    }
    return result;
  }

  /**
   * Counts every entry found. Entries that match a user, or all entries when users are ignored,
   * are turned into a map from internal column name to value. Without a listener, each map creates
   * a new asset or updates the one already imported from the same DN under importName. With a
   * listener, maps are buffered as preview rows and returned after the first page.
   */
  @SuppressFBWarnings( value = { "SQL_INJECTION_JDBC", "LDAP_INJECTION" }, justification = "internally created statement, custom ldap query is expected" )
  private List<Map<String, String>> executeDoImport( DataImportJob dataImportJob, HashMap<String, Integer> userHm, DeviceImportConfigInfo importConfig, String nameRef,
                                                     LdapSearchOptions lso, ArrayList<MappingHandler.MappedColumn> requiredAttributes,
                                                     AbstractDeviceImporter.RowAddedListener listener, Connection conHD, String importName, int newVersID,
                                                     boolean ignoreUser ) throws Exception
  {
    String searchContext;
    String addString = null;
    byte[] cookie = null;
    Attributes attrs = null;
    NamingEnumeration<SearchResult> enumeration = null;
    Control[] controls;
    List<Integer> userIds = new ArrayList<>();
    // The configured import source is used as the objectClass in the search filter.
    String importSourceClass = importConfig.getImportSource();

    int gerType = importConfig.getGerTyp();

    for( String searchContext2 : lso.searchContextValues )
    {
      searchContext = searchContext2;

      searchContext = removeBlanks( searchContext );
      addString = searchContext.length() > 0 ? "," + searchContext : null;

      logger.info( "searchContext: '" + searchContext + "' objectClass '" + importSourceClass + "' Username-Attribut '" + nameRef + "'" );
      cookie = null;

      if( lso.pagedSearch )
        lso.ctx.setRequestControls( new Control[] { new PagedResultsControl( PAGE_SIZE, true ) } );
      do
      {
        enumeration = lso.ctx.search( searchContext, "objectClass=" + importSourceClass, lso.sc );
        lso.searchExecutions++;

        List<Map<String, String>> exampleBuffer = new ArrayList<>();

        // der Search detailliert durchsuchen
        while (LdapUtilities.enumerationHasMore(enumeration))
        {
          available++;
          dataImportJob.incrementDataCount();

          SearchResult sr = enumeration.nextElement();

          Attribute atta = null;
          // Attribute holen
          attrs = sr.getAttributes();
          String dnString = sr.getName();
          if( addString != null )
            dnString += addString;
          Attribute nameAttr = ignoreUser ? null : attrs.get( nameRef );

          // DNs are cut to 250 characters. The cut value is what is stored for "dnX" and what is
          // searched to find an existing asset.
          if( dnString.length() > 250 )
            dnString = dnString.substring( 0, 250 );

          // With users ignored, the count is 1, so the loop below runs once with a null name.
          // Without a name attribute, or with an empty one, the entry falls through to the error
          // branch.
          int datensatzCount = nameAttr == null ? 1 : nameAttr.size();
          if( (ignoreUser || nameAttr != null) && datensatzCount > 0 )
          {
            userIds.clear();
            // Each value of the name attribute is looked up, and only the known ones are kept.
            // With values "a" and "b" where only "b" is known, userIds holds b's id, and that
            // becomes the owner.
            for( int i = 0; i < datensatzCount; i++ )
            {
              String test = ignoreUser ? null : nameAttr.get( i ).toString();
              if( !lso.indirekt )
                test = GeraeteImporter.normalizeName( test );
              Integer uId = userHm.get( test );
              if( uId != null )
                userIds.add( uId );
            }

            if( userIds.size() > 0 || ignoreUser )
            {
              // Only the first matching user becomes the owner; with users ignored, the owner is
              // null.
              Integer userId = ignoreUser ? null : userIds.get(0);
              Map<String, String> assetKeyToValue = new HashMap<>();
              for( int i = 0; i < requiredAttributes.size(); i++ )
              {
                String attrName = (requiredAttributes.get(i).getSourceColumnName());
                String attrKey = (requiredAttributes.get(i).getInternalColumnName());
                try
                {
                  if( "dnX".equals( attrName ) )
                  {
                    assetKeyToValue.put(attrKey, dnString );
                  }
                  else if( (atta = attrs.get( attrName )) != null )
                  {
                    // allowsMultiRows returns true in MappedColumn, so any attribute without
                    // exactly one value is joined with a newline after each value. Values x and y
                    // give "x\ny\n", and zero values give "". A single value is passed through
                    // LdapFormatHandler along with its attribute name.
                    if( requiredAttributes.get(i).allowsMultiRows() && atta.size() != 1 )
                    {
                      // Alle Werte sammeln
                      int countMemo = atta.size();
                      StringBuffer buf = new StringBuffer();
                      for( int n = 0; n < countMemo; n++ )
                      {
                        buf.append( atta.get( n ) ).append( '\n' );
                      }
                      assetKeyToValue.put( attrKey, buf.toString() );
                    }
                    else
                    {
                      assetKeyToValue.put(attrKey, LdapFormatHandler.handleLdapFormatWithDateAsLong(attrName,
                                                                                                    atta.get()
                                                                                                        .toString()));
                    }
                  }

                  // Values are cut to the column's maximum length. Columns from
                  // getListOfColumnsToSelect use 100, so a 130-character value keeps its first 100
                  // characters.
                  String value = assetKeyToValue.get(attrKey);
                  if (value != null && value.length() > requiredAttributes.get(i).getMaxValueLength())
                      assetKeyToValue.put(attrKey, value.substring(0, requiredAttributes.get(i).getMaxValueLength()));
                }
                catch( Throwable th )
                {
                  // A failing column is logged and left out, and the rest of the row is still
                  // built.
                  logger.error( th );
                }
              }

              // Without an asset name, the row counts as an error and is neither stored nor
              // buffered.
              if (assetKeyToValue.get(AssetFields.FIELD_NAME.getKey()) == null)
              {
                dataImportJob.incrementErrorsCount();
                logger.info( "Daten inkonsistent für '" + dnString + "' - kein username" );
                continue;
              }

              if( listener == null )
              {
                // The asset manager calls run in a privileged scope that try-with-resources closes
                // after each entry.
                try (UserAccountScope scope = UserAccountScope.createPrivileged())
                {
                  AssetManager manager = AssetManager.getInstance();
                  IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();

                  // An asset counts as existing when both its import name and its imported-from DN
                  // match this entry.
                  AndSearchExpression and = new AndSearchExpression();
                  and.add(new SearchCondition(AssetFields.FIELD_IMPORT_NAME.getKey(), SearchCondition.SearchTermOperator.Equals, importName));
                  and.add(new SearchCondition(AssetFields.FIELD_IMPORTED_FROM_COLUMN.getEntrySearchKey(), SearchCondition.SearchTermOperator.Equals, dnString));

                  SearchCommand command = new SearchCommand(new SearchExpression[]{ and });
                  Set<GUID> results = searchEngine.simpleSearch(command);

                  String locationString = assetKeyToValue.get(AssetFields.FIELD_LOCATION.getKey());
                  Integer gebID = null;
                  try
                  {
                    // The location is used as a building id only if it parses as an integer. A
                    // missing value also throws NumberFormatException, which leaves gebID null.
                    gebID = Integer.valueOf(locationString);
                  }
                  catch(NumberFormatException e)
                  {
                    // ok
                  }

                  if (results.isEmpty())
                  {
                    try
                    {
                      MutableAssetData dataToSet = createAssetDataFromData(importName, gerType, assetKeyToValue, dnString, userId, gebID, newVersID);

                      // An asset is created only when more than one field would be set.
                      if (dataToSet.getIncludedFields().size() > 1)
                      {
                        manager.createAsset(dataToSet, Collections.emptyList(), true);
                        newImports++;
                        dataImportJob.incrementAddedCount();
                      }
                    }
                    catch (Exception exc)
                    {
                      HDLogger.error(exc);
                      dataImportJob.incrementErrorsCount();
                    }
                  }
                  else if (results.size() == 1)
                  {
                    try
                    {
                      GUID g = results.stream().findFirst().get();
                      MutableAssetData dataToSet = createAssetDataFromData(importName, gerType, assetKeyToValue, dnString, userId, gebID, newVersID);

                      // An archived asset from an earlier run is restored before the update, so it
                      // reappears.
                      if (manager.getAsset(g).isArchived())
                        manager.unarchiveAsset(g);

                      manager.updateAsset(g, dataToSet, Collections.emptyList(), true);
                      dataImportJob.incrementUpdatedCount();
                      updates++;
                    }
                    catch (Exception exc)
                    {
                      HDLogger.error(exc);
                      dataImportJob.incrementErrorsCount();
                    }
                  }
                  else
                  {
                    // should never be true
                    HDLogger.error("more than one device found for unique id: " + dnString);
                  }
                }
              }
              else
              {
                // Preview mode: rows are only collected. The listener decides from the row count
                // whether to stop, and break leaves the entry loop.
                exampleBuffer.add(assetKeyToValue);
                if( listener.finishedWithRowCount( exampleBuffer.size() ) )
                  break;
              }
            }
            else
            {
              // The entry has user names, but none of them is known to the helpdesk.
              dataImportJob.incrementErrorsCount();
              logger.info( "Keine User für '" + dnString + "' gefunden" );
            }
          }
          else
          {
            // The entry has no values for the user-name attribute.
            dataImportJob.incrementErrorsCount();
            logger.info( "Kein Eintrag für Attribut '" + nameRef + "' in '" + dnString + "'" );
          }
        }
        // close der Enumeration
        try
        {
          enumeration.close();
        }
        catch( Exception e )
        {
        }
        // Preview returns right after the first page of the first base, converting the buffer with
        // createEntrys, so the paging cookie is never read.
        if( listener != null )
          return createEntrys( exampleBuffer, requiredAttributes );
        // controls auslesen
        if( lso.pagedSearch )
        {
          controls = lso.ctx.getResponseControls();
          if( controls != null )
          {
            for( Control control : controls )
            {
              if( control instanceof PagedResultsResponseControl )
              {
                PagedResultsResponseControl prrc = (PagedResultsResponseControl)control;
                cookie = prrc.getCookie();
              }
            }
          }

          lso.ctx.setRequestControls( new Control[] { new PagedResultsControl( PAGE_SIZE, cookie, true ) } );
        }
      }
      while( cookie != null );
    }
    // A full import returns null; its results are the stored assets and the job counters.
    return null;

  }

  @Override
  public void cleanup()
  {
    try
    {
      // Close errors are ignored. Afterwards ctxLDAP is null, so this importer cannot search
      // again.
      ctxLDAP.close();
    }
    catch( Throwable th )
    {
    }
    ctxLDAP = null;
  }

  /**
   * Per-call search state passed to the execute methods. It lets the fallback turn paging off and
   * swap the context while the execution counter shows whether any search has already returned.
   */
  private class LdapSearchOptions
  {
    /**
     * Search execution counter.
     */
    private int searchExecutions = 0;

    /**
     * True if search can use paged search.
     */
    private boolean pagedSearch = true;

    /**
     * Boolean; Indirekte Userzuordnungen
     */
    private boolean indirekt = false;

    /**
     * true if dn is used as reference to user.
     */
    private boolean spezDN = false;

    /**
     * ctx
     */
    private InitialLdapContext ctx;

    /**
     * Searchcontrols.
     */
    private SearchControls sc;

    /**
     * Values for search context.
     */
    private String[] searchContextValues;
  }
}
