package com.inet.helpdesk.core.model.dataimport;

import com.inet.annotations.JsonData;

/**
 * When a data import runs: manually, every half hour, hourly (optionally between a start and an end
 * hour), daily at an hour, or weekly on a day at an hour. Stored as part of the import settings.
 */
@JsonData
public class DataImportSchedule
{
    /**
     * The main option: how often the import runs.
     */
    public enum MainTimeOption
    {
        /** only when started by hand */
        MANUAL,
        /** every half hour */
        HALFHOUR,
        /** every hour */
        HOURLY,
        /** every day */
        DAILY,
        /** every week */
        WEEKLY
    }

    /**
     * The sub option of a weekly import: the day of the week.
     */
    public enum SubTimeOption
    {
        /** Monday */
        MONDAY,
        /** Tuesday */
        TUESDAY,
        /** Wednesday */
        WEDNESDAY,
        /** Thursday */
        THURSDAY,
        /** Friday */
        FRIDAY,
        /** Saturday */
        SATURDAY,
        /** Sunday */
        SUNDAY
    }

    private MainTimeOption mainOption = MainTimeOption.MANUAL;

    private SubTimeOption  subOption;

    private int            hourOfDay  = 3;

    private int            startHour  = 0;

    private int            endHour    = 24;

    /**
     * @return how often the import runs
     */
    public MainTimeOption getMainOption()
    {
        return mainOption;
    }

    /**
     * @param mainOption how often the import runs
     */
    public void setMainImportTimeOption( MainTimeOption mainOption )
    {
        this.mainOption = mainOption;
    }

    /**
     * @return the day of a weekly import, null otherwise
     */
    public SubTimeOption getSubOption()
    {
        return subOption;
    }

    /**
     * @param subOption the day of a weekly import, null for none
     */
    public void setSubImportTimeOption( SubTimeOption subOption )
    {
        this.subOption = subOption;
    }

    /**
     * @return the hour of a daily or weekly import
     */
    public int getHourOfDay()
    {
        return hourOfDay;
    }

    /**
     * @param hourOfDay the hour of a daily or weekly import
     */
    public void setHourOfDay( int hourOfDay )
    {
        this.hourOfDay = hourOfDay;
    }

    /**
     * @return the first hour of an hourly import
     */
    public int getStartHour()
    {
        return startHour;
    }

    /**
     * @param startHour the first hour of an hourly import
     */
    public void setStartHour( int startHour )
    {
        this.startHour = startHour;
    }

    /**
     * @return the last hour of an hourly import
     */
    public int getEndHour()
    {
        return endHour;
    }

    /**
     * @param endHour the last hour of an hourly import
     */
    public void setEndHour( int endHour )
    {
        this.endHour = endHour;
    }
}
