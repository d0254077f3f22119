/*
 * Stand-in for the Alipay open platform gateway (https://openapi.alipay.com/gateway.do, and the sandbox
 * gateway), as alipay-easysdk 2.2.3 calls it in public-key mode. A plain stand-in: it checks each request's
 * RSA2 signature with the public key of the app registered by app(), answers alipay.trade.precreate (a QR
 * code for the order) and alipay.trade.refund (of a precreated order, up to its total), and signs each
 * reply with an Alipay key pair made for the run, whose public key the app sets as alipayPublicKey.
 * notification() gives the notice Alipay posts to the notify_url once a precreated order is paid.
 */
package com.zalriza.stubs.alipay;

import com.sun.net.httpserver.HttpExchange;
import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.StubKit;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public final class AlipayStub {

    private static AlipayStub instance;

    private final KeyPair keys = StubKit.rsa();

    /** app_id -> the merchant's public key */
    private final Map<String, PublicKey> apps = new ConcurrentHashMap<>();

    /** app_id + " " + out_trade_no -> subject, total_amount, refunded */
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();

    public static synchronized AlipayStub get() {
        if (instance == null) {
            instance = new AlipayStub();
            StubHost.get().route("openapi.alipay.com", instance::handle).route("openapi-sandbox.dl.alipaydev.com", instance::handle);
        }
        return instance;
    }

    /** Alipay's public key, Base64 X.509, as the app's alipayPublicKey setting. */
    public String alipayPublicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** Registers an app with the merchant's public key (Base64 X.509, as uploaded to Alipay); returns its new app_id. */
    public String app(String merchantPublicKey) throws Exception {
        String appId = "2021" + ThreadLocalRandom.current().nextLong(100_000_000_000L, 1_000_000_000_000L);
        apps.put(appId, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(merchantPublicKey))));
        return appId;
    }

    /** Whether the parameters of a request, order string or page form carry a valid signature of their app. */
    public boolean signedByApp(Map<String, String> params) {
        PublicKey key = apps.get(params.get("app_id"));
        return key != null && params.get("sign") != null && StubKit.verify(key, content(params, "sign"), params.get("sign"));
    }

    /** The notice Alipay posts to the app's notify_url once the precreated order is paid. */
    public Map<String, String> notification(String appId, String outTradeNo) {
        Map<String, String> order = orders.get(appId + " " + outTradeNo);
        if (order == null) {
            throw new IllegalArgumentException("no order " + outTradeNo);
        }
        Map<String, String> notice = new HashMap<>();
        notice.put("notify_time", now());
        notice.put("notify_type", "trade_status_sync");
        notice.put("notify_id", StubKit.randomHex(16));
        notice.put("app_id", appId);
        notice.put("charset", "UTF-8");
        notice.put("version", "1.0");
        notice.put("trade_no", tradeNo(appId, outTradeNo));
        notice.put("out_trade_no", outTradeNo);
        notice.put("trade_status", "TRADE_SUCCESS");
        notice.put("subject", order.get("subject"));
        notice.put("total_amount", order.get("total_amount"));
        notice.put("receipt_amount", order.get("total_amount"));
        notice.put("gmt_payment", now());
        notice.put("sign", StubKit.sign(keys.getPrivate(), content(notice)));
        notice.put("sign_type", "RSA2");
        return notice;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubKit.form(exchange.getRequestURI().getRawQuery());
        params.putAll(StubKit.form(new String(StubHost.body(exchange), StandardCharsets.UTF_8)));
        String method = String.valueOf(params.get("method"));
        Map<String, Object> reply = !apps.containsKey(params.get("app_id")) ? error("40002", "isv.invalid-app-id", "无效的AppID参数")
                : !signedByApp(params) ? error("40002", "isv.invalid-signature", "验签出错")
                : answer(method, params.get("app_id"), StubKit.parse(params.getOrDefault("biz_content", "{}")));
        String content = StubKit.json(reply);
        StubHost.send(exchange, 200, "application/json;charset=utf-8", "{\"" + method.replace('.', '_') + "_response\":"
                + content + ",\"sign\":\"" + StubKit.sign(keys.getPrivate(), content) + "\"}");
    }

    private Map<String, Object> answer(String method, String appId, Map<String, Object> biz) {
        String outTradeNo = String.valueOf(biz.get("out_trade_no"));
        Map<String, String> order = orders.get(appId + " " + outTradeNo);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", "10000");
        reply.put("msg", "Success");
        reply.put("out_trade_no", outTradeNo);
        if ("alipay.trade.precreate".equals(method)) {
            Map<String, String> created = new ConcurrentHashMap<>();
            created.put("subject", String.valueOf(biz.get("subject")));
            created.put("total_amount", String.valueOf(biz.get("total_amount")));
            created.put("refunded", "0");
            orders.put(appId + " " + outTradeNo, created);
            reply.put("qr_code", "https://qr.alipay.com/bax" + StubKit.sha256Hex(appId + " " + outTradeNo).substring(0, 21));
        } else if ("alipay.trade.refund".equals(method)) {
            if (order == null) {
                return error("40004", "ACQ.TRADE_NOT_EXIST", "交易不存在");
            }
            BigDecimal refunded = new BigDecimal(order.get("refunded")).add(new BigDecimal(String.valueOf(biz.get("refund_amount"))));
            if (refunded.compareTo(new BigDecimal(order.get("total_amount"))) > 0) {
                return error("40004", "ACQ.REFUND_AMT_NOT_EQUAL_TOTAL", "退款金额超限");
            }
            order.put("refunded", refunded.toPlainString());
            reply.put("trade_no", tradeNo(appId, outTradeNo));
            reply.put("fund_change", "Y");
            reply.put("refund_fee", refunded.toPlainString());
            reply.put("gmt_refund_pay", now());
        } else {
            return error("40004", "isv.invalid-method", "不存在的方法名: " + method);
        }
        return reply;
    }

    private static Map<String, Object> error(String code, String subCode, String subMsg) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("msg", code.equals("40002") ? "Invalid Arguments" : "Business Failed");
        error.put("sub_code", subCode);
        error.put("sub_msg", subMsg);
        return error;
    }

    /** The signed text: non-empty pairs but the skipped ones, sorted by key, as k=v joined by &. */
    private static String content(Map<String, String> params, String... skip) {
        return new TreeMap<>(params).entrySet().stream()
                .filter(e -> !Arrays.asList(skip).contains(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty())
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    private static String tradeNo(String appId, String outTradeNo) {
        return new BigInteger(StubKit.sha256Hex(appId + " " + outTradeNo), 16).toString().substring(0, 28);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date());
    }
}
