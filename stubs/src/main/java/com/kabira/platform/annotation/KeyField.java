package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host runtime: marks the constructor parameter that a key query feeds from the
 * named key field when it creates an object.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface KeyField
{
    String fieldName();
}
