package com.fennoza.via.servers.manager.config;

import java.time.Duration;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplates for the license servers, built by Spring Boot's builder so that Jackson reads
 * LocalDateTime. The short timeout serves the lock code query.
 */
@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate normalTimeoutRestTemplate(RestTemplateBuilder builder) {
        return builder.setConnectTimeout(Duration.ofSeconds(10)).setReadTimeout(Duration.ofSeconds(60)).build();
    }

    @Bean
    public RestTemplate shortTimeoutRestTemplate(RestTemplateBuilder builder) {
        return builder.setConnectTimeout(Duration.ofSeconds(3)).setReadTimeout(Duration.ofSeconds(3)).build();
    }
}
