package com.melrelix.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The Injected annotation.
 *
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Injected {

}
