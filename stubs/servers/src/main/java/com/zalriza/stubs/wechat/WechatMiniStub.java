/*
 * Stand-in for the WeChat mini-program server API (https://api.weixin.qq.com), as weixin4j-wxa 1.10.0 and the
 * library call it: GET /cgi-bin/token, GET /sns/jscode2session and POST /wxa/business/getuserphonenumber,
 * for the apps registered by app(). A plain sign-in stand-in: login() gives the code wx.login gives a user,
 * each code maps to that user's openid and to a session key computed from app and code; userInfo() and
 * phone() give what the WeChat client hands the mini-program for that login (wx.getUserInfo's signed
 * rawData and encryptedData, the phone-number button's code and encryptedData), encrypted with that key.
 */
package com.zalriza.stubs.wechat;

import com.sun.net.httpserver.HttpExchange;
import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.StubKit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WechatMiniStub {

    private static WechatMiniStub instance;

    /** appid -> secret */
    private final Map<String, String> apps = new ConcurrentHashMap<>();

    /** access_token -> appid */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** appid + " " + login code -> user's nickname */
    private final Map<String, String> logins = new ConcurrentHashMap<>();

    /** appid + " " + phone code -> phone number */
    private final Map<String, String> phones = new ConcurrentHashMap<>();

    public static synchronized WechatMiniStub get() {
        if (instance == null) {
            instance = new WechatMiniStub();
            StubHost.get().route("api.weixin.qq.com", instance::handle);
        }
        return instance;
    }

    /** Registers a mini-program; returns {appid, secret}. */
    public String[] app() {
        String appId = "wx" + StubKit.randomHex(8);
        apps.put(appId, StubKit.randomHex(16));
        return new String[]{appId, apps.get(appId)};
    }

    /** The code wx.login gives the user of this nickname. */
    public String login(String appId, String nickName) {
        String code = StubKit.randomHex(16);
        logins.put(appId + " " + code, nickName);
        return code;
    }

    /** What wx.getUserInfo gives after that login: rawData, signature, encryptedData, iv. */
    public Map<String, String> userInfo(String appId, String loginCode) {
        String nickName = logins.get(appId + " " + loginCode);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("nickName", nickName);
        user.put("gender", 1);
        user.put("language", "zh_CN");
        user.put("city", "Hangzhou");
        user.put("province", "Zhejiang");
        user.put("country", "China");
        user.put("avatarUrl", "https://thirdwx.qlogo.cn/mmopen/vi_32/" + StubKit.sha256Hex(nickName).substring(0, 24) + "/132");
        String rawData = StubKit.json(user);
        String sessionKey = sessionKey(appId, loginCode);
        Map<String, Object> full = new LinkedHashMap<>(user);
        full.put("openId", openId(appId, nickName));
        full.put("watermark", Map.of("appid", appId, "timestamp", System.currentTimeMillis() / 1000));
        Map<String, String> data = encrypted(sessionKey, full);
        data.put("rawData", rawData);
        data.put("signature", sha1Hex(rawData + sessionKey));
        return data;
    }

    /** What the phone-number button gives after that login: code, encryptedData, iv. */
    public Map<String, String> phone(String appId, String loginCode, String purePhoneNumber) {
        String code = StubKit.randomHex(16);
        phones.put(appId + " " + code, purePhoneNumber);
        Map<String, String> data = encrypted(sessionKey(appId, loginCode), phoneInfo(appId, purePhoneNumber));
        data.put("code", code);
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubKit.form(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String appId = query.get("appid");
        Map<String, Object> reply = new LinkedHashMap<>();
        if (path.equals("/wxa/business/getuserphonenumber")) {
            String tokenApp = tokens.get(String.valueOf(query.get("access_token")));
            String phone = tokenApp == null ? null : phones.get(tokenApp + " " + StubKit.parse(new String(StubHost.body(exchange), StandardCharsets.UTF_8)).get("code"));
            if (tokenApp == null) {
                reply = error(40001, "invalid credential, access_token is invalid or not latest");
            } else if (phone == null) {
                reply = error(40029, "invalid code");
            } else {
                reply.put("errcode", 0);
                reply.put("errmsg", "ok");
                reply.put("phone_info", phoneInfo(tokenApp, phone));
            }
        } else if (!apps.containsKey(String.valueOf(appId))) {
            reply = error(40013, "invalid appid");
        } else if (!apps.get(appId).equals(query.get("secret"))) {
            reply = error(40125, "invalid appsecret");
        } else if (path.equals("/cgi-bin/token") && "client_credential".equals(query.get("grant_type"))) {
            String token = StubKit.randomHex(32);
            tokens.put(token, appId);
            reply.put("access_token", token);
            reply.put("expires_in", 7200);
        } else if (path.equals("/sns/jscode2session") && "authorization_code".equals(query.get("grant_type"))) {
            String nickName = logins.get(appId + " " + query.get("js_code"));
            if (nickName == null) {
                reply = error(40029, "invalid code");
            } else {
                reply.put("openid", openId(appId, nickName));
                reply.put("session_key", sessionKey(appId, query.get("js_code")));
            }
        } else {
            reply = error(40066, "invalid url");
        }
        StubHost.send(exchange, 200, "application/json; charset=utf-8", StubKit.json(reply));
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errcode", code);
        error.put("errmsg", message);
        return error;
    }

    private static Map<String, Object> phoneInfo(String appId, String purePhoneNumber) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("phoneNumber", "+86" + purePhoneNumber);
        info.put("purePhoneNumber", purePhoneNumber);
        info.put("countryCode", "86");
        info.put("watermark", Map.of("appid", appId, "timestamp", System.currentTimeMillis() / 1000));
        return info;
    }

    private static String openId(String appId, String nickName) {
        return "o" + Base64.getUrlEncoder().withoutPadding().encodeToString(StubKit.sha256Hex(appId + " " + nickName).getBytes()).substring(0, 27);
    }

    /** The session key of a login: 16 bytes computed from app and code, Base64. */
    private static String sessionKey(String appId, String loginCode) {
        return Base64.getEncoder().encodeToString(Arrays.copyOf(HexFormat.of().parseHex(StubKit.sha256Hex("session " + appId + " " + loginCode)), 16));
    }

    /** AES-128-CBC with the session key and a random iv, as the WeChat client encrypts: {encryptedData, iv}. */
    private static Map<String, String> encrypted(String sessionKey, Map<String, Object> data) {
        try {
            byte[] iv = HexFormat.of().parseHex(StubKit.randomHex(16));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(sessionKey), "AES"), new IvParameterSpec(iv));
            Map<String, String> result = new LinkedHashMap<>();
            result.put("encryptedData", Base64.getEncoder().encodeToString(cipher.doFinal(StubKit.json(data).getBytes(StandardCharsets.UTF_8))));
            result.put("iv", Base64.getEncoder().encodeToString(iv));
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
