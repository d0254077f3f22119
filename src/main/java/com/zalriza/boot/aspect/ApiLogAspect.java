/*
 * Logs every call to a method annotated with ApiLog, once when it returns and once when it throws.
 * doBefore stores the start time in a per-thread slot, and both after-advices read it back to
 * compute the elapsed time. Each log line joins the current user and client IP, the annotation's
 * value, the tenant id, the target class and method, the rendered arguments and the duration. On
 * success the return value is added, shrunk to a summary unless the annotation's detail flag is
 * true. On failure the exception and one stack frame are added. Any exception raised while
 * building the line is caught and logged, not propagated.
 */
package com.zalriza.boot.aspect;

import com.zalriza.boot.aspect.annotation.ApiLog;
import com.zalriza.boot.aspect.bean.SimpleListData;
import com.zalriza.boot.aspect.bean.SimplePageData;
import com.zalriza.boot.aspect.bean.SimpleVo;
import com.zalriza.boot.bean.CurrentUser;
import com.zalriza.boot.bean.ToLogString;
import com.zalriza.boot.exception.ArgumentException;
import com.zalriza.boot.response.ListData;
import com.zalriza.boot.response.PageData;
import com.zalriza.boot.response.ResponseResult;
import com.zalriza.boot.tenant.TenantConstants;
import com.zalriza.boot.tenant.TenantContext;
import com.zalriza.boot.tenant.TenantInterceptor;
import com.zalriza.boot.util.IpUtil;
import com.zalriza.boot.util.ObjectUtil;
import com.zalriza.boot.util.ShiroUtil;
import com.zalriza.boot.vo.BaseVo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 统一日志处理切面
 *
 */
@Aspect
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class ApiLogAspect {

    private static final Logger log = LoggerFactory.getLogger(ApiLogAspect.class);

    // 开始时间
    private ThreadLocal<Long> startTime = new ThreadLocal<>();

    /**
     * Optional bean. When it is absent, getCurrentTenant returns an empty string, so no tenant
     * part is logged.
     */
    @Autowired(required = false)
    private TenantInterceptor tenantInterceptor;

    /**
     * 切入点
     */
    @Pointcut("@annotation(com.zalriza.boot.aspect.annotation.ApiLog)")
    public void pointcut() {
    }

    /**
     * 方法体执行之前执行
     *
     * @param joinPoint
     */
    @Before("pointcut()")
    public void doBefore(JoinPoint joinPoint) {
        // Stored per thread so that concurrent requests do not overwrite each other's start time.
        // getDuration reads it later on the same thread.
        startTime.set(System.currentTimeMillis());
    }

    /**
     * 方法体执行成功之后执行
     *
     * @param joinPoint
     */
    @AfterReturning(pointcut = "pointcut()", returning = "result")
    public void doAfterReturning(JoinPoint joinPoint, Object result) {
        try {
            // The annotation is found again by reflection from the join point, not taken from the
            // advice parameters.
            ApiLog apiLog = getAnnotation(joinPoint);
            log.info("用户[{}]执行[{}]接口(成功){}, 方法参数:[{}.{}({})], 耗时:[{}毫秒], 返回结果:[{}]",
                    getCurrentUser(),
                    getApiName(apiLog),
                    getCurrentTenant(),
                    joinPoint.getTarget().getClass().getName(),
                    joinPoint.getSignature().getName(),
                    getArgs(joinPoint),
                    getDuration(),
                    getResult(apiLog, result));
        } catch (Exception ex) {
            log.error("LogAspect error", ex);
        }
    }

    /**
     * 方法体执行时异常之后执行
     *
     * @param joinPoint
     */
    @AfterThrowing(pointcut = "pointcut()", throwing = "e")
    public void doAfterThrowing(JoinPoint joinPoint, Throwable e) {
        try {
            // For an ArgumentException the second frame (index 1) is reported instead of the frame
            // that threw. If the stack trace is empty, the index throws and the catch below logs
            // "LogAspect error" instead of the failure line.
            StackTraceElement stackTraceElement = (e instanceof ArgumentException ?
                    e.getStackTrace()[1] :
                    e.getStackTrace()[0]);
            log.info("用户[{}]执行[{}]接口(失败){}, 方法参数:[{}.{}({})], 耗时:[{}毫秒], 错误原因:[{}]",
                    getCurrentUser(),
                    getApiName(joinPoint),
                    getCurrentTenant(),
                    joinPoint.getTarget().getClass().getName(),
                    joinPoint.getSignature().getName(),
                    getArgs(joinPoint),
                    getDuration(),
                    e.toString() + " at " + stackTraceElement.toString());
        } catch (Exception ex) {
            log.error("LogAspect error", ex);
        }
    }

    /**
     * Renders each argument in order and joins them with ", ". A null argument becomes "null", a
     * ToLogString argument uses its own toLogString, and anything else goes through
     * ObjectUtil.toStringExcludeNull. For example, [null, x] where x.toLogString() returns "u1"
     * gives "null, u1". An empty or null argument array gives "".
     */
    private String getArgs(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (ArrayUtils.isEmpty(args)) {
            return "";
        }

        return Arrays.stream(args)
                .map(item -> {
                    if (item == null) {
                        return "null";
                    }
                    if (item instanceof ToLogString) {
                        return ((ToLogString) item).toLogString();
                    } else {
                        return ObjectUtil.toStringExcludeNull(item);
                    }
                })
                .collect(Collectors.joining(", "));
    }

    /**
     * Never reports less than 1 ms. With a start of 1000 and an end of 1000 the difference is 0,
     * so 1 is returned. If doBefore did not run on this thread, get() returns null, unboxing
     * throws, and the caller's catch handles it.
     */
    private long getDuration() {
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime.get();
        return duration > 0 ? duration : 1;
    }

    /**
     * Used by the failure path, which has no annotation in hand, so it resolves the annotation
     * first.
     */
    private String getApiName(JoinPoint joinPoint) throws Exception {
        ApiLog apiLog = getAnnotation(joinPoint);
        return getApiName(apiLog);
    }

    private String getApiName(ApiLog apiLog) throws Exception {
        return apiLog.value();
    }

    private String getCurrentUser() {
        StringJoiner stringJoiner = new StringJoiner(",");
        CurrentUser currentUser = ShiroUtil.getCurrentUser();
        if (currentUser != null) {
            if (currentUser.getId() != null) {
                stringJoiner.add(currentUser.getId().toString());
            }
            if (StringUtils.isNotBlank(currentUser.getName())) {
                stringJoiner.add(currentUser.getName());
            }
        }
        String ip = IpUtil.getIpAddr(((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest());
        if (StringUtils.isNotBlank(ip)) {
            stringJoiner.add(ip);
        }
        return StringUtils.defaultIfBlank(stringJoiner.toString(), "EMPTY");
    }

    private String getCurrentTenant() {
        Long tenantId = TenantContext.get();
        if (tenantId == null
                || tenantId == TenantConstants.ALL
                || tenantInterceptor == null
                || (!CollectionUtils.isEmpty(tenantInterceptor.getExcludePathPatterns())
                && tenantInterceptor.getExcludePathPatterns().contains("/**"))) {
            return "";
        }

        return String.format(", 当前租户:[%d]", tenantId);
    }

    /**
     * A null result stays null. The result is returned unchanged when detail is true or it is not
     * a ResponseResult. Otherwise a new ResponseResult is built with the same code and message and
     * a summary as data, and the original object is left as it is.
     */
    private Object getResult(ApiLog apiLog, Object result) {
        if (result == null) {
            return null;
        }

        Object logResult = result;
        if (!apiLog.detail() && result instanceof ResponseResult) {
            ResponseResult responseResult = (ResponseResult) result;
            if (responseResult.getData() instanceof ListData) {
                ListData listData = (ListData) responseResult.getData();
                ResponseResult newResponseResult = new ResponseResult<>();
                newResponseResult.setCode(responseResult.getCode());
                newResponseResult.setMessage(responseResult.getMessage());
                // CollectionUtils.size counts a null list as 0, so a list of 25 items is logged
                // only as a size of 25.
                newResponseResult.setData(new SimpleListData(CollectionUtils.size(listData.getDataList())));
                logResult = newResponseResult;
            } else if (responseResult.getData() instanceof PageData) {
                PageData pageData = (PageData) responseResult.getData();
                ResponseResult newResponseResult = new ResponseResult<>();
                newResponseResult.setCode(responseResult.getCode());
                newResponseResult.setMessage(responseResult.getMessage());
                SimplePageData simplePageData = new SimplePageData();
                simplePageData.setPageNum(pageData.getPageNum());
                simplePageData.setPageSize(pageData.getPageSize());
                simplePageData.setTotalPage(pageData.getTotalPage());
                simplePageData.setTotalCount(pageData.getTotalCount());
                // Only page metadata and the number of rows on this page are kept, not the rows
                // themselves.
                simplePageData.setDataSize(CollectionUtils.size(pageData.getDataList()));
                newResponseResult.setData(simplePageData);
                logResult = newResponseResult;
            } else if (responseResult.getData() instanceof BaseVo) {
                BaseVo data = (BaseVo) responseResult.getData();
                ResponseResult newResponseResult = new ResponseResult<>();
                newResponseResult.setCode(responseResult.getCode());
                newResponseResult.setMessage(responseResult.getMessage());
                SimpleVo simpleVo = new SimpleVo();
                simpleVo.setId(data.getId());
                simpleVo.setSort(data.getSort());
                simpleVo.setCreateTime(data.getCreateTime());
                simpleVo.setUpdateTime(data.getUpdateTime());
                simpleVo.setClassName(data.getClass().getName());
                newResponseResult.setData(simpleVo);
                logResult = newResponseResult;
            } else if (responseResult.getData() != null) {
                Object data = responseResult.getData();
                ResponseResult newResponseResult = new ResponseResult<>();
                newResponseResult.setCode(responseResult.getCode());
                newResponseResult.setMessage(responseResult.getMessage());
                SimpleVo simpleVo = new SimpleVo();
                simpleVo.setClassName(data.getClass().getName());
                newResponseResult.setData(simpleVo);
                logResult = newResponseResult;
            }
        }
        return logResult;
    }

    /**
     * 获取切面注解的描述
     *
     * @param joinPoint 切点
     * @return 描述信息
     * @throws Exception
     */
    private ApiLog getAnnotation(JoinPoint joinPoint) throws Exception {
        // Methods are matched only by name and number of parameters, not by parameter types. The
        // first public match in getMethods order is used, and its ApiLog annotation may be null.
        String targetName = joinPoint.getTarget().getClass().getName();
        String methodName = joinPoint.getSignature().getName();
        Object[] arguments = joinPoint.getArgs();
        Class targetClass = Class.forName(targetName);
        Method[] methods = targetClass.getMethods();
        ApiLog apiLog = null;
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                Class[] clazzs = method.getParameterTypes();
                if (clazzs.length == arguments.length) {
                    apiLog = method.getAnnotation(ApiLog.class);
                    break;
                }
            }
        }
        return apiLog;
    }
}
