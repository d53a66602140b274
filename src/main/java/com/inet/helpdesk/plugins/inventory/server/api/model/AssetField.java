package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.function.Function;

/**
 * A field of the assets: its key, the type of its value and its tag in the search index of the
 * assets.
 *
 * @param <T> the type of the value
 */
public class AssetField<T>
{
    private final String              key;

    private final Function<String, T> parser;

    private final SearchTag           searchTag;

    /**
     * @param key the key of the field
     * @param dataType the kind of value in the search index
     * @param caseSensitive whether text values are searched with their case
     * @param parser converts the stored text form of a value back into the value
     */
    AssetField( String key, SearchDataType dataType, boolean caseSensitive, Function<String, T> parser )
    {
        this.key = key;
        this.parser = parser;
        this.searchTag = new SearchTag( key, dataType, caseSensitive, 0 );
    }

    /**
     * @return the key of the field
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the tag of the field in the search index of the assets
     */
    public SearchTag getSearchTag()
    {
        return searchTag;
    }

    /**
     * @return the key under which the values of the field are searched: the key of its search tag
     */
    public String getEntrySearchKey()
    {
        return searchTag.getKey();
    }

    /**
     * @param text the text form of a value, as it is stored
     * @return the value, null for null or an empty text
     * @throws IllegalArgumentException if the text is no value of the field
     */
    public T valueOf( String text )
    {
        return text == null || text.isEmpty() ? null : parser.apply( text );
    }

    @Override
    public String toString()
    {
        return key;
    }
}
