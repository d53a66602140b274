package com.inet.helpdesk.core.ticketview;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.search.command.SearchCommand;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Divides the tickets of a view into sub views, for example one per resource. The plug-ins register
 * the groupings as extensions of this type; a view names its grouping by the key.
 */
public interface SubViewGroupingDefinition extends NamedExtension
{
    /**
     * @return the key of the grouping, unique among the groupings
     */
    @Nonnull
    String getKey();

    /**
     * @return the name of the grouping in the locale of the current thread
     */
    String getDisplayName();

    /**
     * Returns the sub views of a view for a user.
     *
     * @param parent the view to divide, or a sub view of this grouping whose own sub views are requested
     * @param accountID the user the view is shown to
     * @param locale the locale of the user
     * @return the sub views, null if there are none
     */
    @Nullable
    List<TicketViewFactory> getSubViews( @Nonnull TicketViewFactory parent, @Nonnull GUID accountID, @Nonnull Locale locale );

    /**
     * Marks the command of a view that is divided by this grouping, so that {@link #patchSearchCommand} and
     * {@link #restrictToSubView} find the place of the sub view's condition.
     *
     * @param command the command of the view
     */
    void appendMarker( @Nonnull SearchCommand command );

    /**
     * Restricts the command of the parent view to the tickets of one of the sub views this grouping gave.
     *
     * @param id the filter id of the sub view, see {@link com.inet.helpdesk.core.ticketview.subview.SubView#getFilterID()}
     * @param command the command of the parent view; it is changed
     * @param accountID the user the view is shown to
     */
    void patchSearchCommand( @Nonnull Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID );

    /**
     * Restricts the command of the parent view to the tickets of a sub view named by the string form of its id, as a
     * client names it.
     *
     * @param command the command of the parent view; it is changed
     * @param subID the id of the sub view
     * @return false if this grouping knows no sub view with that id; the command is then unchanged
     */
    boolean restrictToSubView( @Nonnull SearchCommand command, @Nonnull String subID );

    /**
     * @param iconKey the icon key of a sub view, may be null
     * @param size the requested size in pixels
     * @return the icon of the sub views with that key, null if there is none
     */
    @Nullable
    URL getIconURL( @Nullable String iconKey, int size );

    /**
     * @return a number that changes when the sub views of this grouping may have changed, so a client knows to
     *         read them again
     */
    int getMetaDataVersion();

    /**
     * {@inheritDoc} The name of a grouping is its key.
     */
    @Override
    default String getExtensionName()
    {
        return getKey();
    }
}
