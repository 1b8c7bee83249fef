/*
 * Starts a Spring Boot application with scheduling enabled, after preparing system properties that
 * Spring reads as configuration. `main` reads two command-line options, then `loadSslConfig` sets
 * `server.ssl.*` properties from an optional `ssl.conf` file or from fallbacks, and only then
 * starts Spring. Once running, the `dataSource` bean joins the configured base URL with a database
 * path that `main` may have replaced. `postConstruct` logs a JSON summary of the runtime
 * environment.
 */
package com.fennoza.via.servers.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fennoza.via.servers.common.spring.config.CommonSpringConfiguration;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@Configuration
@Import(CommonSpringConfiguration.class)
public class EvsViaLicensesManagerApplication {
	
    private static final Logger logger = LoggerFactory.getLogger(EvsViaLicensesManagerApplication.class);
    @Value("${spring.application.name}")
    private String appName;
    
    @Value("${spring.datasource.driver-class-name}")
    private String driverClassName;
    /**
     * Prefix of the JDBC URL; `dataSource` appends `databaseLocation` to it with no separator.
     */
    @Value("${spring.datasource.baseurl}")
    private String baseurl;
    @Value("${spring.datasource.username}")
    private String user;
    @Value("${spring.datasource.password}")
    private String password;
    @PostConstruct
    public void postConstruct() {
        getLogger().info("####STARTED#### Application {} started with settings : {}", getAppName(), getSettings());
    }

    /**
     * Returns JVM, OS, user and memory details as one JSON string, or null if serialization fails,
     * in which case the startup log shows "null".
     */
    protected String getSettings() {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode settings = objectMapper.createObjectNode()
                .put("JavaHome", System.getProperty("java.home"))
                .put("JavaVersion", System.getProperty("java.version"))
                .put("OsName", System.getProperty("os.name"))
                .put("OsVersion", System.getProperty("os.version"))
                .put("OsEnv", System.getenv().keySet().toString())
                .put("UserTimezone", System.getProperty("user.timezone"))
                .put("UserName", System.getProperty("user.name"))
                .put("UserLanguage", System.getProperty("user.language"))
                .put("AvailableProcessors", Runtime.getRuntime().availableProcessors())
                .put("FreeMemory", Runtime.getRuntime().freeMemory())
                .put("MaxMemory", Runtime.getRuntime().maxMemory());
        try {
            return objectMapper.writeValueAsString(settings);
        } catch (JsonProcessingException e) {
            getLogger().error("Error getting settings", e);
            return null;
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public String getAppName() {
        return appName;
    }
    
    /**
     * Static so that `main` can overwrite it before Spring creates the `dataSource` bean that
     * reads it.
     */
    private static String databaseLocation = System.getProperty("user.home") + "/LicensingDB";
    
    @Bean
    public DataSource dataSource() {
		DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName(driverClassName);
        // Plain concatenation: for example, base URL "jdbc:x:" and "/home/u/LicensingDB" give
        // "jdbc:x:/home/u/LicensingDB".
        dataSource.setUrl(baseurl+databaseLocation);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        logger.info("Database for added servers is {}", databaseLocation);
        return dataSource;
    }
    
	/**
	 * If an option is repeated, the last occurrence wins; all arguments are still passed on to
	 * Spring.
	 */
	public static void main(String[] args) {
		if(args.length > 0) {
	        for(String arg : args) {
	        	if(arg.startsWith("-database.file=")) {
	        		// `replace` strips every occurrence of the prefix, not only the leading one.
	        		databaseLocation = arg.replace("-database.file=", "");
	        	}
	        	if(arg.startsWith("-server.port=")) {
	        		System.setProperty("server.port", arg.replace("-server.port=", ""));
	        	}
	        }
		}

		// Must run before `SpringApplication.run`, because the properties it sets are only seen
		// when Spring builds its environment.
		loadSslConfig();
        
		SpringApplication.run(EvsViaLicensesManagerApplication.class, args);
	}

	/**
	 * Decides the keystore settings: a custom keystore from `ssl.conf`, SSL turned off by that
	 * file, or defaults taken from `application.properties` with hard-coded fallbacks.
	 */
	private static void loadSslConfig() {
		// Directory paths are normalized to forward slashes with a trailing slash
		String viaLicenseManagerPath = System.getenv("VIA_LICENSE_MANAGER_INSTALL_DIR");
		if(viaLicenseManagerPath != null) {
			// For example, "C:\app" becomes "C:/app/"; the regex adds a slash only when the last
			// character is not one, so an empty value stays empty.
			viaLicenseManagerPath = viaLicenseManagerPath.replace("\\", "/").replaceAll("([^/])$", "$1/");
		}
		String viaLicenseManagerConfigPath = System.getenv("VIA_LICENSE_MANAGER_CONFIG_DIR");
		if(viaLicenseManagerConfigPath != null) {
			viaLicenseManagerConfigPath = viaLicenseManagerConfigPath.replace("\\", "/").replaceAll("([^/])$", "$1/");
		} else {
			// Without a config dir, the install dir is used, and that may also be null.
			viaLicenseManagerConfigPath = viaLicenseManagerPath;
		}
		// With neither variable set, the path is relative to the working directory.
		Path confFile = Paths.get(viaLicenseManagerConfigPath == null ? "Config/ssl.conf" : viaLicenseManagerConfigPath+"Config/ssl.conf");
		// Stays true unless the custom branch reaches its end, so any failure in that branch still
		// leads to the defaults.
		boolean useDefaultConfig = true;
		if(Files.exists(confFile)) {
			logger.debug("SSL configuration file exists");
			try(InputStream is = Files.newInputStream(confFile)) {
	            Properties prop = new Properties();

	            prop.load(is);
	            // The disabled case does not clear the flag, so the default keystore properties
	            // are still set below.
	            if("false".equalsIgnoreCase(prop.getProperty("server.ssl.enabled"))) {
	            	System.setProperty("server.ssl.enabled", "false");
	            } else if("true".equalsIgnoreCase(prop.getProperty("server.ssl.custom"))){
					logger.debug("Custom SSL asked");
	            	// `System.setProperty` throws on a null value, so a missing key lands in the
	            	// catch, and the defaults then overwrite any values already set.
	            	System.setProperty("server.ssl.key-store",prop.getProperty("server.ssl.key-store"));
	            	System.setProperty("server.ssl.key-store-password",prop.getProperty("server.ssl.key-store-password"));
	            	System.setProperty("server.ssl.key-store-type",prop.getProperty("server.ssl.key-store-type"));
	            	System.setProperty("server.ssl.key-alias",prop.getProperty("server.ssl.key-alias"));
	            	useDefaultConfig = false;
					logger.debug("Custom SSL configured");
	            }
	        } catch (Exception e) {
	            logger.error("Error trying to configure SSL, fallback to default config", e);
	        }
		} else {
			// Without a file, SSL is forced on; a file with neither flag set leaves
			// `server.ssl.enabled` untouched.
			System.setProperty("server.ssl.enabled", "true");
			logger.debug("SSL configuration file not found");
		}
		
		if(useDefaultConfig) {
			// The keystore is looked for in the install dir, or in the working directory when none
			// is given.
			Path viaLicenseManagerCertificate = Paths.get(viaLicenseManagerPath == null ? "./" : viaLicenseManagerPath, "VIALicenseManager.p12");
			// If the resource is absent, the stream is null and `load` throws, so no keystore
			// properties are set and only the error is logged.
			try(InputStream is = EvsViaLicensesManagerApplication.class.getClassLoader().getResourceAsStream("application.properties")) {
	            Properties prop = new Properties();

	            prop.load(is);
            	// Values in `application.properties` take precedence; otherwise an absolute path
            	// is used if the file exists, else the bare name, resolved relative to the working
            	// directory.
            	System.setProperty("server.ssl.key-store", prop.getProperty("server.ssl.key-store", Files.exists(viaLicenseManagerCertificate) ? viaLicenseManagerCertificate.toAbsolutePath().toString() : "VIALicenseManager.p12"));
            	System.setProperty("server.ssl.key-store-password", prop.getProperty("server.ssl.key-store-password", "KEYSTORE_PASSWORD"));
            	System.setProperty("server.ssl.key-store-type", prop.getProperty("server.ssl.key-store-type", "PKCS12"));
            	System.setProperty("server.ssl.key-alias", prop.getProperty("server.ssl.key-alias",  "vialicensemanager"));
	        } catch (Exception e) {
	            logger.error("Error trying to configure SSL, fallback to default config", e);
	        }
		}
	}
}
