/*
 * Stand-in for the host framework's BasicFieldValidation: the checks that fields run on a value;
 * each throws a FieldValidationException that says what is wrong.
 */
package com.inet.usersandgroups.api;

/**
 * Common value checks of fields.
 */
public class BasicFieldValidation {

    /**
     * @param value the value
     * @throws FieldValidationException if the value is null
     */
    public static void throwIfNull( Object value ) {
        if( value == null ) {
            throw new FieldValidationException( "The value must not be empty." );
        }
    }

    /**
     * @param value the value
     * @throws FieldValidationException if the value is below 0
     */
    public static void throwIfNegative( int value ) {
        if( value < 0 ) {
            throw new FieldValidationException( "The value must not be negative: " + value );
        }
    }

    /**
     * @param value the value
     * @throws FieldValidationException if the value is below 0
     */
    public static void throwIfNegative( long value ) {
        if( value < 0 ) {
            throw new FieldValidationException( "The value must not be negative: " + value );
        }
    }

    /**
     * @param value the value
     * @throws FieldValidationException if the value is below 0
     */
    public static void throwIfNegative( double value ) {
        if( value < 0 ) {
            throw new FieldValidationException( "The value must not be negative: " + value );
        }
    }

    /**
     * @param value the value
     * @throws FieldValidationException if the value is 0
     */
    public static void throwIfZero( int value ) {
        if( value == 0 ) {
            throw new FieldValidationException( "The value must not be 0." );
        }
    }

    /**
     * @param value the value, null passes
     * @param maxLength the most characters allowed
     * @throws FieldValidationException if the value is longer
     */
    public static void throwIfLengthExceedsLimit( String value, int maxLength ) {
        if( value != null && value.length() > maxLength ) {
            throw new FieldValidationException( "The value is longer than " + maxLength + " characters." );
        }
    }

    /**
     * @param value the value
     * @param limit the largest value allowed
     * @throws FieldValidationException if the value is larger
     */
    public static void throwIfExceedsLimit( double value, double limit ) {
        if( value > limit ) {
            throw new FieldValidationException( "The value must not be larger than " + limit + ": " + value );
        }
    }

    /**
     * @param found the object the value names, null if it names none
     * @param value the value
     * @param label the label of the field
     * @throws FieldValidationException if the value names nothing
     */
    public static void throwIfFieldValueDoesNotExist( Object found, Object value, String label ) {
        if( found == null ) {
            throw new FieldValidationException( label + ": there is no entry " + value + "." );
        }
    }
}
