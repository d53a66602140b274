package com.inet.helpdesk.core.ticketview;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A ticket view as the client lists it: an id, a name, a description, the category it is shown in
 * and the grouping of its sub views.
 */
public interface TicketViewDefinition
{
    /**
     * @return the id of the view, unique among the views of a user
     */
    @Nonnull
    String getID();

    /**
     * @return the name of the view in the locale of the current thread
     */
    String getDisplayName();

    /**
     * @return the description of the view in the locale of the current thread, null if none
     */
    @Nullable
    String getDescription();

    /**
     * @return the key of the {@link TicketViewCategory} the view is shown in, null if the view is shown under the
     *         category named by its sub view grouping
     */
    @Nullable
    String getCategoryKey();

    /**
     * @return the key of the {@link SubViewGroupingDefinition} that divides the view into sub views, null if the view
     *         has no sub views
     */
    @Nullable
    String getSubViewGroupingKey();

    /**
     * Returns the icon of the view. This default gives the icon of a user defined view.
     *
     * @param iconKey the key of the icon as the view gives it, may be null
     * @param size the requested size in pixels
     * @return the icon, null if there is none
     */
    @Nullable
    default URL getIconURL( @Nullable String iconKey, int size )
    {
        return TicketViewDefinition.class.getResource( "/com/inet/helpdesk/images/ticketview/customview.png" );
    }
}
