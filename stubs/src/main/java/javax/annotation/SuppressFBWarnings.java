/*
 * Stand-in for the SpotBugs annotation that silences a finding; it has no effect at run time.
 */
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Silences a static analysis finding.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    /** @return the finding ids */
    String[] value() default {};

    /** @return the reason */
    String justification() default "";
}
