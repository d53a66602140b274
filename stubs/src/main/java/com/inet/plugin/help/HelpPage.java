/*
 * Stand-in for the host framework's HelpPage: a page of the online help, named by its key (for
 * example "configuration.autotext").
 */
package com.inet.plugin.help;

/**
 * A page of the help.
 */
public class HelpPage {

    private final String key;

    /**
     * @param key the key of the page
     */
    public HelpPage( String key ) {
        this.key = key;
    }

    /**
     * @return the key of the page
     */
    public String getKey() {
        return key;
    }
}
