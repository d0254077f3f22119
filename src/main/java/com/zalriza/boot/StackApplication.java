package com.zalriza.boot;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * this is a application;
 */
public class StackApplication {

    private static final Logger log = LoggerFactory.getLogger(StackApplication.class);

    /**
     * Starts Spring with the custom banner, then logs the local, external and Swagger UI URLs
     * built from the server's port and the context path. The started context is returned to the caller.
     */
    public static ConfigurableApplicationContext run(Class clazz, String... args) {
        SpringApplication application = new SpringApplication(clazz);
        application.setBanner(new StackBootBanner());
        ConfigurableApplicationContext context = application.run(args);
        ConfigurableEnvironment environment = context.getEnvironment();
        // Stays empty if the local host cannot be resolved, so the external and Swagger URLs are
        // then logged with no host.
        String ip = "";
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.error(e.getMessage(), e);
        }
        // The port the server really listens on, also when server.port is unset or 0.
        String port = environment.getProperty("local.server.port");
        // A missing context path becomes "", so the URLs are not built with "null" in them.
        String path = StringUtils.defaultString(environment.getProperty("server.servlet.context-path"));
        log.info("\n----------------------------------------------------------\n\t" +
                "Application is running. Access urls is as follows:\n\t" +
                "Local: \t\thttp://localhost:" + port + path + "\n\t" +
                "External: \thttp://" + ip + ":" + port + path + "\n\t" +
                "SwaggerUI: \thttp://" + ip + ":" + port + path + "/swagger-ui/\n" +
                "----------------------------------------------------------");
        return context;
    }
}
