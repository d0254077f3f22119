/*
 * Servlet helpers: reading the tenant header, writing a failure result as JSON, and reading the
 * whole request body; each I/O failure becomes a BaseException.
 */
package com.zalriza.boot.util;

import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.constant.HttpConstants;
import com.zalriza.boot.exception.BaseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;

/**
 * Servlet 工具
 */
public class ServletUtil {

    public static String getTenantId(HttpServletRequest request) {
        return request.getHeader(HttpConstants.TENANT_HEADER);
    }

    /**
     * 以 JSON 写出错误结果
     */
    public static void sendError(HttpServletResponse response, ErrorEnum errorEnum) {
        try {
            // Encoding and content type are set before getWriter is first called, since the
            // servlet writer takes its charset at that point; only the body is written, and the
            // status stays as the caller left it.
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            response.getWriter().write(JsonUtil.writeValueAsString(ResultUtil.failure(errorEnum.getErrCode(), errorEnum.getErrMsg())));
            response.getWriter().flush();
        } catch (IOException e) {
            throw new BaseException(e);
        }
    }

    public static String getRequestBody(HttpServletRequest request) {
        try {
            // Consumes the request's input stream, which a servlet request offers only once.
            return StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new BaseException(e);
        }
    }
}
