/*
 * Stand-in for the host framework's ConfigSearchSuggestion: a hit of the search in the
 * configuration, leading to a page path.
 */
package com.inet.config.structure.model;

/**
 * A search hit.
 */
public class ConfigSearchSuggestion {

    private final String  displayName;

    private final String  path;

    private final String  categoryName;

    private final int     sortId;

    private final boolean page;

    /**
     * @param displayName the text shown
     * @param path the path of the page, for example "page/configuration.autotext/editautotext/42"
     * @param categoryName the name of the area the hit is in
     * @param sortId the position among the hits
     */
    public ConfigSearchSuggestion( String displayName, String path, String categoryName, int sortId ) {
        this( displayName, path, categoryName, sortId, false );
    }

    /**
     * @param displayName the text shown
     * @param path the path of the page
     * @param categoryName the name of the area the hit is in
     * @param sortId the position among the hits
     * @param page whether the hit is a page itself
     */
    public ConfigSearchSuggestion( String displayName, String path, String categoryName, int sortId, boolean page ) {
        this.displayName = displayName;
        this.path = path;
        this.categoryName = categoryName;
        this.sortId = sortId;
        this.page = page;
    }
}
