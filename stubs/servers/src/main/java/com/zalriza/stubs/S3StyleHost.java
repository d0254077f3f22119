/*
 * Shared part of the stand-ins for the object storage servers that speak S3-style REST (Aliyun OSS, Huawei OBS,
 * Tencent COS), written from what their SDKs send: the bucket is the first label of the Host name (virtual-hosted
 * style), the object key is the path. PUT keeps the body in memory and answers its MD5 as ETag, HEAD and GET report
 * a kept object (404 when there is none), DELETE removes it (204). With the header "<prefix>forbid-overwrite: true"
 * a PUT onto an existing key is refused (409 FileAlreadyExists). A request whose Authorization does not name the
 * access key the stand-in was made for is refused (403). Errors carry the XML body these servers send.
 */
package com.zalriza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class S3StyleHost implements HttpHandler {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final String headerPrefix;
    private final String accessKey;

    protected S3StyleHost(String headerPrefix, String accessKey) {
        this.headerPrefix = headerPrefix;
        this.accessKey = accessKey;
    }

    /** The object kept under the bucket and key, or null. */
    public byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Answers a request of the vendor's own that is not about an object (before any signature check); false for others. */
    protected boolean handleSpecial(HttpExchange exchange) throws IOException {
        return false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String name = host.substring(0, host.indexOf('.')) + exchange.getRequestURI().getPath();
        if (handleSpecial(exchange)) {
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.contains(accessKey)) {
            error(exchange, 403, "AccessDenied", "The request is not signed with a known access key.");
            return;
        }
        byte[] data = objects.get(name);
        switch (exchange.getRequestMethod()) {
            case "PUT":
                byte[] body = StubHost.body(exchange);
                if (data != null && "true".equals(exchange.getRequestHeaders().getFirst(headerPrefix + "forbid-overwrite"))) {
                    error(exchange, 409, "FileAlreadyExists", "The object you specified already exists and can not be overwritten.");
                    return;
                }
                objects.put(name, body);
                exchange.getResponseHeaders().set("ETag", '"' + md5Hex(body) + '"');
                exchange.sendResponseHeaders(200, -1);
                break;
            case "HEAD":
            case "GET":
                if (data == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                exchange.getResponseHeaders().set("ETag", '"' + md5Hex(data) + '"');
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head || data.length == 0 ? -1 : data.length);
                if (!head) {
                    exchange.getResponseBody().write(data);
                }
                break;
            case "DELETE":
                objects.remove(name);
                exchange.sendResponseHeaders(204, -1);
                break;
            default:
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        StubHost.send(exchange, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>"
                + code + "</Code><Message>" + message + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
    }

    private static String md5Hex(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
