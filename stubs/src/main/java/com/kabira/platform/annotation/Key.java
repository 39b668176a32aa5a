package com.kabira.platform.annotation;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host runtime: names the fields that identify a managed object, read by
 * KeyManager and KeyQuery.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface Key
{
    String name();

    String[] fields();

    boolean unique() default true;
}
