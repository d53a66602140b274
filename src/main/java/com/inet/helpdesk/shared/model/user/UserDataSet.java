package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;

/**
 * The data of a user that the desktop client reads and writes.
 */
@JsonData
public class UserDataSet
{
    private int usrId = -1;

    private boolean deleted;

    private String username;

    private Integer usergroupId;

    private Integer locationId;

    private String lastname;

    private String firstname;

    private String email;

    private String telefon;

    private String department;

    private String room;

    private String costcenter;

    private String customizationField1;

    private String customizationField2;

    private String customizationField3;

    private String customizationField4;

    private String customizationField5;

    private String customizationField6;

    private String computername;

    private String languageKey;

    private Double lumpSumValue1;

    private Double lumpSumValue2;

    private Double lumpSumValue3;

    /**
     * @return the numeric user id, -1 for a new user
     */
    public int getUsrId()
    {
        return usrId;
    }

    /**
     * @param usrId the numeric user id, -1 for a new user
     */
    public void setUsrId( int usrId )
    {
        this.usrId = usrId;
    }

    /**
     * @return whether the user is deactivated
     */
    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * @param deleted whether the user is deactivated
     */
    public void setDeleted( boolean deleted )
    {
        this.deleted = deleted;
    }

    /**
     * @return the name of the user
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * @param username the name of the user
     */
    public void setUsername( String username )
    {
        this.username = username;
    }

    /**
     * @return the id of the user group
     */
    public Integer getUsergroupId()
    {
        return usergroupId;
    }

    /**
     * @param usergroupId the id of the user group
     */
    public void setUsergroupId( Integer usergroupId )
    {
        this.usergroupId = usergroupId;
    }

    /**
     * @return the id of the location
     */
    public Integer getLocationId()
    {
        return locationId;
    }

    /**
     * @param locationId the id of the location
     */
    public void setLocationId( Integer locationId )
    {
        this.locationId = locationId;
    }

    /**
     * @return the last name
     */
    public String getLastname()
    {
        return lastname;
    }

    /**
     * @param lastname the last name
     */
    public void setLastname( String lastname )
    {
        this.lastname = lastname;
    }

    /**
     * @return the first name
     */
    public String getFirstname()
    {
        return firstname;
    }

    /**
     * @param firstname the first name
     */
    public void setFirstname( String firstname )
    {
        this.firstname = firstname;
    }

    /**
     * @return the email addresses, separated by semicolons
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * @param email the email addresses, separated by semicolons
     */
    public void setEmail( String email )
    {
        this.email = email;
    }

    /**
     * @return the telephone number
     */
    public String getTelefon()
    {
        return telefon;
    }

    /**
     * @param telefon the telephone number
     */
    public void setTelefon( String telefon )
    {
        this.telefon = telefon;
    }

    /**
     * @return the department
     */
    public String getDepartment()
    {
        return department;
    }

    /**
     * @param department the department
     */
    public void setDepartment( String department )
    {
        this.department = department;
    }

    /**
     * @return the room
     */
    public String getRoom()
    {
        return room;
    }

    /**
     * @param room the room
     */
    public void setRoom( String room )
    {
        this.room = room;
    }

    /**
     * @return the cost centre
     */
    public String getCostcenter()
    {
        return costcenter;
    }

    /**
     * @param costcenter the cost centre
     */
    public void setCostcenter( String costcenter )
    {
        this.costcenter = costcenter;
    }

    /**
     * @return custom field 1
     */
    public String getCustomizationField1()
    {
        return customizationField1;
    }

    /**
     * @param customizationField1 custom field 1
     */
    public void setCustomizationField1( String customizationField1 )
    {
        this.customizationField1 = customizationField1;
    }

    /**
     * @return custom field 2
     */
    public String getCustomizationField2()
    {
        return customizationField2;
    }

    /**
     * @param customizationField2 custom field 2
     */
    public void setCustomizationField2( String customizationField2 )
    {
        this.customizationField2 = customizationField2;
    }

    /**
     * @return custom field 3
     */
    public String getCustomizationField3()
    {
        return customizationField3;
    }

    /**
     * @param customizationField3 custom field 3
     */
    public void setCustomizationField3( String customizationField3 )
    {
        this.customizationField3 = customizationField3;
    }

    /**
     * @return custom field 4
     */
    public String getCustomizationField4()
    {
        return customizationField4;
    }

    /**
     * @param customizationField4 custom field 4
     */
    public void setCustomizationField4( String customizationField4 )
    {
        this.customizationField4 = customizationField4;
    }

    /**
     * @return custom field 5
     */
    public String getCustomizationField5()
    {
        return customizationField5;
    }

    /**
     * @param customizationField5 custom field 5
     */
    public void setCustomizationField5( String customizationField5 )
    {
        this.customizationField5 = customizationField5;
    }

    /**
     * @return custom field 6
     */
    public String getCustomizationField6()
    {
        return customizationField6;
    }

    /**
     * @param customizationField6 custom field 6
     */
    public void setCustomizationField6( String customizationField6 )
    {
        this.customizationField6 = customizationField6;
    }

    /**
     * @return the computer name
     */
    public String getComputername()
    {
        return computername;
    }

    /**
     * @param computername the computer name
     */
    public void setComputername( String computername )
    {
        this.computername = computername;
    }

    /**
     * @return the language
     */
    public String getLanguageKey()
    {
        return languageKey;
    }

    /**
     * @param languageKey the language
     */
    public void setLanguageKey( String languageKey )
    {
        this.languageKey = languageKey;
    }

    /**
     * @return lump sum 1
     */
    public Double getLumpSumValue1()
    {
        return lumpSumValue1;
    }

    /**
     * @param lumpSumValue1 lump sum 1
     */
    public void setLumpSumValue1( Double lumpSumValue1 )
    {
        this.lumpSumValue1 = lumpSumValue1;
    }

    /**
     * @return lump sum 2
     */
    public Double getLumpSumValue2()
    {
        return lumpSumValue2;
    }

    /**
     * @param lumpSumValue2 lump sum 2
     */
    public void setLumpSumValue2( Double lumpSumValue2 )
    {
        this.lumpSumValue2 = lumpSumValue2;
    }

    /**
     * @return lump sum 3
     */
    public Double getLumpSumValue3()
    {
        return lumpSumValue3;
    }

    /**
     * @param lumpSumValue3 lump sum 3
     */
    public void setLumpSumValue3( Double lumpSumValue3 )
    {
        this.lumpSumValue3 = lumpSumValue3;
    }
}
