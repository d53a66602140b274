/*
 * Stand-in for the host framework's InternalApi marker: a type meant for use inside the server only.
 */
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type as internal API.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi {
}
