/*
 * Stand-in for the host framework's FieldSettingsType: the kinds of value a configurable field
 * shows and takes.
 */
package com.inet.fieldsettings.api.model;

/**
 * The kind of value of a field.
 */
public enum FieldSettingsType {
    /** a text */
    TYPE_TEXT,
    /** a whole number */
    TYPE_NUMBER,
    /** a decimal number */
    TYPE_DOUBLE,
    /** an amount of money */
    TYPE_CURRENCY,
    /** a day */
    TYPE_DATE,
    /** a day and a time */
    TYPE_DATE_TIME,
    /** a choice from a list */
    TYPE_SELECT
}
