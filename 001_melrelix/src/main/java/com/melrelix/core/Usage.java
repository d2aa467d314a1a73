package com.melrelix.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Describes a command and arguments in the help output  */
@Retention(RetentionPolicy.RUNTIME)
public @interface Usage {
    /**
     * Usages that share a name are listed together under it.
     */
    String name();
    String args() default "";
    String description();
}
