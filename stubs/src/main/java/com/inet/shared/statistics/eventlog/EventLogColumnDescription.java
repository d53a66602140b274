/*
 * Stand-in for the host framework's EventLogColumnDescription: one column of an event log as the
 * statistics show it.
 */
package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;

/**
 * A column of an event log.
 */
public class EventLogColumnDescription {

    private final I18nMessages messages;

    private final String       key;

    private final int          type;

    private final int          index;

    /**
     * @param messages the bundle of the label
     * @param key the key of the label
     * @param type the kind of the column's values
     * @param index the position of the value within an entry
     */
    public EventLogColumnDescription( I18nMessages messages, String key, int type, int index ) {
        this.messages = messages;
        this.key = key;
        this.type = type;
        this.index = index;
    }

    /**
     * @return the key of the label
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the label in the client's language
     */
    public String getLabel() {
        return messages.getMsg( key );
    }

    /**
     * @return the kind of the column's values
     */
    public int getType() {
        return type;
    }

    /**
     * @return the position of the value within an entry
     */
    public int getIndex() {
        return index;
    }
}
