/*
 * Serves the servlet error path and turns each error into the common failure result, with the
 * response status as the code. Spring Boot's ErrorAttributes supplies the error details. Two
 * properties decide whether stack traces are gathered and whether each error is logged.
 */
package com.zalriza.boot.controller;

import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.response.ResponseResult;
import com.zalriza.boot.util.ResultUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.ServletWebRequest;

@RestController
public class GlobalErrorController implements ErrorController {

    private static final Logger log = LoggerFactory.getLogger(GlobalErrorController.class);

    public static final String PATH = "/error";

    /**
     * Off by default, so stack traces are left out of the collected attributes unless this is
     * enabled.
     */
    @Value("${stack.error.trace:false}")
    private boolean trace;

    /**
     * On by default, so every error that reaches this path is logged at error level.
     */
    @Value("${stack.error.output:true}")
    private boolean output;

    @Autowired
    private ErrorAttributes errorAttributes;

    @RequestMapping(PATH)
    public ResponseResult error(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> body = this.errorAttributes.getErrorAttributes(new ServletWebRequest(request),
                this.trace ? ErrorAttributeOptions.of(ErrorAttributeOptions.Include.MESSAGE, ErrorAttributeOptions.Include.STACK_TRACE)
                        : ErrorAttributeOptions.of(ErrorAttributeOptions.Include.MESSAGE));
        if (this.output) {
            log.error("Status: {}, Error: {}", response.getStatus(), body);
        }

        // Falls back to the generic system error message when there is no message attribute. A
        // gathered stack trace goes only to the log line above, never to the client.
        return ResultUtil.failure(response.getStatus(), String.valueOf(body.getOrDefault("message", ErrorEnum.SYSTEM_ERROR.getErrMsg())));
    }
}
