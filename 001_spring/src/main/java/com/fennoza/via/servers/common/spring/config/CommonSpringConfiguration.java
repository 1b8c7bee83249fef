package com.fennoza.via.servers.common.spring.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration class that scans for components in specific packages.
 *
 * <p>
 * This class is responsible for setting up component scanning for specific packages
 * within the application context. It ensures that beans are properly instantiated
 * and available for use.
 * </p>
 *
 * @see Configuration
 * @see ComponentScan
 */
@Configuration
@ComponentScan(basePackages = {CommonSpringConfiguration.CORE_PACKAGE, "com.fennoza.logging.spring"})
public class CommonSpringConfiguration {

    /**
     * The core package prefix to scan for components.
     */
    public static final String PACKAGE_PREFIX = "com.fennoza.via.servers.common.spring";

    /**
     * The core package to scan for components.
     */
    public static final String CORE_PACKAGE = PACKAGE_PREFIX;
}
