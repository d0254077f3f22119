/*
 * Wraps the WeChat Pay Java SDK so other beans can create H5, JSAPI, APP and Native prepay orders
 * and issue refunds. Spring creates it only when a property named stack.pay.wechat is set and is
 * not "false". Its fields are injected first, then init checks the merchant credentials, builds
 * one shared Config, and creates a service for each enabled payment type plus the refund service.
 * Each prepay method copies a WechatPrepayRequest into that SDK type's own request model and fills
 * in the merchant id and a default notify URL. refund does the same for WechatRefundRequest.
 */
package com.zalriza.boot.component;

import com.zalriza.boot.bean.WechatPrepayRequest;
import com.zalriza.boot.bean.WechatRefundRequest;
import com.zalriza.boot.util.AssertUtil;
import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.service.payments.app.AppServiceExtension;
import com.wechat.pay.java.service.payments.h5.H5Service;
import com.wechat.pay.java.service.payments.h5.model.Amount;
import com.wechat.pay.java.service.payments.h5.model.H5Info;
import com.wechat.pay.java.service.payments.h5.model.PrepayRequest;
import com.wechat.pay.java.service.payments.h5.model.PrepayResponse;
import com.wechat.pay.java.service.payments.h5.model.SceneInfo;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.payments.jsapi.model.Payer;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayWithRequestPaymentResponse;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.AmountReq;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.Refund;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 微信支付组件<br/>
 * 1. 微信H5支付<br/>
 * 2. 微信公众号JSAPI支付<br/>
 * 3. 微信APP支付<br/>
 * 4. 微信Native支付<br/>
 */
@Component
@ConditionalOnProperty(prefix = "stack.pay", name = "wechat")
public class WechatPayComponent {

    private final static Logger log = LoggerFactory.getLogger(WechatPayComponent.class);

    /**
     * Defaults to an empty string when unset; init rejects a blank value. It is also sent as mchid
     * on every prepay request.
     */
    @Value("${stack.pay.wechat.merchantId:}")
    private String merchantId;
    /**
     * File path of the merchant private key, read by privateKeyFromPath while the Config is built.
     */
    @Value("${stack.pay.wechat.privateKeyPath:}")
    private String privateKeyPath;
    @Value("${stack.pay.wechat.merchantSerialNumber:}")
    private String merchantSerialNumber;
    @Value("${stack.pay.wechat.apiV3Key:}")
    private String apiV3Key;
    /**
     * Used only when a prepay request carries no notify URL of its own.
     */
    @Value("${stack.pay.wechat.payNotifyUrl:}")
    private String payNotifyUrl;
    /**
     * Used only when a refund request carries no notify URL of its own.
     */
    @Value("${stack.pay.wechat.refundNotifyUrl:}")
    private String refundNotifyUrl;
    /**
     * Each enable flag defaults to true. It decides both whether init builds that service and
     * whether the matching prepay method runs at all.
     */
    @Value("${stack.pay.wechat.enableH5:true}")
    private boolean enableH5;
    @Value("${stack.pay.wechat.enableJsapi:true}")
    private boolean enableJsapi;
    @Value("${stack.pay.wechat.enableApp:true}")
    private boolean enableApp;
    @Value("${stack.pay.wechat.enableNative:true}")
    private boolean enableNative;

    /**
     * Built once in init and shared by every service below; getConfig returns null until init has
     * run.
     */
    private Config config;
    /**
     * These static service fields are set from the instance init method, so they stay null until
     * this bean is initialised. A service also stays null when its enable flag is false.
     */
    public static H5Service h5Service;
    /**
     * Unlike the other services, this one is an instance field.
     */
    public JsapiServiceExtension jsapiService;
    public static AppServiceExtension appService;
    public static NativePayService nativePayService;
    /**
     * Built even when every enable flag is false, so refunds work independently of which payment
     * types are on.
     */
    public static RefundService refundService;

    @PostConstruct
    public void init() {
        String prefix = "微信支付缺少";
        AssertUtil.notBlank(merchantId, prefix + "merchantId");
        AssertUtil.notBlank(privateKeyPath, prefix + "privateKeyPath");
        AssertUtil.notBlank(merchantSerialNumber, prefix + "merchantSerialNumber");
        AssertUtil.notBlank(apiV3Key, prefix + "apiV3Key");
        // The RSA auto-certificate config signs requests with the merchant key and serial number
        // and uses the API v3 key. Every service below is built from it, so it has to exist first.
        config = new RSAAutoCertificateConfig.Builder()
                .merchantId(merchantId)
                .privateKeyFromPath(privateKeyPath)
                .merchantSerialNumber(merchantSerialNumber)
                .apiV3Key(apiV3Key)
                .build();
        if (enableH5) h5Service = new H5Service.Builder().config(config).build();
        // JSAPI is the only service given an explicit sign type, RSA, which it uses to produce the
        // front-end payment parameters.
        if (enableJsapi) jsapiService = new JsapiServiceExtension.Builder().config(config).signType("RSA").build();
        if (enableApp) appService = new AppServiceExtension.Builder().config(config).build();
        if (enableNative) nativePayService = new NativePayService.Builder().config(config).build();
        refundService = new RefundService.Builder().config(config).build();
        // Only the merchant id is logged, not the key path, serial number or API v3 key.
        log.info("Wechat pay init success, merchantId is {}", merchantId);
    }

    /**
     * H5支付预下单，返回H5跳转链接
     *
     * @param wechatPrepayRequest
     * @return
     */
    public PrepayResponse prepayH5(WechatPrepayRequest wechatPrepayRequest) {
        // The flag check comes first because h5Service is null when H5 is disabled. Without it the
        // call would fail later on a null service.
        AssertUtil.isTrue(enableH5, "H5支付未开启");
        // Shared validation runs before the H5-only checks below.
        wechatPrepayRequest.check();
        // H5 also needs the payer's client IP and a scene type, which go into SceneInfo and
        // H5Info.
        AssertUtil.notBlank(wechatPrepayRequest.getPayerClientIp(), "用户终端IP不能为空");
        // 场景类型
        AssertUtil.notBlank(wechatPrepayRequest.getSceneType(), "场景类型不能为空");
        PrepayRequest prepayRequest = new PrepayRequest();
        prepayRequest.setMchid(merchantId);
        prepayRequest.setAppid(wechatPrepayRequest.getAppid());
        prepayRequest.setOutTradeNo(wechatPrepayRequest.getOutTradeNo());
        // defaultString replaces only null. For example, a null notifyUrl sends payNotifyUrl,
        // while an empty string is sent as empty.
        prepayRequest.setNotifyUrl(StringUtils.defaultString(wechatPrepayRequest.getNotifyUrl(), payNotifyUrl));
        Amount amount = new Amount();
        // 订单总金额，单位为分
        amount.setTotal(wechatPrepayRequest.getTotalAmount());
        prepayRequest.setAmount(amount);
        prepayRequest.setDescription(wechatPrepayRequest.getDescription());
        SceneInfo sceneInfo = new SceneInfo();
        // 用户终端IP
        sceneInfo.setPayerClientIp(wechatPrepayRequest.getPayerClientIp());
        H5Info h5Info = new H5Info();
        h5Info.setType(wechatPrepayRequest.getSceneType());
        sceneInfo.setH5Info(h5Info);
        prepayRequest.setSceneInfo(sceneInfo);
        // Expiry time and attach are passed through unchanged, whatever their value.
        prepayRequest.setTimeExpire(wechatPrepayRequest.getTimeExpire());
        prepayRequest.setAttach(wechatPrepayRequest.getAttach());
        // The response carries the H5 redirect link the client opens.
        return h5Service.prepay(prepayRequest);
    }

    /**
     * JSAPI支付预下单，返回JS拉起所需参数
     *
     * @param wechatPrepayRequest
     * @return
     */
    public PrepayWithRequestPaymentResponse prepayJsapi(WechatPrepayRequest wechatPrepayRequest) {
        // Guarded like prepayH5, because jsapiService is null when JSAPI is disabled.
        AssertUtil.isTrue(enableJsapi, "JSAPI支付未开启");
        wechatPrepayRequest.check();
        // JSAPI needs the payer's OpenID, which is set on Payer below. Unlike H5, it needs no IP
        // or scene.
        AssertUtil.notBlank(wechatPrepayRequest.getOpenid(), "用户OpenID不能为空");
        // This uses the JSAPI model types, which share simple names with the imported H5 models,
        // so they are written fully qualified.
        com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest prepayRequest = new com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest();
        prepayRequest.setMchid(merchantId);
        prepayRequest.setAppid(wechatPrepayRequest.getAppid());
        prepayRequest.setOutTradeNo(wechatPrepayRequest.getOutTradeNo());
        prepayRequest.setNotifyUrl(StringUtils.defaultString(wechatPrepayRequest.getNotifyUrl(), payNotifyUrl));
        com.wechat.pay.java.service.payments.jsapi.model.Amount amount = new com.wechat.pay.java.service.payments.jsapi.model.Amount();
        // 订单总金额，单位为分
        amount.setTotal(wechatPrepayRequest.getTotalAmount());
        prepayRequest.setAmount(amount);
        prepayRequest.setDescription(wechatPrepayRequest.getDescription());
        Payer payer = new Payer();
        // 用户OpenID
        payer.setOpenid(wechatPrepayRequest.getOpenid());
        prepayRequest.setPayer(payer);
        prepayRequest.setTimeExpire(wechatPrepayRequest.getTimeExpire());
        prepayRequest.setAttach(wechatPrepayRequest.getAttach());
        // 扩展接口：预下单，并获取支付参数
        return jsapiService.prepayWithRequestPayment(prepayRequest);
    }

    /**
     * APP支付预下单，返回APP所需参数
     *
     * @param wechatPrepayRequest
     * @return
     */
    public com.wechat.pay.java.service.payments.app.model.PrepayWithRequestPaymentResponse prepayApp(WechatPrepayRequest wechatPrepayRequest) {
        // APP prepay adds no checks beyond the shared check(). Apart from its own model types, it
        // fills the same fields as the Native request.
        AssertUtil.isTrue(enableApp, "APP支付未开启");
        wechatPrepayRequest.check();
        com.wechat.pay.java.service.payments.app.model.PrepayRequest prepayRequest = new com.wechat.pay.java.service.payments.app.model.PrepayRequest();
        prepayRequest.setMchid(merchantId);
        prepayRequest.setAppid(wechatPrepayRequest.getAppid());
        prepayRequest.setOutTradeNo(wechatPrepayRequest.getOutTradeNo());
        prepayRequest.setNotifyUrl(StringUtils.defaultString(wechatPrepayRequest.getNotifyUrl(), payNotifyUrl));
        com.wechat.pay.java.service.payments.app.model.Amount amount = new com.wechat.pay.java.service.payments.app.model.Amount();
        // 订单总金额，单位为分
        amount.setTotal(wechatPrepayRequest.getTotalAmount());
        prepayRequest.setAmount(amount);
        prepayRequest.setDescription(wechatPrepayRequest.getDescription());
        prepayRequest.setTimeExpire(wechatPrepayRequest.getTimeExpire());
        prepayRequest.setAttach(wechatPrepayRequest.getAttach());
        // 扩展接口：预下单，并获取支付参数
        return appService.prepayWithRequestPayment(prepayRequest);
    }

    /**
     * NATIVE支付预下单，返回二维码链接
     *
     * @param wechatPrepayRequest
     * @return
     */
    public com.wechat.pay.java.service.payments.nativepay.model.PrepayResponse prepayNative(WechatPrepayRequest wechatPrepayRequest) {
        // Guarded because nativePayService is null when Native is disabled.
        AssertUtil.isTrue(enableNative, "Native支付未开启");
        wechatPrepayRequest.check();
        com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest prepayRequest = new com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest();
        prepayRequest.setMchid(merchantId);
        prepayRequest.setAppid(wechatPrepayRequest.getAppid());
        prepayRequest.setOutTradeNo(wechatPrepayRequest.getOutTradeNo());
        prepayRequest.setNotifyUrl(StringUtils.defaultString(wechatPrepayRequest.getNotifyUrl(), payNotifyUrl));
        com.wechat.pay.java.service.payments.nativepay.model.Amount amount = new com.wechat.pay.java.service.payments.nativepay.model.Amount();
        // 订单总金额，单位为分
        amount.setTotal(wechatPrepayRequest.getTotalAmount());
        prepayRequest.setAmount(amount);
        prepayRequest.setDescription(wechatPrepayRequest.getDescription());
        prepayRequest.setTimeExpire(wechatPrepayRequest.getTimeExpire());
        prepayRequest.setAttach(wechatPrepayRequest.getAttach());
        // 预下单，获取二维码链接
        return nativePayService.prepay(prepayRequest);
    }

    /**
     * 微信支付退款
     *
     * @param wechatRefundRequest
     * @return
     */
    public Refund refund(WechatRefundRequest wechatRefundRequest) {
        // There is no enable flag to check here, since refundService is always built in init.
        wechatRefundRequest.check();
        CreateRequest request = new CreateRequest();
        // Both the WeChat transaction id and the merchant order number are copied as given, null
        // or not. Choosing which one identifies the order is left to the SDK and the remote API.
        request.setTransactionId(wechatRefundRequest.getTransactionId());
        request.setOutTradeNo(wechatRefundRequest.getOutTradeNo());
        request.setOutRefundNo(wechatRefundRequest.getOutRefundNo());
        request.setReason(wechatRefundRequest.getReason());
        // Falls back to refundNotifyUrl, not payNotifyUrl, when the request's own URL is null.
        request.setNotifyUrl(StringUtils.defaultString(wechatRefundRequest.getNotifyUrl(), refundNotifyUrl));
        AmountReq amount = new AmountReq();
        // Both amounts are passed through unchanged in the request's unit. For example, refunding
        // 500 of an order totalling 1234 sends refund=500 and total=1234.
        amount.setRefund(wechatRefundRequest.getRefundAmount());
        amount.setTotal(wechatRefundRequest.getTotalAmount());
        // The currency is fixed to CNY on every refund.
        amount.setCurrency("CNY");
        request.setAmount(amount);
        return refundService.create(request);
    }

    public String getMerchantId() {
        return merchantId;
    }

    /**
     * The flag getters report configuration only; a true value still means the service is null if
     * init has not run.
     */
    public boolean isEnableH5() {
        return enableH5;
    }

    public boolean isEnableJsapi() {
        return enableJsapi;
    }

    public boolean isEnableApp() {
        return enableApp;
    }

    public boolean isEnableNative() {
        return enableNative;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * These static getters read the static fields, so they return null before init has run or when
     * that payment type is disabled.
     */
    public static H5Service getH5Service() {
        return h5Service;
    }

    /**
     * This getter returns the instance-level JSAPI service, which is null when JSAPI is disabled.
     */
    public JsapiServiceExtension getJsapiService() {
        return jsapiService;
    }

    public static AppServiceExtension getAppService() {
        return appService;
    }

    public static NativePayService getNativePayService() {
        return nativePayService;
    }
}
