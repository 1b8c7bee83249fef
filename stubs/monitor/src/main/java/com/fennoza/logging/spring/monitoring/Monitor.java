/*
 * Stand-in for the maker's logging library, which no registry serves: only the members that the
 * manager sets. MonitorAspect does the logging.
 */
package com.fennoza.logging.spring.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Logs each call of the annotated class's methods through loggerClass's logger at logLevel.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Monitor {

    LogLevel logLevel() default LogLevel.TRACE;

    boolean showReturn() default false;

    boolean showArguments() default false;

    Class<?> loggerClass() default Monitor.class;

    enum LogLevel {
        TRACE
    }
}
