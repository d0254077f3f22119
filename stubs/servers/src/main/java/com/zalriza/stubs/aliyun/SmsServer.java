/*
 * Stand-in for the Aliyun SMS API (Dysmsapi, RPC style, version 2017-05-25) as aliyun-java-sdk-core calls it:
 * an HTTP server of its own on 127.0.0.1 (a free port; address() is the "domain" the SDK is given). SendSms takes
 * its parameters from the query and the form body; it needs a signed request (AccessKeyId of the stand-in,
 * Signature) and PhoneNumbers, SignName and TemplateCode, and answers the API's error codes (HTTP 4xx) when one
 * is missing or blank; phone numbers that are not 11-digit mainland or +/00 international numbers get
 * isv.MOBILE_NUMBER_ILLEGAL. A message taken is recorded and answered with Code OK and a BizId.
 */
package com.zalriza.stubs.aliyun;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalriza.stubs.StubHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SmsServer {

    /** A message the stand-in took. */
    public record Message(String phoneNumbers, String signName, String templateCode, String templateParam) {
    }

    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final String accessKeyId;
    private final HttpServer server;

    public SmsServer(String accessKeyId) {
        this.accessKeyId = accessKeyId;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** host:port of the stand-in. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The messages taken, in order. */
    public List<Message> messages() {
        return messages;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        decode(new String(StubHost.body(exchange), StandardCharsets.UTF_8), params);
        String requestId = UUID.randomUUID().toString().toUpperCase();
        if (!"SendSms".equals(params.get("Action")) || !"2017-05-25".equals(params.get("Version"))) {
            reply(exchange, 404, "InvalidAction.NotFound", "Specified api is not found, please check your url and method.", requestId);
            return;
        }
        if (!accessKeyId.equals(params.get("AccessKeyId"))) {
            reply(exchange, 404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.", requestId);
            return;
        }
        for (String name : new String[]{"Signature", "PhoneNumbers", "SignName", "TemplateCode"}) {
            if (params.getOrDefault(name, "").isBlank()) {
                reply(exchange, 400, "Missing" + name, name + " is mandatory for this action.", requestId);
                return;
            }
        }
        if (!params.get("PhoneNumbers").matches("((\\+|00)\\d{6,15}|1\\d{10})(,((\\+|00)\\d{6,15}|1\\d{10}))*")) {
            reply(exchange, 200, "isv.MOBILE_NUMBER_ILLEGAL", "非法手机号", requestId);
            return;
        }
        messages.add(new Message(params.get("PhoneNumbers"), params.get("SignName"), params.get("TemplateCode"),
                params.get("TemplateParam")));
        StubHost.send(exchange, 200, "application/json;charset=utf-8", "{\"Message\":\"OK\",\"RequestId\":\"" + requestId
                + "\",\"Code\":\"OK\",\"BizId\":\"" + System.nanoTime() + "^" + messages.size() + "\"}");
    }

    private static void reply(HttpExchange exchange, int status, String code, String message, String requestId) throws IOException {
        StubHost.send(exchange, status, "application/json;charset=utf-8",
                "{\"Message\":\"" + message + "\",\"RequestId\":\"" + requestId + "\",\"Code\":\"" + code + "\"}");
    }

    private static void decode(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int at = pair.indexOf('=');
            params.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8),
                    at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
    }
}
