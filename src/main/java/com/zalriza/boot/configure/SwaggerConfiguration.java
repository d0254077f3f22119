/*
 * Builds the OpenAPI documentation: one springfox Docket bean per version listed in
 * stack.swagger.versions, each grouping the handlers whose @ApiVersion matches it.
 * afterPropertiesSet registers the dockets as bean definitions that call createApiVersionDocket on
 * this configuration bean. It runs after the @Value fields are injected, so the settings are ready
 * when it runs. Each docket adds the Authorization key, and adds the X-Tenant-Id header when a
 * TenantInterceptor bean exists and does not exclude every path; three helpers repeat this tenant
 * check. The nested provider reverses the order of the listed groups.
 */
package com.zalriza.boot.configure;

import com.zalriza.boot.mvc.annotation.ApiVersion;
import com.zalriza.boot.tenant.TenantInterceptor;

import io.swagger.models.auth.In;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestAttribute;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestParameterBuilder;
import springfox.documentation.oas.annotations.EnableOpenApi;
import springfox.documentation.schema.ScalarType;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.ApiKey;
import springfox.documentation.service.AuthorizationScope;
import springfox.documentation.service.Contact;
import springfox.documentation.service.ParameterType;
import springfox.documentation.service.RequestParameter;
import springfox.documentation.service.SecurityReference;
import springfox.documentation.service.SecurityScheme;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.RequestHandlerCombiner;
import springfox.documentation.spi.service.contexts.SecurityContext;
import springfox.documentation.spring.web.DocumentationCache;
import springfox.documentation.spring.web.paths.DefaultPathProvider;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.spring.web.plugins.DocumentationPluginsManager;
import springfox.documentation.swagger.web.InMemorySwaggerResourcesProvider;
import springfox.documentation.swagger.web.SwaggerResource;

/**
 * swagger配置
 */
@Configuration
@EnableOpenApi
@ConditionalOnProperty(prefix = "springfox.documentation", name = "enabled", havingValue = "true",
        matchIfMissing = true)
public class SwaggerConfiguration implements InitializingBean {

    /**
     * Title, description and contact values feed apiInfo for every group, with the shown defaults
     * when the properties are absent.
     */
    @Value("${stack.swagger.title:接口文档标题}")
    private String title;
    @Value("${stack.swagger.description:接口文档描述}")
    private String description;
    @Value("${stack.swagger.contact.name:}")
    private String contactName;
    @Value("${stack.swagger.contact.url:}")
    private String contactUrl;
    @Value("${stack.swagger.contact.email:}")
    private String contactEmail;
    /**
     * This is a comma-separated version list defaulting to a single 1.0. Entries are split without
     * trimming, so "1.0, 2.0" yields a second version " 2.0" with a leading space.
     */
    @Value("${stack.swagger.versions:1.0}")
    private String versions;
    /**
     * The same path mapping is applied to every docket.
     */
    @Value("${stack.swagger.pathMapping:}")
    private String pathMapping;

    private final ApplicationContext applicationContext;
    /**
     * This is null when no TenantInterceptor bean exists, and the tenant header, key and reference
     * are then left out.
     */
    private final TenantInterceptor tenantInterceptor;

    public SwaggerConfiguration(ApplicationContext applicationContext,
            @Nullable TenantInterceptor tenantInterceptor) {
        this.applicationContext = applicationContext;
        this.tenantInterceptor = tenantInterceptor;
    }

    @Override
    public void afterPropertiesSet() {
        // Bean definitions can only be registered here if the context's bean factory is a
        // DefaultListableBeanFactory.
        DefaultListableBeanFactory defaultListableBeanFactory =
                (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
        String[] versionArray = versions.split(",");
        // For "1.0,2.0" this registers docketv1.0 with all=true and docketv2.0 with all=false.
        // Only the first listed version gets the latest-handler rule.
        for (int i = 0; i < versionArray.length; i++) {
            // Each definition invokes createApiVersionDocket on the bean named
            // swaggerConfiguration. Its two constructor arguments are the version string and the
            // first-entry flag, in that order.
            BeanDefinitionBuilder beanDefinitionBuilder =
                    BeanDefinitionBuilder.genericBeanDefinition().setFactoryMethodOnBean("createApiVersionDocket",
                            "swaggerConfiguration");
            defaultListableBeanFactory.registerBeanDefinition(
                    "docket" + formatVersion(versionArray[i]),
                    beanDefinitionBuilder.addConstructorArgValue(versionArray[i])
                            .addConstructorArgValue(i == 0).getBeanDefinition());
        }
    }

    @Bean
    public RequestHandlerCombiner disableRequestHandlerCombiner() {
        // Returns the handler list unchanged, so handlers that map to the same path are not merged
        // into one entry.
        return source -> source;
    }

    private Docket createApiVersionDocket(String version, boolean all) {
        return new Docket(DocumentationType.OAS_30).apiInfo(apiInfo(formatVersion(version)))
                .groupName(formatVersion(version))
                .pathProvider(new DefaultPathProvider() {
                    @Override
                    public String getOperationPath(String operationPath) {
                        // Replaces the first {version} placeholder in a documented path:
                        // /api/{version}/users becomes /api/v2.0/users in the 2.0 group.
                        return operationPath.replaceFirst("\\{version}",
                                formatVersion(version));
                    }
                })
                .directModelSubstitute(Byte.class, Integer.class)
                .directModelSubstitute(Long.class, String.class)
                .select()
                .apis(handler -> {
                    // Handlers without @ApiVersion appear in no group.
                    Optional<ApiVersion> optional = handler.findAnnotation(ApiVersion.class);
                    if (optional.isPresent()) {
                        ApiVersion apiVersion = optional.get();
                        if (all) {
                            // In the first group, a handler joins if it is marked latest and its
                            // numeric version does not exceed the group's. With 2.0, latest
                            // handlers at 1.0 and 2.0 are included and one at 2.5 is not.
                            // Non-latest handlers are left out even on an exact match, and
                            // non-numeric versions make Float.parseFloat throw.
                            if (apiVersion.latest() && Float.parseFloat(apiVersion.value())
                                    <= Float.parseFloat(version)) {
                                return true;
                            }
                        } else if (apiVersion.value().equals(version)) {
                            return true;
                        }
                    }
                    return false;
                })
                .paths(PathSelectors.any())
                .build()
                .ignoredParameterTypes(RequestAttribute.class)
                .enableUrlTemplating(false)
                // 租户请求头参数
                .globalRequestParameters(globalRequestParameters())
                // 认证参数
                .securitySchemes(securitySchemes())
                // 认证参数作用域
                .securityContexts(securityContexts())
                // 自定义路径映射
                .pathMapping(pathMapping);
    }

    /**
     * 向接口批量添加租户请求头参数
     *
     * @return 请求参数
     */
    private List<RequestParameter> globalRequestParameters() {
        List<RequestParameter> requestParameterList = null;
        if (this.tenantInterceptor != null) {
            if (CollectionUtils.isEmpty(this.tenantInterceptor.getExcludePathPatterns())
                    || !this.tenantInterceptor.getExcludePathPatterns().contains("/**")) {
                RequestParameterBuilder parameterBuilder =
                        new RequestParameterBuilder()
                                .in(ParameterType.HEADER)
                                .name("X-Tenant-Id")
                                .description("租户ID")
                                .required(false)
                                .query(param -> param.model(model -> model.scalarModel(ScalarType.LONG)).defaultValue(""));
                requestParameterList = Collections.singletonList(parameterBuilder.build());
            }
        }
        return requestParameterList;
    }

    /**
     * 配置认证, 自动添加请求头Authorization
     *
     * @return 认证配置
     */
    private List<SecurityScheme> securitySchemes() {
        List<SecurityScheme> securitySchemeList = new ArrayList<>();
        // The Authorization key is always present. Its name must match the SecurityReference name
        // in securityReferences for the reference to apply.
        securitySchemeList.add(new ApiKey("Authorization", "Authorization",
                In.HEADER.toValue()));
        if (this.tenantInterceptor != null) {
            if (CollectionUtils.isEmpty(this.tenantInterceptor.getExcludePathPatterns())
                    || !this.tenantInterceptor.getExcludePathPatterns().contains("/**")) {
                securitySchemeList.add(new ApiKey("X-Tenant-Id", "X-Tenant-Id",
                        In.HEADER.toValue()));
            }
        }
        return securitySchemeList;
    }

    private List<SecurityContext> securityContexts() {
        // A single context with no path selector, referencing the schemes registered in
        // securitySchemes by name.
        SecurityContext securityContext = SecurityContext.builder()
                .securityReferences(securityReferences())
                .build();
        return Collections.singletonList(securityContext);
    }

    private List<SecurityReference> securityReferences() {
        List<SecurityReference> securityReferenceList = new ArrayList<>();
        AuthorizationScope[] authorizationScopes =
                new AuthorizationScope[] {new AuthorizationScope("global", "accessEverything")};
        // Both references share the one global scope. The tenant reference is added under the same
        // condition as its scheme in securitySchemes.
        securityReferenceList.add(new SecurityReference("Authorization", authorizationScopes));
        if (this.tenantInterceptor != null) {
            if (CollectionUtils.isEmpty(this.tenantInterceptor.getExcludePathPatterns())
                    || !this.tenantInterceptor.getExcludePathPatterns().contains("/**")) {
                securityReferenceList.add(new SecurityReference("X-Tenant-Id", authorizationScopes));
            }
        }
        return securityReferenceList;
    }

    private ApiInfo apiInfo(String version) {
        return new ApiInfoBuilder().title(this.title)
                .description(this.description)
                .contact(new Contact(this.contactName, this.contactUrl, this.contactEmail))
                .license("Apache 2.0")
                .licenseUrl("http://www.apache.org/licenses/LICENSE-2.0")
                .version(version)
                .build();
    }

    /**
     * Prefixes v, so 1.0 becomes v1.0. The result is used for group names, bean names, the API
     * info version and path substitution.
     */
    private String formatVersion(String version) {
        return String.format("v%s", version);
    }

    @Component
    @Primary
    public class MyInMemorySwaggerResourcesProvider extends InMemorySwaggerResourcesProvider {

        @Autowired
        public MyInMemorySwaggerResourcesProvider(Environment environment,
                DocumentationCache documentationCache,
                DocumentationPluginsManager pluginsManager) {
            super(environment, documentationCache, pluginsManager);
        }

        @Override
        public List<SwaggerResource> get() {
            List<SwaggerResource> resources = super.get();
            // Reverses the list that super.get() builds, so the groups are listed in the opposite
            // order.
            Collections.reverse(resources);
            return resources;
        }

    }
}
