/*
 * Runtime-retained marker for fields; no code shown here reads it.
 */
package com.dorsarex.voipengine.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Settings {
}
