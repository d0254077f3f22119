package com.zalriza.boot.component;

import com.zalriza.boot.StackTestApplication;
import com.zalriza.stubs.StubKit;
import com.zalriza.stubs.alipay.AlipayStub;
import com.zalriza.stubs.fadada.FadadaStub;
import com.zalriza.stubs.wechat.WechatMiniStub;
import com.zalriza.stubs.wechatpay.WechatPayStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The test app's Spring context with the vendor components set up as an application sets them, against the
 * stand-ins of stubs/servers: apps and merchants registered there for the run, the merchant's key made for
 * the run, the vendors' public keys taken from the stand-ins. The vendor tests share this one context.
 */
@SpringBootTest(classes = StackTestApplication.class)
abstract class VendorContext {

    static final String PAY_NOTIFY = "https://shop.example/pay/notify";
    static final String REFUND_NOTIFY = "https://shop.example/refund/notify";

    static KeyPair merchantKeys;
    static String alipayApp;
    /** {mchid, APIv3 key} of the WxpayComponent and of the WechatPayComponent merchant */
    static String[] wxpayMerchant;
    static String[] wechatPayMerchant;
    static String merchantSerial;
    static Path merchantKeyPath;
    static Path platformKeyPath;
    /** {appId, secret} */
    static String[] miniApp;
    static String[] fadadaApp;

    @DynamicPropertySource
    static void vendors(DynamicPropertyRegistry registry) throws Exception {
        merchantKeys = StubKit.rsa();
        Path dir = Files.createDirectories(Path.of("target", "vendor-keys"));
        merchantKeyPath = Files.writeString(dir.resolve("merchant.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(merchantKeys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        platformKeyPath = Files.writeString(dir.resolve("wechatpay-public.pem"), WechatPayStub.get().publicKeyPem());
        merchantSerial = StubKit.randomHex(20).toUpperCase();

        alipayApp = AlipayStub.get().app(Base64.getEncoder().encodeToString(merchantKeys.getPublic().getEncoded()));
        registry.add("stack.alipay.appId", () -> alipayApp);
        registry.add("stack.alipay.merchantPrivateKey", () -> Base64.getEncoder().encodeToString(merchantKeys.getPrivate().getEncoded()));
        registry.add("stack.alipay.alipayPublicKey", AlipayStub.get()::alipayPublicKey);
        registry.add("stack.alipay.notifyUrl", () -> PAY_NOTIFY);

        wxpayMerchant = WechatPayStub.get().merchant(merchantSerial, merchantKeys.getPublic());
        registry.add("stack.wxpay.merchantId", () -> wxpayMerchant[0]);
        registry.add("stack.wxpay.privateKeyPath", merchantKeyPath::toString);
        registry.add("stack.wxpay.publicKeyPath", platformKeyPath::toString);
        registry.add("stack.wxpay.publicKeyId", WechatPayStub.get()::publicKeyId);
        registry.add("stack.wxpay.merchantSerialNumber", () -> merchantSerial);
        registry.add("stack.wxpay.apiV3Key", () -> wxpayMerchant[1]);
        registry.add("stack.wxpay.payNotifyUrl", () -> PAY_NOTIFY);
        registry.add("stack.wxpay.refundNotifyUrl", () -> REFUND_NOTIFY);

        wechatPayMerchant = WechatPayStub.get().merchant(merchantSerial, merchantKeys.getPublic());
        registry.add("stack.pay.wechat", () -> "true");
        registry.add("stack.pay.wechat.merchantId", () -> wechatPayMerchant[0]);
        registry.add("stack.pay.wechat.privateKeyPath", merchantKeyPath::toString);
        registry.add("stack.pay.wechat.merchantSerialNumber", () -> merchantSerial);
        registry.add("stack.pay.wechat.apiV3Key", () -> wechatPayMerchant[1]);
        registry.add("stack.pay.wechat.payNotifyUrl", () -> PAY_NOTIFY);
        registry.add("stack.pay.wechat.refundNotifyUrl", () -> REFUND_NOTIFY);

        miniApp = WechatMiniStub.get().app();
        registry.add("stack.wechat.mini.appId", () -> miniApp[0]);
        registry.add("stack.wechat.mini.appSecret", () -> miniApp[1]);
        registry.add("stack.wechat.cache", () -> "redis");

        fadadaApp = FadadaStub.get().app();
        registry.add("stack.fadada.appId", () -> fadadaApp[0]);
        registry.add("stack.fadada.appSecret", () -> fadadaApp[1]);
        registry.add("stack.fadada.openCorpId", () -> "open-corp-" + fadadaApp[0]);
        registry.add("stack.fadada.clientCorpId", () -> "client-corp-1");
    }
}
