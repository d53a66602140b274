/*
 * Stand-in for the host framework's marker of classes that are not part of the public API.
 */
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member that is internal to the server and may change without notice.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi {
}
