package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * The setting of a custom ticket field whose values come from a query: the field, the data source
 * and the name of the query, and how a value is chosen.
 */
@JsonData
public class FreifeldSetting
{
    /**
     * The custom ticket fields, named by their database columns.
     */
    public enum Freifeld
    {
        /** the first custom field */
        BunFeld1,
        /** the second custom field */
        BunFeld2,
        /** the third custom field */
        BunFeld3,
        /** the fourth custom field */
        BunFeld4,
        /** the fifth custom field */
        BunFeld5,
        /** the sixth custom field */
        BunFeld6,
        /** the seventh custom field */
        BunFeld7,
        /** the identifier */
        spezFeld
    }

    private Freifeld     freifeld;

    private String       database;

    private String       queryName;

    private FreifeldType freifeldType;

    /**
     * @param freifeld the field
     * @param database the id of the data source, null for the HelpDesk database
     * @param queryName the name of the query that gives the values
     * @param freifeldType how a value is chosen
     */
    public FreifeldSetting( Freifeld freifeld, String database, String queryName, FreifeldType freifeldType )
    {
        this.freifeld = freifeld;
        this.database = database;
        this.queryName = queryName;
        this.freifeldType = freifeldType;
    }

    /**
     * @return the field
     */
    public Freifeld getFreifeld()
    {
        return freifeld;
    }

    /**
     * @return the id of the data source, null for the HelpDesk database
     */
    public String getDatabase()
    {
        return database;
    }

    /**
     * @return the name of the query that gives the values
     */
    public String getQueryName()
    {
        return queryName;
    }

    /**
     * @return how a value is chosen
     */
    public FreifeldType getFreifeldType()
    {
        return freifeldType;
    }
}
