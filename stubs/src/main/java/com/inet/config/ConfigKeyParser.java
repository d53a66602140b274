/*
 * Stand-in for the host framework's ConfigKeyParser: reads the licence key of the server. This
 * server has no licence key and none can be made, so the licence grants nothing: no named users,
 * no licensee, and no date that could expire.
 */
package com.inet.config;

/**
 * The licence of the server.
 */
public class ConfigKeyParser {

    private static final ConfigKeyParser CURRENT = new ConfigKeyParser();

    private ConfigKeyParser() {
    }

    /**
     * @return the licence of the current configuration
     */
    public static ConfigKeyParser getCurrent() {
        return CURRENT;
    }

    /**
     * @return the number of named users the licence grants, -1 for any number; 0 without a key
     */
    public int getNamedUsers() {
        return 0;
    }

    /**
     * @return the name of the licensee, "" without a key
     */
    public String getLicensee() {
        return "";
    }

    /**
     * @return whether the licence has a date and it has passed; false without a key
     */
    public boolean hasExpiredDate() {
        return false;
    }
}
