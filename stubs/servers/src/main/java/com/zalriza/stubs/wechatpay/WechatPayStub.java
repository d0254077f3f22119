/*
 * Stand-in for the WeChat Pay API v3 server (https://api.mch.weixin.qq.com), as wechatpay-java 0.2.15 calls
 * it. A plain stand-in: it checks each request's WECHATPAY2-SHA256-RSA2048 signature with the key of the
 * merchant registered by merchant(); serves the platform certificate (GET /v3/certificates, encrypted with
 * the merchant's APIv3 key), prepays for H5, JSAPI, APP and Native, and refunds of a prepaid order up to its
 * total; and signs each reply with a platform key pair made for the run, named either by its certificate's
 * serial number or by its public key id, whichever the request names in Wechatpay-Serial. payNotice() and
 * refundNotice() give the notifications WeChat Pay posts once an order is paid or refunded.
 */
package com.zalriza.stubs.wechatpay;

import com.sun.net.httpserver.HttpExchange;
import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.StubKit;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WechatPayStub {

    private static WechatPayStub instance;

    private final PrivateKey platformKey;

    private final X509Certificate certificate;

    /** the certificate's serial number as WeChat Pay writes it: upper-case hex */
    private final String certificateSerial;

    private final String publicKeyId = "PUB_KEY_ID_" + StubKit.randomHex(12).toUpperCase();

    private final Map<String, Merchant> merchants = new ConcurrentHashMap<>();

    /** mchid + " " + out_trade_no -> the prepay request, with transaction_id and trade_type added */
    private final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();

    /** mchid + " " + out_refund_no -> the refund as answered */
    private final Map<String, Map<String, Object>> refunds = new ConcurrentHashMap<>();

    private record Merchant(String serialNo, PublicKey key, String apiV3Key) {
    }

    /** A notification as posted to the merchant: its Wechatpay-* headers and body. */
    public record Notice(Map<String, String> headers, String body) {
    }

    private WechatPayStub() throws Exception {
        // the platform key and its self-signed certificate, made for the run by the JDK's keytool
        Path store = Files.createTempDirectory("wechatpay-stub").resolve("platform.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "platform", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=WeChat Pay stand-in", "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit").redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        keytool.waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        platformKey = (PrivateKey) keyStore.getKey("platform", "changeit".toCharArray());
        certificate = (X509Certificate) keyStore.getCertificate("platform");
        certificateSerial = certificate.getSerialNumber().toString(16).toUpperCase();
    }

    public static synchronized WechatPayStub get() {
        if (instance == null) {
            try {
                instance = new WechatPayStub();
            } catch (Exception e) {
                throw new IllegalStateException("WeChat Pay stand-in cannot start", e);
            }
            StubHost.get().route("api.mch.weixin.qq.com", instance::handle);
        }
        return instance;
    }

    /** The platform public key id, as the merchant's publicKeyId setting. */
    public String publicKeyId() {
        return publicKeyId;
    }

    /** The platform public key, PEM, as the merchant's public key file. */
    public String publicKeyPem() {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getPublicKey().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    /** Registers a merchant by the serial number and public key of its API certificate; returns {mchid, APIv3 key}. */
    public String[] merchant(String serialNo, PublicKey key) {
        String mchid = String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L));
        String apiV3Key = StubKit.randomHex(16);
        merchants.put(mchid, new Merchant(serialNo, key, apiV3Key));
        return new String[]{mchid, apiV3Key};
    }

    /** The prepay request of an order as received, with the transaction_id and trade_type given to it. */
    public Map<String, Object> order(String mchid, String outTradeNo) {
        return orders.get(mchid + " " + outTradeNo);
    }

    /** The TRANSACTION.SUCCESS notification of a prepaid order, paid in full. */
    public Notice payNotice(String mchid, String outTradeNo) {
        Map<String, Object> order = orders.get(mchid + " " + outTradeNo);
        Map<String, Object> transaction = new LinkedHashMap<>();
        for (String key : List.of("appid", "mchid", "out_trade_no", "transaction_id", "trade_type", "attach", "payer")) {
            transaction.put(key, order.get(key));
        }
        transaction.put("trade_state", "SUCCESS");
        transaction.put("trade_state_desc", "支付成功");
        transaction.put("bank_type", "OTHERS");
        transaction.put("success_time", now());
        Object total = ((Map<?, ?>) order.get("amount")).get("total");
        transaction.put("amount", Map.of("total", total, "payer_total", total, "currency", "CNY", "payer_currency", "CNY"));
        return notice(mchid, "TRANSACTION.SUCCESS", "支付成功", "transaction", transaction);
    }

    /** The REFUND.SUCCESS notification of a refund. */
    public Notice refundNotice(String mchid, String outRefundNo) {
        Map<String, Object> refund = new LinkedHashMap<>(refunds.get(mchid + " " + outRefundNo));
        refund.put("mchid", mchid);
        refund.put("refund_status", "SUCCESS");
        refund.put("success_time", now());
        refund.remove("status");
        return notice(mchid, "REFUND.SUCCESS", "退款成功", "refund", refund);
    }

    private Notice notice(String mchid, String event, String summary, String type, Map<String, Object> resource) {
        String nonce = StubKit.randomHex(6);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", StubKit.randomHex(16));
        body.put("create_time", now());
        body.put("resource_type", "encrypt-resource");
        body.put("event_type", event);
        body.put("summary", summary);
        body.put("resource", Map.of("original_type", type, "algorithm", "AEAD_AES_256_GCM", "associated_data", type,
                "nonce", nonce, "ciphertext", encrypt(merchants.get(mchid).apiV3Key(), type, nonce, StubKit.json(resource))));
        String text = StubKit.json(body);
        Map<String, String> headers = signature(publicKeyId, text);
        headers.put("Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048");
        return new Notice(headers, text);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(StubHost.body(exchange), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> auth = new HashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        while (matcher.find()) {
            auth.put(matcher.group(1), matcher.group(2));
        }
        Merchant merchant = merchants.get(String.valueOf(auth.get("mchid")));
        String message = exchange.getRequestMethod() + "\n" + path + (query == null ? "" : "?" + query) + "\n"
                + auth.get("timestamp") + "\n" + auth.get("nonce_str") + "\n" + body + "\n";
        int status = 200;
        Map<String, Object> reply;
        if (merchant == null || !merchant.serialNo().equals(auth.get("serial_no")) || auth.get("signature") == null
                || !StubKit.verify(merchant.key(), message, auth.get("signature"))) {
            status = 401;
            reply = Map.of("code", "SIGN_ERROR", "message", "签名错误");
        } else {
            try {
                reply = answer(auth.get("mchid"), merchant, exchange.getRequestMethod() + " " + path, body.isEmpty() ? Map.of() : StubKit.parse(body));
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = Map.of("code", refusal.code, "message", refusal.getMessage());
            }
        }
        String text = StubKit.json(reply);
        String serial = certificateSerial.equals(exchange.getRequestHeaders().getFirst("Wechatpay-Serial")) ? certificateSerial : publicKeyId;
        StubKit.headers(exchange, signature(serial, text));
        StubHost.send(exchange, status, "application/json", text);
    }

    private Map<String, Object> answer(String mchid, Merchant merchant, String route, Map<String, Object> request) {
        Map<String, Object> reply = new LinkedHashMap<>();
        if (route.equals("GET /v3/certificates")) {
            String nonce = StubKit.randomHex(6);
            String pem = "-----BEGIN CERTIFICATE-----\n" + encoded(certificate) + "\n-----END CERTIFICATE-----\n";
            reply.put("data", List.of(Map.of("serial_no", certificateSerial, "effective_time", now(),
                    "expire_time", OffsetDateTime.now(ZoneOffset.ofHours(8)).plusDays(1).format(TIME),
                    "encrypt_certificate", Map.of("algorithm", "AEAD_AES_256_GCM", "nonce", nonce, "associated_data", "certificate",
                            "ciphertext", encrypt(merchant.apiV3Key(), "certificate", nonce, pem)))));
            return reply;
        }
        if (route.startsWith("POST /v3/pay/transactions/")) {
            String type = route.substring("POST /v3/pay/transactions/".length());
            Object total = request.get("amount") instanceof Map ? ((Map<?, ?>) request.get("amount")).get("total") : null;
            // Only mchid, out_trade_no and a positive integer amount.total are checked here,
            // unlike WeChat Pay, which also requires fields such as appid, description and
            // notify_url, and payer.openid for JSAPI. A repeated out_trade_no simply replaces the
            // stored order, so the prepay reply carries the same prepay_id again.
            if (!mchid.equals(request.get("mchid")) || request.get("out_trade_no") == null || !(total instanceof Integer) || (Integer) total <= 0) {
                throw new Refusal(400, "PARAM_ERROR", "参数错误: mchid, out_trade_no, amount.total");
            }
            String key = mchid + " " + request.get("out_trade_no");
            Map<String, Object> order = new ConcurrentHashMap<>(request);
            order.put("trade_type", type.toUpperCase());
            order.put("transaction_id", "4200" + new BigInteger(StubKit.sha256Hex(key), 16).toString().substring(0, 24));
            orders.put(key, order);
            String prepayId = "wx" + StubKit.sha256Hex("prepay " + key).substring(0, 32);
            switch (type) {
                case "h5" -> reply.put("h5_url", "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + prepayId);
                case "native" -> reply.put("code_url", "weixin://wxpay/bizpayurl?pr=" + prepayId.substring(2, 11));
                case "jsapi", "app" -> reply.put("prepay_id", prepayId);
                default -> throw new Refusal(404, "NOT_FOUND", "无此接口");
            }
            return reply;
        }
        if (route.equals("POST /v3/refund/domestic/refunds")) {
            Map<String, Object> order = request.get("out_trade_no") != null ? orders.get(mchid + " " + request.get("out_trade_no"))
                    : orders.values().stream().filter(o -> o.get("mchid").equals(mchid) && o.get("transaction_id").equals(request.get("transaction_id")))
                    .findFirst().orElse(null);
            // Any prepaid order found here can be refunded, paid or not, unlike WeChat Pay, which
            // refunds only orders that have been paid.
            if (order == null) {
                throw new Refusal(404, "RESOURCE_NOT_EXISTS", "订单不存在");
            }
            Map<?, ?> amount = (Map<?, ?>) request.get("amount");
            Number total = (Number) ((Map<?, ?>) order.get("amount")).get("total");
            Number refund = (Number) amount.get("refund");
            // Each refund is checked alone against the order total, so several refunds of one
            // order may add up to more than it, which WeChat Pay refuses. For example, with a
            // total of 100, two refunds of 80 both pass here.
            if (total.longValue() != ((Number) amount.get("total")).longValue() || refund.longValue() > total.longValue()) {
                throw new Refusal(400, "INVALID_REQUEST", "退款金额与订单金额不符");
            }
            reply.put("refund_id", "5030" + new BigInteger(StubKit.sha256Hex(mchid + " " + request.get("out_refund_no")), 16).toString().substring(0, 25));
            reply.put("out_refund_no", request.get("out_refund_no"));
            reply.put("transaction_id", order.get("transaction_id"));
            reply.put("out_trade_no", order.get("out_trade_no"));
            reply.put("channel", "ORIGINAL");
            reply.put("user_received_account", "支付用户零钱");
            reply.put("create_time", now());
            reply.put("status", "PROCESSING");
            reply.put("funds_account", "AVAILABLE");
            reply.put("amount", Map.of("total", total, "refund", refund, "payer_total", total, "payer_refund", refund,
                    "settlement_total", total, "settlement_refund", refund, "discount_refund", 0, "currency", "CNY"));
            refunds.put(mchid + " " + request.get("out_refund_no"), reply);
            return reply;
        }
        // Every route not matched above gets 404 NOT_FOUND, unlike WeChat Pay, which also serves
        // routes such as querying and closing an order and querying a refund.
        throw new Refusal(404, "NOT_FOUND", "无此接口: " + route);
    }

    /** The Wechatpay-* headers signing a reply or notification body with the platform key. */
    private Map<String, String> signature(String serial, String body) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = StubKit.randomHex(16);
        Map<String, String> headers = new HashMap<>();
        headers.put("Wechatpay-Timestamp", timestamp);
        headers.put("Wechatpay-Nonce", nonce);
        headers.put("Wechatpay-Serial", serial);
        headers.put("Wechatpay-Signature", StubKit.sign(platformKey, timestamp + "\n" + nonce + "\n" + body + "\n"));
        headers.put("Request-ID", StubKit.randomHex(16));
        return headers;
    }

    /** AEAD_AES_256_GCM with the APIv3 key, Base64 of ciphertext and tag. */
    private static String encrypt(String apiV3Key, String associatedData, String nonce, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
            cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encoded(X509Certificate certificate) {
        try {
            return Base64.getMimeEncoder().encodeToString(certificate.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).format(TIME);
    }

    private static final class Refusal extends RuntimeException {
        private final int status;
        private final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
