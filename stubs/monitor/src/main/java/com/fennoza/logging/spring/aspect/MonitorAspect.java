/*
 * Stand-in for the maker's logging library, which no registry serves: the aspect that logs the
 * calls of @Monitor classes.
 */
package com.fennoza.logging.spring.aspect;

import com.fennoza.logging.spring.monitoring.Monitor;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class MonitorAspect {

    /**
     * TRACE is the only level that the annotation offers.
     */
    @Around("@within(monitor)")
    public Object log(ProceedingJoinPoint joinPoint, Monitor monitor) throws Throwable {
        Logger logger = LoggerFactory.getLogger(monitor.loggerClass());
        String method = joinPoint.getSignature().getName();
        logger.trace("{} called{}", method,
                monitor.showArguments() ? " with " + Arrays.deepToString(joinPoint.getArgs()) : "");
        Object result = joinPoint.proceed();
        if (monitor.showReturn()) {
            logger.trace("{} returned {}", method, result);
        }
        return result;
    }
}
