/*
 * Sets up and publishes the ticket search indexes: a main index of ticket ids and a second index
 * of slave info under the "aufid" tag. The init method registers the data cache's tags, makes
 * "statusid" the primary tag, adds the ticket id tag and the ticket tags matcher, joins user
 * search tags for owner and last editor, and then loads the data. Both engines are stored under
 * the instance lock and waiters are woken in a finally block, so threads blocked in the getters
 * are released even if setup throws. The init method may run only once per instance.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.usersandgroups.HelpDeskReindexKeyGenerator;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

public class TicketSearchEngine
{

  private String createReindexKey()
  {
    return HelpDeskReindexKeyGenerator.createReindexKey( false );
  }

  /**
   * Initializes the search engines with the given data cache.
   * 
   * @param cache to use
   * @throws IOException if SearchIndex cannot be created
   */
  public void init( TicketSearchDataCache cache ) throws IOException
  {

    if( cache == null )
    {
      throw new IllegalArgumentException( "search data cache must not be null" );
    }

    // The cache field is set inside the try block, so even a failed first init blocks any later
    // call.
    if( searchDataCache != null )
    {
      throw new IllegalStateException( "search data cache is already set" );
    }
    String reindexKey = createReindexKey();
    IndexSearchEngine<Integer> searchEngine = new IndexSearchEngine<>( "ticketsearch", reindexKey, false,
                                                                       Integer.class, false );
    IndexSearchEngine<SlaveInfo> bunIdSearchEngine = new IndexSearchEngine<>( "ticketids",
                                                                              reindexKey, false, SlaveInfo.class,
                                                                              false );
    try
    {
      // Set first because the slave info data further down is read from this field.
      searchDataCache = cache;

      for( SearchTag tag : cache.getSearchTags() )
      {
        searchEngine.addTag( tag );
      }
      // Must come before the TicketIdMatcher is created, since its constructor fetches the
      // "statusid" tag from this engine.
      searchEngine.setPrimaryTag( searchEngine.getTag( "statusid" ) );
      searchEngine.addTag( new TicketIdMatcher( searchEngine ) );
      searchEngine.addTokenMatcher( new TicketTagsMatcher( searchEngine ) );

      //@formatter:off
      Set<String> userFields = UserManager.getInstance().getSearchEngine()
                                          .getTags()
                                          .stream()
                                          .filter( tag -> tag.isSuggestedTag() )
                                          .map( tag -> tag.getTag() )
                                          .collect( Collectors.toSet() );
      //@formatter:on
      // the allowed actions of users are not joined into the ticket search
      userFields.remove( "allowedactions" );
      // Owner and last editor ids are joined to the user index using every suggested user tag
      // except allowedactions.
      JoinTokenMatcher.addToIndex( searchEngine, "ownerid", UserManager.getInstance().getSearchEngine(),
                                   userFields, true );
      JoinTokenMatcher.addToIndex( searchEngine, "lasteditorid", UserManager.getInstance().getSearchEngine(),
                                   userFields, false );

      bunIdSearchEngine.addTag( new SearchTag( SLAVE_INFO_KEY, SearchDataType.Integer, false, 0 ) );
      bunIdSearchEngine.setData( searchDataCache.getSlaveInfoSearchDataCache(), 1 );

      searchEngine.setData( cache, 4 );

    }
    finally
    {
      // show searchengine after initialisation
      synchronized( this )
      {
        slaveInfoSearchEngine = bunIdSearchEngine;
        this.searchEngine = searchEngine;
        this.notifyAll();
      }
    }
  }

  private void waitOnInit()
  {
    synchronized( this )
    {
      // The loop rechecks after each wakeup or 5 second timeout; an interrupt is rethrown through
      // ErrorCode.throwAny.
      while( searchEngine == null )
      {
        try
        {
          this.wait( 5000 );
        }
        catch( InterruptedException ex )
        {
          ErrorCode.throwAny( ex );
        }
      }
    }
  }

  /**
   * get search element
   * 
   * @return searchindex
   */
  public IndexSearchEngine<Integer> getSearchEngine()
  {
    // Only waits while the engine has not yet been published by init.
    if( searchEngine == null )
    {
      waitOnInit();
    }
    return searchEngine;
  }

  /**
   * get slave id search element
   * 
   * @return searchindex
   */
  public IndexSearchEngine<SlaveInfo> getSlaveInfoEngine()
  {
    // Waits on the main engine, which init publishes in the same synchronized block, so both
    // become visible together.
    if( slaveInfoSearchEngine == null )
    {
      waitOnInit();
    }
    return slaveInfoSearchEngine;
  }

  /**
   * Test, if datatype is availabe
   * 
   * @param key to search for
   * @return true, if datatype is availabe
   */
  public boolean hasTag( String key )
  {
    return getSearchEngine().getTag( key ) != null;
  }

  private IndexSearchEngine<Integer> searchEngine;
  private TicketSearchDataCache searchDataCache;
  private IndexSearchEngine<SlaveInfo> slaveInfoSearchEngine;
  public static final String SLAVE_INFO_KEY = "aufid";

}
