/*
 * Builds the help desk user manager: a user search engine is set up with a fixed list of search
 * condition matchers and the given search index veto, then handed to a new HelpDeskUserManager.
 * The manager is initialized before anything else touches it. Every UserEventListener the server
 * plugin manager supplies is registered on the manager last. If initialization fails, the error is
 * logged as fatal and passed up to the caller.
 */
package com.inet.helpdesk.usersandgroups.user;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.login.FirstUserPermissionsHandler;
import com.inet.helpdesk.search.user.tokenmatchers.EnduserFilterTokenMatcher;
import com.inet.helpdesk.search.user.tokenmatchers.GroupUFTM;
import com.inet.helpdesk.search.user.tokenmatchers.HasEmailConditionTokenMatcher;
import com.inet.helpdesk.search.user.tokenmatchers.SupporterUserConditionTokenMatcher;
import com.inet.helpdesk.search.user.tokenmatchers.TouchedTicketUFTM;
import com.inet.helpdesk.usersandgroups.HelpDeskReindexKeyGenerator;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.TokenMatcher;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.user.LoggedInUsersConditionTokenMatcher;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Factory to create the {@link HelpDeskUserManager}.
 *
 *
 */
public class HelpDeskUserManagerFactory implements UserManagerFactory {


  /**
   * {@inheritDoc}
   */
  @Override
  public UserManager createManager( boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto ) {
    // These six matchers are the search conditions the user search engine can evaluate; adding a
    // condition means adding its matcher here.
    List<TokenMatcher> tokenMatchers = Arrays.asList( new GroupUFTM(), //
                                                      new SupporterUserConditionTokenMatcher(), //
                                                      new EnduserFilterTokenMatcher(), //
                                                      new TouchedTicketUFTM(), //
                                                      new LoggedInUsersConditionTokenMatcher(),
                                                      // Extension of the usersandgroups - search condition, which needs to be well integrated into the HelpDeskUserManager
                                                      new HasEmailConditionTokenMatcher());
    // The engine is an anonymous subclass whose only change is how the reindex key is built.
    UserSearchEngine searchEngine = new UserSearchEngine( tokenMatchers, useOriginalInRecoveryMode ) {
      @Override
      protected String createReindexKey() {
        // To update an index of a user-table, HelpDesk needs to modify this key.
        String reindexKey = HelpDeskReindexKeyGenerator.createReindexKey( useOriginalInRecoveryMode );
        // The fixed suffix is part of the key, so changing it (say from ";v3" to ";v4") yields a
        // different key for the same generator output.
        return reindexKey + ";v3";
      }
    };
    // The veto is attached before the engine reaches the manager, so the manager receives a fully
    // configured engine.
    searchEngine.setSearchIndexVeto( searchIndexVeto );

    ServerPluginManager spm = ServerPluginManager.getInstance();
    // Construction and initialization are delegated to the overload below.
    UserManager userManager = createManager( spm, searchEngine );
    // Listeners are attached only after createManager has returned, that is, after init completed
    // without throwing.
    spm.get( UserEventListener.class ).forEach( listener -> userManager.registerListener( listener ) );
    return userManager;
  }

  /**
   * Creates the manager with a fresh FirstUserPermissionsHandler and initializes it before
   * returning.
   */
  @Nonnull
  UserManager createManager( ServerPluginManager spm, UserSearchEngine searchEngine ) {
    HelpDeskUserManager userManager = new HelpDeskUserManager( searchEngine, new FirstUserPermissionsHandler() );
    try {
      // init runs here, before the manager is returned, so callers never get an uninitialized
      // manager from a successful call.
      userManager.init();
    } catch( Exception ex ) {
      // The failure is written to the config logger at fatal level before it is rethrown.
      LogManager.getConfigLogger().fatal(ex);
      // Throwing the error up so the server can understand why it failed to create the usermanager
      ErrorCode.throwAny( ex );
    }
    return userManager;
  }
}
