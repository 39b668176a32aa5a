package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host runtime: marks a class whose objects live in the managed-object store.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Managed
{
}
