package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ticket views of the users: the views the plug-ins register, the global search, the views that users define
 * for themselves and the global views defined for groups of users, with their sub views. The plug-in registers one
 * manager as extension of this type.
 */
public interface TicketViewManager
{
    /**
     * The views a user defined for themselves, as a JSON list of {@link CustomTicketViewDefinition}.
     */
    UserField<String>      TICKET_VIEW_USERFIELD  = new UserField<String>( "ticketviews", null )
                                                  {
                                                      @Override
                                                      public String getLabel()
                                                      {
                                                          return Tickets.MSG.getMsg( "field.ticketviews" );
                                                      }

                                                      @Override
                                                      public boolean isValueChangeLoggable()
                                                      {
                                                          return false;
                                                      }
                                                  };

    /**
     * The ids of the views a user does not want listed, as a JSON list of strings.
     */
    UserField<String>      TICKET_VIEW_VISIBILITY = new UserField<String>( "ticketviewvisibility", null )
                                                  {
                                                      @Override
                                                      public String getLabel()
                                                      {
                                                          return Tickets.MSG.getMsg( "field.ticketviewvisibility" );
                                                      }

                                                      @Override
                                                      public boolean isValueChangeLoggable()
                                                      {
                                                          return false;
                                                      }
                                                  };

    /**
     * The global views, as a JSON list of {@link CustomTicketViewDefinition}; a field of the group of all users.
     * Each view names the groups whose members see it.
     */
    UserGroupField<String> GLOBAL_TICKET_VIEW     = new UserGroupField<String>( "globalticketviews", null )
                                                  {
                                                      @Override
                                                      public String getLabel()
                                                      {
                                                          return Tickets.MSG.getMsg( "field.globalticketviews" );
                                                      }

                                                      @Override
                                                      public boolean isValueChangeLoggable()
                                                      {
                                                          return false;
                                                      }
                                                  };

    /**
     * Lists the views a user sees: the registered views that have something to show for the user, the global search,
     * the global views of the user's groups and the user's own views, without those the user has hidden.
     *
     * @param accountID the user
     * @param locale the locale of the user
     * @return the views
     */
    @Nonnull
    List<TicketViewFactory> getTicketViews( @Nonnull GUID accountID, @Nonnull Locale locale );

    /**
     * @param accountID the user
     * @param viewID the id of a view
     * @return the view with that id that the user may see (hidden ones included), null if there is none
     */
    @Nullable
    TicketViewFactory getTicketView( @Nonnull GUID accountID, @Nonnull String viewID );

    /**
     * @param accountID the user
     * @param viewID the id of a view
     * @param locale the locale of the user
     * @return the search over the ticket index for the tickets of the view, null if the user has no such view or
     *         the view has nothing to show for the user
     */
    @Nullable
    SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull String viewID, @Nonnull Locale locale );

    /**
     * @param accountID the user
     * @param viewID the id of a view
     * @param locale the locale of the user
     * @return the sub views of the view, null if the view has no grouping or the grouping gives none
     */
    @Nullable
    List<TicketViewFactory> getSubViews( @Nonnull GUID accountID, @Nonnull String viewID, @Nonnull Locale locale );

    /**
     * @param accountID the user
     * @param viewID the id of a view
     * @param subID the id of a sub view within the grouping of the view, as a client names it
     * @param locale the locale of the user
     * @return the search over the ticket index for the tickets of the sub view, null if there is no such view or sub
     *         view, or nothing to show
     */
    @Nullable
    SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull String viewID, @Nonnull String subID, @Nonnull Locale locale );

    /**
     * @param accountID the user
     * @return the views the user defined for themselves
     */
    @Nonnull
    List<CustomTicketViewDefinition> getCustomViews( @Nonnull GUID accountID );

    /**
     * Stores a view of a user; it replaces the user's view with the same id.
     *
     * @param accountID the user
     * @param view the view
     */
    void saveCustomView( @Nonnull GUID accountID, @Nonnull CustomTicketViewDefinition view );

    /**
     * @param accountID the user
     * @param viewID the id of a view of the user
     * @return false if the user has no view with that id
     */
    boolean removeCustomView( @Nonnull GUID accountID, @Nonnull String viewID );

    /**
     * @return the global views of all groups
     */
    @Nonnull
    List<CustomTicketViewDefinition> getGlobalViews();

    /**
     * Stores a global view; it replaces the global view with the same id.
     *
     * @param view the view, with the groups whose members see it
     */
    void saveGlobalView( @Nonnull CustomTicketViewDefinition view );

    /**
     * @param viewID the id of a global view
     * @return false if there is no global view with that id
     */
    boolean removeGlobalView( @Nonnull String viewID );

    /**
     * Hides a view from the list of a user's views, or lists it again.
     *
     * @param accountID the user
     * @param viewID the id of the view
     * @param visible whether the view is listed
     */
    void setViewVisible( @Nonnull GUID accountID, @Nonnull String viewID, boolean visible );
}
