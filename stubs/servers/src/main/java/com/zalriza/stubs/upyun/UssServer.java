/*
 * Stand-in for Upyun USS (cloud storage) REST API as the Upyun java-sdk RestManager calls it, on StubHost
 * name HOST: PUT /<bucket>/<path> keeps the body in memory, HEAD reports it in x-upyun-file-* headers, DELETE
 * removes it; 404 when there is no such file. The Authorization ("UPYUN <operator>:<signature>") must name the
 * operator the stand-in was made for, and the Date header must be there (401 otherwise).
 */
package com.zalriza.stubs.upyun;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zalriza.stubs.StubHost;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UssServer implements HttpHandler {

    public static final String HOST = "v0.api.upyun.com";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> dates = new ConcurrentHashMap<>();
    private final String operator;

    public UssServer(String operator) {
        this.operator = operator;
    }

    /** The file kept under the bucket and path (without leading slash), or null. */
    public byte[] file(String bucket, String path) {
        return files.get("/" + bucket + "/" + path);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("UPYUN " + operator + ":") || exchange.getRequestHeaders().getFirst("Date") == null) {
            error(exchange, 401, 40100002, "sign error");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        byte[] data = files.get(path);
        switch (exchange.getRequestMethod()) {
            case "PUT":
                files.put(path, StubHost.body(exchange));
                dates.put(path, System.currentTimeMillis() / 1000);
                exchange.sendResponseHeaders(200, -1);
                break;
            case "HEAD":
                if (data == null) {
                    error(exchange, 404, 40400001, "file or directory not found");
                    return;
                }
                exchange.getResponseHeaders().set("x-upyun-file-type", "file");
                exchange.getResponseHeaders().set("x-upyun-file-size", String.valueOf(data.length));
                exchange.getResponseHeaders().set("x-upyun-file-date", String.valueOf(dates.get(path)));
                exchange.sendResponseHeaders(200, -1);
                break;
            case "DELETE":
                if (files.remove(path) == null) {
                    error(exchange, 404, 40400001, "file or directory not found");
                    return;
                }
                exchange.sendResponseHeaders(200, -1);
                break;
            default:
                error(exchange, 405, 40500001, "method not allowed");
        }
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        StubHost.send(exchange, status, "application/json", "{\"msg\":\"" + message + "\",\"code\":" + code + "}");
    }
}
