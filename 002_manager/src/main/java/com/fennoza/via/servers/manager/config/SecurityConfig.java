/*
 * Sets up the manager's HTTP security: every request must carry HTTP Basic credentials, no session
 * is kept, and CSRF checks are off. The authentication source is chosen once at startup. If an
 * ldap.conf properties file is found and turns LDAP on, users are checked against that directory.
 * Otherwise, including when reading or applying the file fails, the local user details service
 * with BCrypt is used. It also replaces the fixed reply Tomcat sends to plain-HTTP clients on the
 * TLS port, and exposes the resulting authentication manager as a bean.
 */
package com.fennoza.via.servers.manager.config;

import com.fennoza.via.servers.manager.exceptions.InternalErrorException;
import com.fennoza.via.servers.manager.security.UserDetailsServiceImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.tomcat.util.net.TLSClientHelloExtractor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.ldap.authentication.NullLdapAuthoritiesPopulator;

@EnableWebSecurity
public class SecurityConfig extends WebSecurityConfigurerAdapter {
    private static final Logger logger = LoggerFactory.getLogger(SecurityConfig.class);

    private final UserDetailsService userDetailsService;

    public SecurityConfig(UserDetailsServiceImpl userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Plain-HTTP requests on the TLS port get this response from Tomcat
        TLSClientHelloExtractor.USE_TLS_RESPONSE = ("HTTP/1.1 400 \r\nContent-Type: text/plain;charset=UTF-8\r\n\r\nBad Request\r\n"
                + "This combination of host and port requires TLS.\r\nPlease access this URL with HTTPS scheme.\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // No session is created, so each request must carry its own Basic credentials, and no path
        // is exempt from authentication.
        http.csrf()
          .disable()
          .sessionManagement()
          .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
          .and()
          .authorizeRequests()
          .anyRequest()
          .authenticated()
          .and()
          .httpBasic();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * Publishes the manager built by the builder configured below, so other components can inject
     * it.
     */
    @Override
    @Bean
    public AuthenticationManager authenticationManagerBean() throws Exception {
        return super.authenticationManagerBean();
    }

    /**
     * Spring runs this when it injects the builder; useAdminUser stays true unless an LDAP setup
     * completes without an exception.
     */
    @Autowired
    public void configure(AuthenticationManagerBuilder authenticationManagerBuilder) throws Exception {
        boolean useAdminUser = true;

        String viaLicenseManagerPath = System.getenv("VIA_LICENSE_MANAGER_INSTALL_DIR");
        if (viaLicenseManagerPath != null) {
            // Turns backslashes into slashes and appends a slash when missing, e.g. C:\Via\LM
            // becomes C:/Via/LM/, so the file name can be appended directly.
            viaLicenseManagerPath = viaLicenseManagerPath.replace("\\", "/").replaceAll("([^/])$", "$1/");
        }
        String viaLicenseManagerConfigPath = System.getenv("VIA_LICENSE_MANAGER_CONFIG_DIR");
        if (viaLicenseManagerConfigPath != null) {
            viaLicenseManagerConfigPath = viaLicenseManagerConfigPath.replace("\\", "/").replaceAll("([^/])$", "$1/");
        } else {
            // Without a config directory the install directory is used; if both are unset, the
            // path below stays relative to the working directory.
            viaLicenseManagerConfigPath = viaLicenseManagerPath;
        }

        Path ldapConfFile = Paths.get(viaLicenseManagerConfigPath == null ?
                                      "Config/ldap.conf" :
                                      viaLicenseManagerConfigPath + "Config/ldap.conf");

        if (Files.exists(ldapConfFile)) {
            logger.debug("LDAP configuration file exists");
            // Any failure from here on, including a load error or the missing filter/pattern
            // exception below, is caught and logged, leaving the local account in place.
            try (InputStream is = Files.newInputStream(ldapConfFile)) {
                Properties prop = new Properties();
                prop.load(is);

                // Only the value true, in any letter case, turns LDAP on; a missing key or any
                // other value keeps the local account.
                if ("true".equalsIgnoreCase(prop.getProperty("ldap.use"))) {
                    logger.debug("LDAP authentication asked");
                    if (prop.getProperty("ldap.user.filter") != null) {
                        authenticationManagerBuilder
                            .ldapAuthentication()
                            .ldapAuthoritiesPopulator(new NullLdapAuthoritiesPopulator())
                            .userSearchBase(prop.getProperty("ldap.user.baseDn"))
                            .userSearchFilter(prop.getProperty("ldap.user.filter"))
                            .contextSource()
                            .url(prop.getProperty("ldap.url") + "/" + prop.getProperty("ldap.root"))
                            .managerDn(prop.getProperty("ldap.bindDn"))
                            .managerPassword(prop.getProperty("ldap.bindPassword"));
                    } else if (prop.getProperty("ldap.user.pattern") != null) {
                        authenticationManagerBuilder
                            .ldapAuthentication()
                            .ldapAuthoritiesPopulator(new NullLdapAuthoritiesPopulator())
                            .userSearchBase(prop.getProperty("ldap.user.baseDn"))
                            .userDnPatterns(prop.getProperty("ldap.user.pattern"))
                            .contextSource()
                            .url(prop.getProperty("ldap.url") + "/" + prop.getProperty("ldap.root"))
                            .managerDn(prop.getProperty("ldap.bindDn"))
                            .managerPassword(prop.getProperty("ldap.bindPassword"));
                    } else {
                        // Thrown inside the try, so it is caught below and ends in the
                        // local-account fallback instead of stopping startup.
                        throw new InternalErrorException(
                            "Please provide either a user filter or pattern in LDAP configuration");
                    }
                    useAdminUser = false;
                    logger.debug("LDAP authentication configured");
                }
            } catch (Exception e) {
                logger.error("Error trying to configure LDAP, fallback to local admin account", e);
            }
        } else {
            logger.debug("LDAP configuration file not found");
        }
        if (useAdminUser) {
            logger.debug("Authentication configured to use internal admin account");
            // Local passwords are checked with the BCrypt encoder, so stored ones must be BCrypt
            // hashes.
            authenticationManagerBuilder.userDetailsService(userDetailsService).passwordEncoder(passwordEncoder());
        }
    }
}
