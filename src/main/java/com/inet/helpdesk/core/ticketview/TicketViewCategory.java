package com.inet.helpdesk.core.ticketview;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.plugin.NamedExtension;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A category the client lists ticket views under. A view names its category by
 * {@link TicketViewDefinition#getCategoryKey()}, or by the key of its sub view grouping if it has no category.
 */
public class TicketViewCategory implements NamedExtension
{
    private final String           key;

    private final Supplier<String> displayName;

    /**
     * Creates a category named by the text "viewcategory.&lt;key&gt;" of the ticket texts.
     *
     * @param key the key of the category
     */
    public TicketViewCategory( @Nonnull String key )
    {
        this( key, null );
    }

    /**
     * Creates a category.
     *
     * @param key the key of the category
     * @param displayName gives the name in the locale of the current thread when asked; null for the text
     *            "viewcategory.&lt;key&gt;" of the ticket texts
     */
    public TicketViewCategory( @Nonnull String key, @Nullable Supplier<String> displayName )
    {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key of the category
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * @return the name in the locale of the current thread
     */
    public String getDisplayName()
    {
        return displayName != null ? displayName.get() : Tickets.MSG.getMsg( "viewcategory." + key );
    }

    /**
     * {@inheritDoc} The name of a category is its key.
     */
    @Override
    public String getExtensionName()
    {
        return key;
    }
}
