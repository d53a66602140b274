/*
 * Stand-in for the host framework's EventLog: a named log of user-visible events (who did what,
 * when). The host shows it in its statistics; this stand-in keeps the entries in memory and writes
 * each one to the application log.
 */
package com.inet.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A named event log.
 * @param <E> the type of the events
 */
public class EventLog<E> {

    private static final Map<String, EventLog<?>> LOGS = new ConcurrentHashMap<>();

    private final String name;

    private final List<Entry> entries = new ArrayList<>();

    private EventLog( String name ) {
        this.name = name;
    }

    /**
     * Returns the event log of a name, created on first use.
     * @param <E> the type of the events
     * @param name the name of the log
     * @return the log
     */
    @SuppressWarnings( "unchecked" )
    public static <E> EventLog<E> register( String name ) {
        return (EventLog<E>)LOGS.computeIfAbsent( name, EventLog::new );
    }

    /**
     * Adds an event.
     * @param type the type of the event
     * @param user the user who caused it, null for the system
     * @param message the message
     * @param data the event's data as JSON
     * @param subject what the event is about
     */
    public void log( E type, UserAccount user, String message, String data, String subject ) {
        Entry entry = new Entry( System.currentTimeMillis(), String.valueOf( type ), user == null ? null : user.getDisplayName(), message, data, subject );
        synchronized( entries ) {
            entries.add( entry );
        }
        LogManager.getApplicationLogger().info( "[" + name + "] " + entry.type + ( entry.user == null ? "" : " by " + entry.user ) + ": " + message );
    }

    /**
     * @return a copy of the entries, oldest first
     */
    public List<Entry> getEntries() {
        synchronized( entries ) {
            return new ArrayList<>( entries );
        }
    }

    /**
     * One event.
     */
    public static class Entry {

        private final long   time;

        private final String type;

        private final String user;

        private final String message;

        private final String data;

        private final String subject;

        Entry( long time, String type, String user, String message, String data, String subject ) {
            this.time = time;
            this.type = type;
            this.user = user;
            this.message = message;
            this.data = data;
            this.subject = subject;
        }

        /** @return the time in milliseconds */
        public long getTime() {
            return time;
        }

        /** @return the type of the event */
        public String getType() {
            return type;
        }

        /** @return the display name of the user, null for the system */
        public String getUser() {
            return user;
        }

        /** @return the message */
        public String getMessage() {
            return message;
        }

        /** @return the data as JSON */
        public String getData() {
            return data;
        }

        /** @return what the event is about */
        public String getSubject() {
            return subject;
        }
    }
}
