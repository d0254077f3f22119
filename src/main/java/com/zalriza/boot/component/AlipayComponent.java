/*
 * Wraps the Alipay Easy SDK for payments, refunds and notification signature checks. At startup
 * init() validates the configured credentials, builds one Config and installs it through
 * Factory.setOptions. Every payment, refund and verification method then calls the SDK's static
 * Factory entry points, which read that installed configuration, so these calls depend on init
 * having run first. Amounts are passed through as strings exactly as the caller formats them.
 */
package com.zalriza.boot.component;

import com.alipay.easysdk.factory.Factory;
import com.alipay.easysdk.kernel.Config;
import com.alipay.easysdk.payment.app.models.AlipayTradeAppPayResponse;
import com.alipay.easysdk.payment.common.models.AlipayTradeRefundResponse;
import com.alipay.easysdk.payment.facetoface.models.AlipayTradePrecreateResponse;
import com.alipay.easysdk.payment.page.models.AlipayTradePagePayResponse;
import com.alipay.easysdk.payment.wap.models.AlipayTradeWapPayResponse;
import com.zalriza.boot.util.AssertUtil;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "stack.alipay", name = "appId")
public class AlipayComponent {

    private static final Logger log = LoggerFactory.getLogger(AlipayComponent.class);

    /**
     * The empty default lets a missing key resolve to a blank string, which init then rejects with
     * a named message.
     */
    @Value("${stack.alipay.appId:}")
    private String appId;

    @Value("${stack.alipay.merchantPrivateKey:}")
    private String merchantPrivateKey;

    @Value("${stack.alipay.alipayPublicKey:}")
    private String alipayPublicKey;

    @Value("${stack.alipay.notifyUrl:}")
    private String notifyUrl;

    /**
     * Chooses the gateway host in init; when the property is absent, the production gateway is
     * used.
     */
    @Value("${stack.alipay.sandbox:false}")
    private boolean sandbox;

    private Config config;

    /**
     * Runs once after injection; the asserts precede building the config so it is never installed
     * with a blank appId or key.
     */
    @PostConstruct
    public void init() {
        String prefix = "Alipay缺少";
        AssertUtil.notBlank(appId, prefix + "appId");
        AssertUtil.notBlank(merchantPrivateKey, prefix + "merchantPrivateKey");
        AssertUtil.notBlank(alipayPublicKey, prefix + "alipayPublicKey");

        this.config = new Config();
        config.protocol = "https";
        // 线上网关： openapi.alipay.com
        // 沙箱网关： openapi-sandbox.dl.alipaydev.com
        config.gatewayHost = sandbox ? "openapi-sandbox.dl.alipaydev.com" : "openapi.alipay.com";
        // RSA2 must match the key type behind merchantPrivateKey and alipayPublicKey, or signing
        // and verification fail.
        config.signType = "RSA2";

        config.appId = appId;

        config.merchantPrivateKey = merchantPrivateKey;
        config.alipayPublicKey = alipayPublicKey;

        // 可设置异步通知接收服务地址（可选）
        config.notifyUrl = notifyUrl;

        // Installs the configuration on the SDK's static Factory, which is shared by every call
        // below.
        Factory.setOptions(config);
        log.info("Alipay({}) init success, appId is {}", sandbox ? "沙箱环境" : "生产环境", appId);
    }

    //***********************************支付***************************************

    /**
     * app支付
     */
    public AlipayTradeAppPayResponse appPay(String subject, String outTradeNo, String totalAmount) throws Exception {
        return Factory.Payment.App().pay(subject, outTradeNo, totalAmount);
    }

    /**
     * 手机网站支付
     */
    public AlipayTradeWapPayResponse wapPay(String subject, String outTradeNo, String totalAmount, String quitUrl, String returnUrl) throws Exception {
        return Factory.Payment.Wap().pay(subject, outTradeNo, totalAmount, quitUrl, returnUrl);
    }

    /**
     * 电脑网站支付
     */
    public AlipayTradePagePayResponse pagePay(String subject, String outTradeNo, String totalAmount, String returnUrl) throws Exception {
        return Factory.Payment.Page().pay(subject, outTradeNo, totalAmount, returnUrl);
    }

    /**
     * 当面付
     */
    public AlipayTradePrecreateResponse facePay(String subject, String outTradeNo, String totalAmount) throws Exception {
        return Factory.Payment.FaceToFace().preCreate(subject, outTradeNo, totalAmount);
    }

    //********************************** 退款 *****************

    /**
     * 退款
     */
    public AlipayTradeRefundResponse refund(String outTradeNo, String refundAmount) throws Exception {
        // Identifies the order only by the merchant order number and passes refundAmount as a
        // string, for example "10.00".
        return Factory.Payment.Common().refund(outTradeNo, refundAmount);
    }

    /**
     * 验签
     *
     * @param request 接口调用请求信息
     * @return 验签结果
     * @throws Exception 调用异常处理
     */
    public Boolean verifyNotify(HttpServletRequest request) throws Exception {
        // Keeps only the first value of each parameter, so for a=1&a=2 the map holds a=1; the
        // result is then verified by the overload below.
        Map<String, String> parameters = request.getParameterMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()[0]));
        return verifyNotify(parameters);
    }

    /**
     * 验签
     *
     * @param parameters 接口请求参数信息
     * @return 验签结果
     * @throws Exception 调用异常处理
     */
    public Boolean verifyNotify(Map<String, String> parameters) throws Exception {
        return Factory.Payment.Common().verifyNotify(parameters);
    }

}
