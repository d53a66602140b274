package com.inet.helpdesk.config;

import java.util.ArrayList;
import java.util.List;

public class FieldMapping
{
    //Username Username
    public final static String USERNAME = "Username";
    public final static String ALTERNATIVE_USERNAME = "SecondUsername";
    //Nachname SecondName
    public final static String SURNAME = "Nachname";
    //Vorname FirstName
    public final static String GIVENNAME = "Vorname";
    //Supervisor Supervisor
    public final static String SUPERVISOR = "Supervisor";
    //GebID Location
    public final static String LOCATION = "GebID";
    //BgrID Group
    public final static String USERGROUP = "BgrID";
    //Telefon Phone
    //Zimmer Room
    //Abteilung Department
    //Email eMail
    public final static String EMAIL = "Email";
    //Kostenstelle CostCenter
    //Frei1 Freifeld1
    //Frei2 Freifeld2
    //Frei3 Freifeld3
    //Frei4 Freifeld4
    //Frei5 Freifeld5
    //Frei6 Freifeld6
    public final static String[] DB_COLUMNS = {
            USERNAME, //Username
            SURNAME, //Nachname
            GIVENNAME, //Vorname
            LOCATION, //GebID
            USERGROUP, //BgrID
            "Telefon", //Telefon
            "Zimmer", //Zimmer
            "Abteilung", //Abteilung
            EMAIL, //Email
            "Kostenstelle", //Kostenstelle
            "Frei1", //Frei1
            "Frei2", //Frei2
            "Frei3", //Frei3
            "Frei4", //Frei4
            "Frei5", //Frei5
            "Frei6" //Frei6
    };

    /**
     * Decodes a field mapping whose definitions are separated by "&lt;&gt;", in the order of {@link #DB_COLUMNS}.
     *
     * @param in The encoded field mapping
     * @return The Field list
     */
    public static ArrayList<FieldMappingEntry> createFieldList( String in )
    {

        ArrayList<FieldMappingEntry> fieldList = new ArrayList<FieldMappingEntry>();

        int writepos = 0;
        int start = 0;
        int end;
        while( ( end = in.indexOf( "<>", start ) ) > -1 )
        {
            fieldList.add( new FieldMappingEntry( DB_COLUMNS[writepos++], in.substring( start, end ).trim() ) );
            start = end + 2;
        }

        fieldList.add( new FieldMappingEntry( DB_COLUMNS[writepos], in.substring( start ).trim() ) );

        // the alternative username is inserted directly after the username
        fieldList.add( 1, new FieldMappingEntry( ALTERNATIVE_USERNAME, "" ) );

        return fieldList;
    }

    public static List<FieldMappingEntry> validateFieldList( List<FieldMappingEntry> neededAttributesOrColumns )
    {
        return new ArrayList<FieldMappingEntry>(neededAttributesOrColumns);
    }

    public static int getColumnSize( String columnName )
    {
        // maximum sizes of the user table columns, -1 if unknown
        switch( columnName )
        {
            case USERGROUP:
            case LOCATION:
            case "Frei5":
            case "Frei4":
            case "Frei3":
            case "Frei2":
            case "Frei1":
                return 255;

            case "Frei6":
            case "Email":
            case "Abteilung":
                return 100;


            case "Kostenstelle":
            case "Zimmer":
            case "Telefon":
            case GIVENNAME:
            case SURNAME:
                return 50;

        }
        return -1;

    }
}
