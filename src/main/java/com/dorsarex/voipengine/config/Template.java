package com.dorsarex.voipengine.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// This annotation announce the field to be a part of the copy process during template creation.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Template {}
