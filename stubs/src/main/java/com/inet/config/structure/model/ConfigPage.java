/*
 * Stand-in for the host framework's ConfigPage: a page of the configuration, registered as an
 * extension; it shows the configuration groups it includes (or a template of its own) and may have
 * child pages. The start serves it under /config/page/<page key> (see ConfigPageServlet).
 */
package com.inet.config.structure.model;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.config.structure.ConfigStructure;

/**
 * A configuration page.
 */
public interface ConfigPage {

    /**
     * @return the key of the page
     */
    String getPageKey();

    /**
     * @return the key of the parent page, null for a top page
     */
    String getParentKey();

    /**
     * @return the position among the pages, null for none
     */
    default Integer getOptionalPriority() {
        return null;
    }

    /**
     * @return the short name shown
     */
    String getShortDisplayName();

    /**
     * @return the full name shown
     */
    String getFullDisplayName();

    /**
     * @return the text that describes the page
     */
    String getDescription();

    /**
     * @return the key of the help page
     */
    String getHelpKey();

    /**
     * @return the icon, null if none
     */
    URL getIconURL();

    /**
     * @return the path of a page template of its own, null for a page of configuration groups
     */
    default String getRelativeTemplateUrl() {
        return null;
    }

    /**
     * @return whether the current user may open the page
     */
    boolean isAccessAllowed();

    /**
     * @param configStructure the configuration structure of the current user
     * @return the child pages
     */
    default List<ConfigPage> getChildren( ConfigStructure configStructure ) {
        return Collections.emptyList();
    }

    /**
     * @param configStructure the configuration structure of the current user
     * @return the keys of the configuration groups the page shows
     */
    default Set<String> getIncludedConfigGroups( ConfigStructure configStructure ) {
        return Collections.emptySet();
    }

    /**
     * @param query the text searched for
     * @param properties the client's page properties, may be null
     * @return the hits of the search within the page
     */
    default List<ConfigSearchSuggestion> getSearchSuggestions( String query, Map<String, String> properties ) {
        return Collections.emptyList();
    }
}
