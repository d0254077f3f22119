/*
 * Wraps the WeChat Pay Java SDK as a Spring bean that places H5, JSAPI, APP and Native payment
 * orders, requests refunds and verifies payment and refund notifications. init builds one
 * RSAPublicKeyConfig from the stack.wxpay settings and shares it with every SDK service and the
 * notification parser, so init must run before any other method is used. Each prepay method checks
 * its enable flag, copies a WechatPrepayRequest into that mode's SDK request type, falls back to
 * the configured callback URL and calls the matching service. Notification handling reads the
 * signed headers and body, hands them to the parser, and answers WeChat through notifySuccess or
 * notifyFail.
 */
package com.zalriza.boot.component;

import com.zalriza.boot.bean.WechatPrepayRequest;
import com.zalriza.boot.bean.WxpayRefundRequest;
import com.zalriza.boot.util.AssertUtil;
import com.zalriza.boot.util.ServletUtil;
import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.exception.ValidationException;
import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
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
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.AmountReq;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.Refund;
import com.wechat.pay.java.service.refund.model.RefundNotification;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 微信支付组件
 */
@Component
@ConditionalOnProperty(prefix = "stack.wxpay", name = "merchantId")
public class WxpayComponent {

    private static final Logger log = LoggerFactory.getLogger(WxpayComponent.class);

    /**
     * Every setting defaults to an empty string, so an absent key reaches init as blank instead of
     * failing placeholder resolution at startup.
     */
    @Value("${stack.wxpay.merchantId:}")
    private String merchantId;

    /**
     * File path of the merchant API private key that the SDK uses to sign outgoing requests.
     */
    @Value("${stack.wxpay.privateKeyPath:}")
    private String privateKeyPath;

    /**
     * File path of the WeChat Pay public key used to verify responses and notification signatures;
     * publicKeyId identifies which key it is.
     */
    @Value("${stack.wxpay.publicKeyPath:}")
    private String publicKeyPath;

    @Value("${stack.wxpay.publicKeyId:}")
    private String publicKeyId;

    /**
     * Serial number of the merchant certificate matching the private key, sent with each signed
     * request.
     */
    @Value("${stack.wxpay.merchantSerialNumber:}")
    private String merchantSerialNumber;

    /**
     * Also used by the notification parser to decrypt the encrypted resource inside each callback.
     */
    @Value("${stack.wxpay.apiV3Key:}")
    private String apiV3Key;

    // 支付通知回调地址
    @Value("${stack.wxpay.payNotifyUrl:}")
    private String payNotifyUrl;

    // 退款通知回调地址
    @Value("${stack.wxpay.refundNotifyUrl:}")
    private String refundNotifyUrl;

    // 是否开启H5支付
    @Value("${stack.wxpay.enableH5:true}")
    private boolean enableH5;

    // 是否开启JSAPI支付
    @Value("${stack.wxpay.enableJsapi:true}")
    private boolean enableJsapi;

    // 是否开启APP支付
    @Value("${stack.wxpay.enableApp:true}")
    private boolean enableApp;

    // 是否开启Native扫码支付
    @Value("${stack.wxpay.enableNative:true}")
    private boolean enableNative;

    /**
     * Kept as RSAPublicKeyConfig because the same object serves both as Config for the services
     * and as NotificationConfig for the parser.
     */
    private RSAPublicKeyConfig config;

    /**
     * Stays null when enableH5 was false at init; jsapiService, appService and nativePayService
     * follow the same rule with their own flags.
     */
    private H5Service h5Service;

    private JsapiServiceExtension jsapiService;

    private AppServiceExtension appService;

    private NativePayService nativePayService;

    /**
     * Built regardless of the enable flags, so refunds and notification parsing work whatever
     * payment modes are on.
     */
    private RefundService refundService;

    private NotificationParser notificationParser;

    public WxpayComponent() {
    }

    public WxpayComponent(String merchantId, String privateKeyPath, String publicKeyPath, String publicKeyId, String merchantSerialNumber,
                          String apiV3Key, String payNotifyUrl, String refundNotifyUrl) {
        this.merchantId = merchantId;
        this.privateKeyPath = privateKeyPath;
        this.publicKeyPath = publicKeyPath;
        this.publicKeyId = publicKeyId;
        this.merchantSerialNumber = merchantSerialNumber;
        this.apiV3Key = apiV3Key;
        this.payNotifyUrl = payNotifyUrl;
        this.refundNotifyUrl = refundNotifyUrl;
    }

    /**
     * Runs once after injection. Only the six key settings are required; blank notify URLs pass
     * through and must then be supplied per request. The builder reads both key files here, so a
     * bad path surfaces at startup rather than on the first payment.
     */
    @PostConstruct
    public void init() {
        String prefix = "Wxpay缺少";
        AssertUtil.notBlank(merchantId, prefix + "merchantId");
        AssertUtil.notBlank(privateKeyPath, prefix + "privateKeyPath");
        AssertUtil.notBlank(publicKeyPath, prefix + "publicKeyPath");
        AssertUtil.notBlank(publicKeyId, prefix + "publicKeyId");
        AssertUtil.notBlank(merchantSerialNumber, prefix + "merchantSerialNumber");
        AssertUtil.notBlank(apiV3Key, prefix + "apiV3Key");

        this.config = new RSAPublicKeyConfig.Builder()
                .merchantId(merchantId)
                .privateKeyFromPath(privateKeyPath)
                .publicKeyFromPath(publicKeyPath)
                .publicKeyId(publicKeyId)
                .merchantSerialNumber(merchantSerialNumber)
                .apiV3Key(apiV3Key)
                .build();

        // Services are created only for enabled modes, which is why each prepay method checks its
        // flag before using its service.
        if (enableH5) {
            this.h5Service = new H5Service.Builder().config(config).build();
        }
        if (enableJsapi) {
            this.jsapiService = new JsapiServiceExtension.Builder().config(config).signType("RSA").build();
        }
        if (enableApp) {
            this.appService = new AppServiceExtension.Builder().config(config).build();
        }
        if (enableNative) {
            this.nativePayService = new NativePayService.Builder().config(config).build();
        }
        this.refundService = new RefundService.Builder().config(config).build();
        // Given the same config, so it verifies with the configured public key and decrypts with
        // apiV3Key.
        this.notificationParser = new NotificationParser(new NotificationConfig[]{config});

        log.info("Wxpay init success, merchantId is {}", merchantId);
    }

    /**
     * 微信H5支付接口
     *
     * @param wxpayPrepayRequest 微信支付请求参数
     * @return 支付接口响应参数
     */
    public PrepayResponse prepayH5(WechatPrepayRequest wxpayPrepayRequest) {
        // Checked before h5Service is touched because the service is null when H5 was disabled at
        // init.
        AssertUtil.isTrue(enableH5, "H5支付未开启");
        wxpayPrepayRequest.check();

        // H5 is the only mode here that also requires the payer's client IP and the h5_info scene
        // type.
        AssertUtil.notBlank(wxpayPrepayRequest.getPayerClientIp(), "用户终端IP不能为空");
        AssertUtil.notBlank(wxpayPrepayRequest.getSceneType(), "场景类型不能为空");

        PrepayRequest prepayRequest = new PrepayRequest();
        prepayRequest.setMchid(merchantId);
        prepayRequest.setAppid(wxpayPrepayRequest.getAppid());
        prepayRequest.setOutTradeNo(wxpayPrepayRequest.getOutTradeNo());
        // A non-blank per-request URL wins; for example, a request with a null or blank notifyUrl
        // is sent with payNotifyUrl instead.
        prepayRequest.setNotifyUrl(StringUtils.defaultIfBlank(wxpayPrepayRequest.getNotifyUrl(), payNotifyUrl));

        Amount amount = new Amount();
        // WeChat Pay amounts are integers in the smallest unit (fen), so 19.99 CNY is sent as
        // 1999.
        amount.setTotal(wxpayPrepayRequest.getTotalAmount());
        prepayRequest.setAmount(amount);
        prepayRequest.setDescription(wxpayPrepayRequest.getDescription());

        SceneInfo sceneInfo = new SceneInfo();
        sceneInfo.setPayerClientIp(wxpayPrepayRequest.getPayerClientIp());
        H5Info h5Info = new H5Info();
        h5Info.setType(wxpayPrepayRequest.getSceneType());
        sceneInfo.setH5Info(h5Info);
        prepayRequest.setSceneInfo(sceneInfo);

        prepayRequest.setTimeExpire(wxpayPrepayRequest.getTimeExpire());
        prepayRequest.setAttach(wxpayPrepayRequest.getAttach());

        // The response carries the h5_url the payer's mobile browser is sent to.
        return h5Service.prepay(prepayRequest);
    }

    /**
     * JSAPI支付请求接口
     *
     * @param wxpayPrepayRequest 微信支付请求参数
     * @return 支付接口响应参数
     */
    public PrepayWithRequestPaymentResponse prepayJsapi(WechatPrepayRequest wxpayPrepayRequest) {
        AssertUtil.isTrue(enableJsapi, "JSAPI支付未开启");
        wxpayPrepayRequest.check();

        // JSAPI requires the payer's openid under the same appid, set below as payer.openid.
        AssertUtil.notBlank(wxpayPrepayRequest.getOpenid(), "用户OpenID不能为空");

        com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest prepayRequest = new com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest();
        prepayRequest.setMchid(merchantId);
        prepayRequest.setAppid(wxpayPrepayRequest.getAppid());
        prepayRequest.setOutTradeNo(wxpayPrepayRequest.getOutTradeNo());
        prepayRequest.setNotifyUrl(StringUtils.defaultIfBlank(wxpayPrepayRequest.getNotifyUrl(), payNotifyUrl));

        com.wechat.pay.java.service.payments.jsapi.model.Amount amount = new com.wechat.pay.java.service.payments.jsapi.model.Amount();
        amount.setTotal(wxpayPrepayRequest.getTotalAmount());
        prepayRequest.setAmount(amount);
        prepayRequest.setDescription(wxpayPrepayRequest.getDescription());

        Payer payer = new Payer();
        payer.setOpenid(wxpayPrepayRequest.getOpenid());
        prepayRequest.setPayer(payer);

        prepayRequest.setTimeExpire(wxpayPrepayRequest.getTimeExpire());
        prepayRequest.setAttach(wxpayPrepayRequest.getAttach());

        // Besides placing the order, this signs the parameters the front end passes to its payment
        // call, using the RSA sign type chosen in init.
        return jsapiService.prepayWithRequestPayment(prepayRequest);
    }

    /**
     * APP支付请求接口
     *
     * @param wxpayPrepayRequest 微信支付请求参数
     * @return 支付接口响应参数
     */
    public com.wechat.pay.java.service.payments.app.model.PrepayWithRequestPaymentResponse prepayApp(WechatPrepayRequest wxpayPrepayRequest) {
        AssertUtil.isTrue(enableApp, "APP支付未开启");
        wxpayPrepayRequest.check();

        // Unlike H5 and JSAPI, the APP request carries no payer or scene information.
        com.wechat.pay.java.service.payments.app.model.PrepayRequest prepayRequest = new com.wechat.pay.java.service.payments.app.model.PrepayRequest();
        prepayRequest.setMchid(merchantId);
        prepayRequest.setAppid(wxpayPrepayRequest.getAppid());
        prepayRequest.setOutTradeNo(wxpayPrepayRequest.getOutTradeNo());
        prepayRequest.setNotifyUrl(StringUtils.defaultIfBlank(wxpayPrepayRequest.getNotifyUrl(), payNotifyUrl));

        com.wechat.pay.java.service.payments.app.model.Amount amount = new com.wechat.pay.java.service.payments.app.model.Amount();
        amount.setTotal(wxpayPrepayRequest.getTotalAmount());
        prepayRequest.setAmount(amount);
        prepayRequest.setDescription(wxpayPrepayRequest.getDescription());

        prepayRequest.setTimeExpire(wxpayPrepayRequest.getTimeExpire());
        prepayRequest.setAttach(wxpayPrepayRequest.getAttach());

        // Returns the prepay id together with the signed parameters the mobile app hands to the
        // WeChat SDK.
        return appService.prepayWithRequestPayment(prepayRequest);
    }

    /**
     * Native下单支付
     *
     * @param wxpayPrepayRequest 微信支付请求参数
     * @return 支付接口响应参数
     */
    public com.wechat.pay.java.service.payments.nativepay.model.PrepayResponse prepayNative(WechatPrepayRequest wxpayPrepayRequest) {
        AssertUtil.isTrue(enableNative, "Native支付未开启");
        wxpayPrepayRequest.check();

        com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest prepayRequest = new com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest();
        prepayRequest.setMchid(merchantId);
        prepayRequest.setAppid(wxpayPrepayRequest.getAppid());
        prepayRequest.setOutTradeNo(wxpayPrepayRequest.getOutTradeNo());
        prepayRequest.setNotifyUrl(StringUtils.defaultIfBlank(wxpayPrepayRequest.getNotifyUrl(), payNotifyUrl));

        com.wechat.pay.java.service.payments.nativepay.model.Amount amount = new com.wechat.pay.java.service.payments.nativepay.model.Amount();
        amount.setTotal(wxpayPrepayRequest.getTotalAmount());
        prepayRequest.setAmount(amount);
        prepayRequest.setDescription(wxpayPrepayRequest.getDescription());

        prepayRequest.setTimeExpire(wxpayPrepayRequest.getTimeExpire());
        prepayRequest.setAttach(wxpayPrepayRequest.getAttach());

        // The response's code_url is meant to be rendered as a QR code for the payer to scan.
        return nativePayService.prepay(prepayRequest);
    }

    /**
     * 微信退款接口
     *
     * @param wxpayRefundRequest 微信退款请求参数
     * @return 退款接口响应参数
     */
    public Refund refund(WxpayRefundRequest wxpayRefundRequest) {
        // Has no enable flag because refundService is built unconditionally in init.
        wxpayRefundRequest.check();

        CreateRequest request = new CreateRequest();
        // Both identifiers are copied as given; WeChat accepts either one to locate the original
        // payment.
        request.setTransactionId(wxpayRefundRequest.getTransactionId());
        request.setOutTradeNo(wxpayRefundRequest.getOutTradeNo());
        request.setOutRefundNo(wxpayRefundRequest.getOutRefundNo());
        request.setReason(wxpayRefundRequest.getReason());
        request.setNotifyUrl(StringUtils.defaultIfBlank(wxpayRefundRequest.getNotifyUrl(), refundNotifyUrl));

        AmountReq amount = new AmountReq();
        // Both amounts are in fen; refunding 500 of a 2000 order, for example, is a partial refund
        // of 5.00 out of 20.00 CNY.
        amount.setRefund(wxpayRefundRequest.getRefundAmount());
        amount.setTotal(wxpayRefundRequest.getTotalAmount());
        // Currency is fixed to CNY for every refund.
        amount.setCurrency("CNY");
        request.setAmount(amount);

        return refundService.create(request);
    }

    /**
     * 验证支付通知
     *
     * @param request 请求
     * @throws IOException IO异常
     */
    public Transaction verifyPayNotify(HttpServletRequest request) throws IOException {
        // The returned Transaction holds the trade state, so callers still check it is a success
        // before fulfilling the order; null means verification failed.
        return verifyNotify(request, Transaction.class);
    }


    /**
     * 验证退款通知
     *
     * @param request 请求
     * @throws IOException IO异常
     */
    public RefundNotification verifyRefundNotify(HttpServletRequest request) throws IOException {
        return verifyNotify(request, RefundNotification.class);
    }


    /**
     * 验证通知
     *
     * @param request             请求
     * @param decryptObjectClass  解密对象类型
     * @throws IOException IO异常
     */
    public <T> T verifyNotify(HttpServletRequest request, Class<T> decryptObjectClass) throws IOException {
        // These four headers plus the body form the message WeChat Pay v3 signs, and all are
        // passed to the parser unchanged.
        String signature = request.getHeader("Wechatpay-Signature");
        String serialNumber = request.getHeader("Wechatpay-Serial");
        String nonce = request.getHeader("Wechatpay-Nonce");
        String timestamp = request.getHeader("Wechatpay-Timestamp");
        // The body must be the raw text as received, since any reformatting changes the signed
        // message and verification fails.
        String body = ServletUtil.getRequestBody(request);
        RequestParam requestParam = new RequestParam.Builder()
                .signature(signature)
                .serialNumber(serialNumber)
                .nonce(nonce)
                .timestamp(timestamp)
                .body(body)
                .build();

        try {
            // The parser verifies the signature with the configured public key, then decrypts the
            // resource with apiV3Key and maps it onto decryptObjectClass.
            return notificationParser.parse(requestParam, decryptObjectClass);
        } catch (ValidationException ex) {
            // Only signature failures are caught and logged; other parser exceptions propagate to
            // the caller.
            log.error("Wxpay通知验证失败", ex);
        }
        // Reached only after a ValidationException, so callers should treat null as a rejected
        // notification and answer with notifyFail.
        return null;
    }


    /**
     * 通知成功返回内容
     *
     * @param response 响应
     * @throws IOException IO异常
     */
    public void notifySuccess(HttpServletResponse response) throws IOException {
        // A 200 status with code SUCCESS tells WeChat the notification was accepted, so it stops
        // redelivering it.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write("{\"code\":\"SUCCESS\",\"message\":\"成功\"}");
    }

    /**
     * 通知失败返回内容
     *
     * @param response 响应
     * @throws IOException IO异常
     */
    public void notifyFail(HttpServletResponse response) throws IOException {
        // A 500 status with code FAIL marks the notification as unhandled, so WeChat sends it
        // again later.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write("{\"code\":\"FAIL\",\"message\":\"失败\"}");
    }

    public String getMerchantId() {
        return merchantId;
    }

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

    /**
     * Returns null until init has run.
     */
    public Config getConfig() {
        return config;
    }

    /**
     * This and the three following getters return null when their mode was disabled at init.
     */
    public H5Service getH5Service() {
        return h5Service;
    }

    public JsapiServiceExtension getJsapiService() {
        return jsapiService;
    }

    public AppServiceExtension getAppService() {
        return appService;
    }

    public NativePayService getNativePayService() {
        return nativePayService;
    }
}
