/*
 * Starts the library's application through StackApplication.run on a random port under context
 * path /ctx, then checks what it prints and serves: the banner, the Spring Boot version line, the
 * local, external and Swagger UI addresses, a reachable Swagger UI page, and an API document with
 * the Authorization scheme but no tenant header.
 */
package com.zalriza.boot;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalriza.boot.util.SpringContextUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.BeanUtils;
import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.ClassUtils;
import org.springframework.web.client.RestTemplate;

@ExtendWith(OutputCaptureExtension.class)
class StackApplicationTest {

    /**
     * Keeps the test classes out of the scan, as @SpringBootTest does, so the application sees the library alone.
     */
    static class ExcludeTestClasses implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            // The TypeExcludeFilter used by @SpringBootApplication's scan consults every
            // TypeExcludeFilter bean, so this one hides test classes; it is resolved by name and
            // built by BeanUtils, which makes its constructor accessible.
            context.getBeanFactory().registerSingleton("testTypeExcludeFilter", BeanUtils.instantiateClass(
                    ClassUtils.resolveClassName("org.springframework.boot.test.context.filter.TestTypeExcludeFilter", null)));
        }
    }

    @Test
    void runPrintsTheBannerAndLogsTheUrlsItServes(CapturedOutput output) throws Exception {
        // The scan of com.zalriza.boot creates a second SpringContextUtil that replaces the static
        // context; it is saved here and put back in finally.
        Object shared = ReflectionTestUtils.getField(SpringContextUtil.class, "applicationContext");
        try (ConfigurableApplicationContext context = StackApplication.run(StackTestApplication.class, "--server.port=0",
                "--server.servlet.context-path=/ctx", "--context.initializer.classes=" + ExcludeTestClasses.class.getName())) {
            // With server.port=0 the real port is known only after start, from local.server.port.
            String port = context.getEnvironment().getProperty("local.server.port");
            String host = "";
            try {
                host = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                // the tests resolve names through stubs/hosts alone: the external URL is then logged with no host
            }
            // Labels are followed by tabs and each address line ends in a newline, so the checks
            // match whole lines.
            assertThat(output.getOut())
                    .contains(" |___/\\___/\\___/  |_|     |___/ \\__|\\__,_|\\__|_\\_\\")
                    .contains(" :: Spring Boot :: (v" + SpringBootVersion.getVersion() + ")")
                    .contains("Local: \t\thttp://localhost:" + port + "/ctx\n")
                    .contains("External: \thttp://" + host + ":" + port + "/ctx\n")
                    .contains("SwaggerUI: \thttp://" + host + ":" + port + "/ctx/swagger-ui/\n");

            // A plain RestTemplate not taken from the context, so no tenant header is added; this
            // run also sets no stack.tenant.enabled.
            RestTemplate rest = new RestTemplateBuilder().build();
            String local = "http://localhost:" + port + "/ctx";
            assertThat(rest.getForEntity(local + "/swagger-ui/", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
            // tenants off: no tenant header in the API document
            assertThat(rest.getForObject(local + "/v3/api-docs?group=v1.0", String.class))
                    .contains("\"Authorization\"").doesNotContain("X-Tenant-Id");
        } finally {
            ReflectionTestUtils.setField(SpringContextUtil.class, "applicationContext", shared);
        }
    }
}
