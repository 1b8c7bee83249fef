package com.fennoza.via.servers.common.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * {@code SpringContext} is a component that provides static access to the Spring
 * {@link ApplicationContext}. It allows retrieving beans from the context in a static
 * context.
 *
 * <p>
 * The {@code SpringContext} implements {@link ApplicationContextAware} to be
 * aware of the Spring application context.
 * </p>
 *
 */
@Component
public class SpringContext implements ApplicationContextAware {

    /**
     * Null until Spring creates this bean, so a getBean call before that throws
     * NullPointerException.
     */
    private static ApplicationContext context;

    /**
     * Retrieves a bean from the Spring application context based on its class type.
     *
     * @param clazz the class type of the bean to be retrieved
     * @param <T>   the type of the bean
     * @return the bean instance of the specified type
     */
    public static <T> T getBean(Class<T> clazz) {
        // Fails if no bean or several beans match the type.
        return context.getBean(clazz);
    }

    /**
     * Sets the application context to be used for bean retrieval.
     *
     * @param applicationContext the application context
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Static field: if several contexts create this bean, the last one serves every caller.
        context = applicationContext;
    }
}
