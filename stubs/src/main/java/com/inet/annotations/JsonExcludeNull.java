/*
 * Stand-in for the host framework's marker of JSON fields that are left out while they are null.
 */
package com.inet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is not written to JSON while its value is null (other null fields are written
 * as null).
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.FIELD )
public @interface JsonExcludeNull {
}
