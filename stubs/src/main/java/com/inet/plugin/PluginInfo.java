/*
 * Stand-in for the host framework's plug-in description annotation.
 */
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a plug-in class: its id, dependencies and packages.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {

    /** @return the plug-in id */
    String id();

    /** @return the required plug-ins, separated by ';' */
    String dependencies() default "";

    /** @return the optional plug-ins, separated by ';' */
    String optionalDependencies() default "";

    /** @return the own packages, separated by ';' */
    String packages() default "";

    /** @return the groups */
    String group() default "";

    /** @return the flags */
    String flags() default "";

    /** @return the internal libraries */
    String internal() default "";

    /** @return the icon resource */
    String icon() default "";

    /** @return the version */
    String version() default "";
}
