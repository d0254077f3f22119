/*
 * Beans and endpoints the other tests drive. Web calls reach the controllers through a
 * TestRestTemplate that tenantHeader stamps with tenant 7, which the permissive tenantMatcher
 * accepts. WebController serves the paging, error, JSON and ApiLog checks, and LockedService has
 * one method per ParamValidate and Lock mode that AspectTest calls directly.
 */
package com.zalriza.boot;

import com.github.pagehelper.Page;
import com.zalriza.boot.aspect.annotation.ApiLog;
import com.zalriza.boot.aspect.annotation.Lock;
import com.zalriza.boot.aspect.annotation.ParamValidate;
import com.zalriza.boot.constant.CommonConstants;
import com.zalriza.boot.controller.BaseController;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.form.BaseQueryForm;
import com.zalriza.boot.json.ClearNull;
import com.zalriza.boot.json.ConstantFormatter;
import com.zalriza.boot.json.EmptyToNull;
import com.zalriza.boot.mvc.annotation.ApiVersion;
import com.zalriza.boot.response.ListData;
import com.zalriza.boot.response.PageData;
import com.zalriza.boot.response.ResponseResult;
import com.zalriza.boot.tenant.TenantMatcher;
import com.zalriza.boot.util.PageDataUtil;
import com.zalriza.boot.util.ResultUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * What a small application on the library adds: a tenant matcher with the tenant interceptor registered,
 * versioned controllers, a controller on BaseController and a service using the aspects. As a test
 * configuration it stays out of the component scan; {@link WebContext} imports it.
 */
@TestConfiguration
public class StackTestBeans {

    /**
     * The web context the web, aspect and component tests share: two Swagger groups, tenants on, traces logged.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @SpringBootTest(classes = StackTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
            properties = {"stack.swagger.versions=1.0,2.0", "stack.tenant.enabled=true", "stack.error.trace=true"})
    @Import(StackTestBeans.class)
    public @interface WebContext {
    }

    @Bean
    public TenantMatcher tenantMatcher() {
        // Accepts every tenant id for every user and request, so the header's tenant always
        // passes.
        return (tenantId, currentUser, request) -> true;
    }

    /**
     * Every request of the test client carries tenant 7.
     */
    @Bean
    public RestTemplateCustomizer tenantHeader() {
        // Spring Boot's RestTemplateBuilder applies this customizer, so the injected
        // TestRestTemplate has it; set replaces any earlier value of the header.
        return rest -> rest.getInterceptors().add((request, body, execution) -> {
            request.getHeaders().set("X-Tenant-Id", "7");
            return execution.execute(request, body);
        });
    }

    @RestController
    public static class VersionController {
        @ApiVersion(value = "1.0", latest = true)
        @GetMapping("/api/{version}/old")
        public String oldLatest() {
            return "old";
        }

        @ApiVersion("1.0")
        @GetMapping("/api/{version}/plain")
        public String plain() {
            return "plain";
        }

        @ApiVersion(value = "2.0", latest = true)
        @GetMapping("/api/{version}/new")
        public String newLatest() {
            return "new";
        }

        @GetMapping("/api/unversioned")
        public String unversioned() {
            return "none";
        }
    }

    @RestController
    public static class WebController extends BaseController {
        @GetMapping("/test/page")
        public ResponseResult<PageData<String>> page(int pageNum, int pageSize) {
            // A PageHelper Page with total fixed at 25 gives known paging numbers, which are
            // passed on to convertPage with the list a, b.
            Page<Integer> page = new Page<>(pageNum, pageSize);
            page.setTotal(25);
            PageData<Integer> boPage = PageDataUtil.convertPage(page, Arrays.asList(1, 2));
            return ResultUtil.success(convertPage(boPage, Arrays.asList("a", "b")));
        }

        @GetMapping("/test/empty")
        public ResponseResult<PageData<String>> empty(BaseQueryForm form) {
            return ResultUtil.success(emptyPage(form));
        }

        @GetMapping("/test/fail")
        public ResponseResult fail() {
            // Gives the tests a BaseException with the message boom to check the error response
            // against.
            throw new BaseException("boom");
        }

        @PostMapping("/test/echo")
        public JsonDto echo(@RequestBody JsonDto dto) {
            return dto;
        }

        @ApiLog("echo")
        @GetMapping("/test/log/{name}")
        public ResponseResult<ListData<String>> log(@PathVariable String name) {
            // The name bad throws a BaseException whose message AspectTest finds in the response
            // and the failure log; any other name comes back twice in a ListData.
            if ("bad".equals(name)) {
                throw new BaseException("bad name");
            }
            return ResultUtil.success(new ListData<>(Arrays.asList(name, name)));
        }

        @ApiLog("ids")
        @PostMapping("/test/log")
        public int ids(@RequestBody List<Long> ids) {
            // Returns how many ids were posted; AspectTest sends three.
            return ids.size();
        }
    }

    /**
     * Fields for the JSON tests: plain values, a list, a map, a date, and fields under
     * EmptyToNull, ConstantFormatter and ClearNull, with plain left unannotated for comparison.
     */
    @Data
    public static class JsonDto {
        private Long id;
        private Long ownerId;
        private Long count;
        private String name;
        @EmptyToNull
        private String remark;
        private List<String> tags;
        private Map<String, Object> extra;
        private String createByName;
        private Byte status;
        /**
         * Names status as its source field and CommonConstants.Switch as the formatter; no code in
         * this file sets statusName.
         */
        @ConstantFormatter(field = "status", formatter = CommonConstants.Switch.class)
        private String statusName;
        @ClearNull
        private Integer level;
        @ClearNull
        @Min(0)
        private Integer min;
        private Integer plain;
        private Date time;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class NameParam {
        /**
         * This message is the one AspectTest expects from ArgumentException when the name is
         * blank.
         */
        @NotBlank(message = "name required")
        private String name;
    }

    @Service
    public static class LockedService {
        @ParamValidate
        public String validated(NameParam param, String other) {
            return param.getName();
        }

        /**
         * Keys come from the id and p.name arguments, so id 42 with name a locks Lock:order:42:a;
         * waitTime 0 fails at once with busy.
         */
        @Lock(name = "order", keys = {"#id", "#p.name"}, waitTime = 0, failure = "busy")
        public String tryOnce(Long id, NameParam p) {
            return "once";
        }

        /**
         * Waits up to 200 ms before failing with the default message.
         */
        @Lock(name = "order", keys = {"#id", "#p.name"}, waitTime = 200, timeUnit = java.util.concurrent.TimeUnit.MILLISECONDS)
        public String timed(Long id, NameParam p) {
            return "timed";
        }

        /**
         * No waitTime is given, and checkLockModes shows this call waiting until the holder lets
         * go.
         */
        @Lock(name = "order", keys = {"#id", "#p.name"})
        public String blocking(Long id, NameParam p) {
            return "blocking";
        }

        /**
         * Keys are the current user's id and the current tenant; AspectTest gets Lock:user:5:7 for
         * user 5 in tenant 7.
         */
        @Lock(name = "user", keys = {"$CurrentUser", "$CurrentTenant"}, waitTime = 0)
        public String current() {
            return "current";
        }

        /**
         * #missing matches no parameter, and AspectTest shows the call refused before never is
         * returned.
         */
        @Lock(name = "order", keys = {"#missing"})
        public String blank(Long id) {
            return "never";
        }
    }
}
