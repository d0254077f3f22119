/*
 * Stand-in for the Fadada e-sign OpenAPI v5.1 server (https://api.fadada.com/api/v5/, and the UAT one), as
 * fasc-openapi-java-sdk 5.3.8.1228 calls it: a small working replacement for the apps registered by app().
 * Every request must carry the X-FASC-* headers signed with the app secret (HMAC-SHA256 over the SHA-256 of
 * the sorted headers and bizContent, keyed by the HMAC of the timestamp); POST /service/get-access-token
 * issues access tokens that live expiresIn seconds; POST /user/get answers a user of the app by its
 * clientUserId or openUserId, and refuses an unknown or expired token with HTTP 401. callback() gives the
 * headers Fadada signs an event notification with, as it posts one to the app.
 */
package com.zalriza.stubs.fadada;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.StubKit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FadadaStub {

    /** seconds an access token lives */
    public static final int EXPIRES_IN = 7200;

    private static final List<String> SIGNED_HEADERS = List.of("X-FASC-App-Id", "X-FASC-Api-SubVersion", "X-FASC-Sign-Type",
            "X-FASC-AccessToken", "X-FASC-Grant-Type", "X-FASC-Timestamp", "X-FASC-Nonce", "X-FASC-Event");

    private static FadadaStub instance;

    /** appId -> appSecret */
    private final Map<String, String> apps = new ConcurrentHashMap<>();

    /** accessToken -> appId and expiry (epoch millis) */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();

    public static synchronized FadadaStub get() {
        if (instance == null) {
            instance = new FadadaStub();
            StubHost.get().route("api.fadada.com", instance::handle).route("uat-api.fadada.com", instance::handle);
        }
        return instance;
    }

    /** Registers an app; returns {appId, appSecret}. */
    public String[] app() {
        String appId = String.valueOf(80000000 + Integer.parseInt(StubKit.randomHex(3), 16));
        apps.put(appId, StubKit.randomHex(16));
        return new String[]{appId, apps.get(appId)};
    }

    /** The headers of an event notification Fadada posts to the app, signed with its secret. */
    public Map<String, String> callback(String appId, String event, String bizContent) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-FASC-App-Id", appId);
        headers.put("X-FASC-Sign-Type", "HMAC-SHA256");
        headers.put("X-FASC-Timestamp", String.valueOf(System.currentTimeMillis()));
        headers.put("X-FASC-Nonce", StubKit.randomHex(16));
        headers.put("X-FASC-Event", event);
        Map<String, String> signed = new HashMap<>(headers);
        signed.put("bizContent", bizContent);
        headers.put("X-FASC-Sign", sign(signed, apps.get(appId)));
        return headers;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers requestHeaders = exchange.getRequestHeaders();
        Map<String, String> signed = new HashMap<>(StubKit.form(new String(StubHost.body(exchange), StandardCharsets.UTF_8)));
        SIGNED_HEADERS.forEach(name -> signed.put(name, requestHeaders.getFirst(name)));
        String appId = String.valueOf(signed.get("X-FASC-App-Id"));
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/api/v5", "");
        Object[] token = tokens.get(String.valueOf(signed.get("X-FASC-AccessToken")));
        int status = 200;
        Map<String, Object> reply;
        if (!apps.containsKey(appId)) {
            reply = reply("100001", "appId不存在", null);
        } else if (!sign(signed, apps.get(appId)).equals(requestHeaders.getFirst("X-FASC-Sign"))) {
            reply = reply("100003", "签名校验失败", null);
        } else if (path.equals("/service/get-access-token") && "client_credential".equals(signed.get("X-FASC-Grant-Type"))) {
            String accessToken = StubKit.randomHex(16);
            tokens.put(accessToken, new Object[]{appId, System.currentTimeMillis() + EXPIRES_IN * 1000L});
            reply = reply("100000", "请求成功", Map.of("accessToken", accessToken, "expiresIn", String.valueOf(EXPIRES_IN)));
        } else if (token == null || !appId.equals(token[0])) {
            status = 401;
            reply = reply("100002", "accessToken无效", null);
        } else if ((Long) token[1] < System.currentTimeMillis()) {
            status = 401;
            reply = reply("100006", "accessToken已过期", null);
        } else if (path.equals("/user/get")) {
            Map<String, Object> request = StubKit.parse(signed.getOrDefault("bizContent", "{}"));
            Object clientUserId = request.get("clientUserId");
            Object openUserId = request.get("openUserId");
            if (clientUserId == null && openUserId == null) {
                reply = reply("100001", "参数缺失: clientUserId或openUserId", null);
            } else {
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("clientUserId", clientUserId);
                user.put("openUserId", openUserId != null ? openUserId : StubKit.sha256Hex(appId + " " + clientUserId).substring(0, 32));
                user.put("bindingStatus", "unauthorized");
                user.put("identStatus", "unidentified");
                user.put("availableStatus", "enable");
                reply = reply("100000", "请求成功", user);
            }
        } else {
            status = 404;
            reply = reply("100001", "接口不存在: " + path, null);
        }
        StubHost.send(exchange, status, "application/json;charset=UTF-8", StubKit.json(reply));
    }

    private static Map<String, Object> reply(String code, String msg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("requestId", StubKit.randomHex(16));
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    /** Fadada's signature: the non-blank pairs sorted by name as k=v&..., hashed, then HMACs keyed by secret and timestamp. */
    private static String sign(Map<String, String> params, String appSecret) {
        String sorted = new TreeMap<>(params).entrySet().stream().filter(e -> e.getValue() != null && !e.getValue().isBlank())
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        byte[] signingKey = hmac(appSecret.getBytes(StandardCharsets.UTF_8), String.valueOf(params.get("X-FASC-Timestamp")));
        return HexFormat.of().formatHex(hmac(signingKey, StubKit.sha256Hex(sorted)));
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
