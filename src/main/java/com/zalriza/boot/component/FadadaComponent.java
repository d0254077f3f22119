/*
 * Wraps the e-signature open API SDK as a Spring bean that exists only when the appId property is
 * set. init checks the configuration and builds a single OpenApiClient aimed at the sandbox or the
 * production gateway. Every per-area client getter lazily wraps that same client, so init must
 * finish before any getter or token call. exec gets an access token (cached in Redis when a
 * template is present), runs the caller's request, retries once with a freshly fetched token on
 * certain 401 replies, and turns any failure into FadadaException. For inbound notifications,
 * checkSign recomputes the signature over the headers and body with the app secret, and parseEvent
 * maps the verified event name to a DTO class and reads the body into it.
 */
package com.zalriza.boot.component;

import com.fasc.open.api.bean.base.BaseRes;
import com.fasc.open.api.enums.event.CallbackEventEnum;
import com.fasc.open.api.enums.event.CallbackEventV2;
import com.fasc.open.api.event.auth.corp.CorpAuthorizeCallBackDto;
import com.fasc.open.api.event.auth.corp.CorpCancelAuthorizationCallBackDto;
import com.fasc.open.api.event.member.OrganizationMemberModifyInfoDto;
import com.fasc.open.api.event.seal.FreeSignCancelCallBackDto;
import com.fasc.open.api.event.seal.FreeSignOpenCallBackDto;
import com.fasc.open.api.event.seal.SealCreateCallBackDto;
import com.fasc.open.api.event.seal.SealFreeSignExpireCallBackDto;
import com.fasc.open.api.event.seal.SealGrantCallBackDto;
import com.fasc.open.api.event.signtask.SignTaskAbolishCallbackDto;
import com.fasc.open.api.event.signtask.SignTaskActorSignRefusedCallbackDto;
import com.fasc.open.api.event.signtask.SignTaskActorSignedCallbackDto;
import com.fasc.open.api.event.signtask.SignTaskCanceledCallbackDto;
import com.fasc.open.api.event.signtask.SignTaskFinishedCallbackDto;
import com.fasc.open.api.event.signtask.SignTaskJoinCallbackDto;
import com.fasc.open.api.event.signtask.SignTaskJoinFailCallbackDto;
import com.fasc.open.api.event.signtask.SignTaskReadCallBackDto;
import com.fasc.open.api.event.signtask.SignTaskSignedFailCallbackDto;
import com.fasc.open.api.event.signtask.SignTaskStartCallbackDto;
import com.fasc.open.api.exception.ApiException;
import com.fasc.open.api.utils.ResultUtil;
import com.fasc.open.api.utils.crypt.FddCryptUtil;
import com.fasc.open.api.v5_1.client.AppClient;
import com.fasc.open.api.v5_1.client.ApproveClient;
import com.fasc.open.api.v5_1.client.ArchivesPerformanceClient;
import com.fasc.open.api.v5_1.client.BillAccountClient;
import com.fasc.open.api.v5_1.client.CallBackClient;
import com.fasc.open.api.v5_1.client.CorpClient;
import com.fasc.open.api.v5_1.client.DocClient;
import com.fasc.open.api.v5_1.client.DraftClient;
import com.fasc.open.api.v5_1.client.EUIClient;
import com.fasc.open.api.v5_1.client.OCRClient;
import com.fasc.open.api.v5_1.client.OpenApiClient;
import com.fasc.open.api.v5_1.client.OrgClient;
import com.fasc.open.api.v5_1.client.SealClient;
import com.fasc.open.api.v5_1.client.ServiceClient;
import com.fasc.open.api.v5_1.client.SignTaskClient;
import com.fasc.open.api.v5_1.client.SmartFormClient;
import com.fasc.open.api.v5_1.client.TemplateClient;
import com.fasc.open.api.v5_1.client.ToolServiceClient;
import com.fasc.open.api.v5_1.client.UserClient;
import com.fasc.open.api.v5_1.client.VoucherClient;
import com.fasc.open.api.v5_1.res.service.AccessTokenRes;
import com.google.common.collect.ImmutableMap;
import com.zalriza.boot.exception.FadadaException;
import com.zalriza.boot.util.AssertUtil;
import com.zalriza.boot.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * 法大大组件
 */
@Component
@ConditionalOnProperty(prefix = "stack.fadada", name = "appId")
public class FadadaComponent {

    private static final Logger log = LoggerFactory.getLogger(FadadaComponent.class);

    // 应用ID
    @Value("${stack.fadada.appId:}")
    private String appId;

    // 密钥
    @Value("${stack.fadada.appSecret:}")
    private String appSecret;

    // 开放平台ID
    @Value("${stack.fadada.openCorpId:}")
    private String openCorpId;

    // 企业内部ID
    @Value("${stack.fadada.clientCorpId:}")
    private String clientCorpId;

    // 业务ID
    @Value("${stack.fadada.businessId:}")
    private String businessId;

    // 是否沙箱环境
    @Value("${stack.fadada.sandbox:false}")
    private boolean sandbox;

    /**
     * Cache key for the access token, "FADADA_" plus appId, set in init; keying by appId keeps
     * tokens of different apps apart in a shared Redis.
     */
    private String redisKey;

    /**
     * The access token is cached here when the application has Redis; getAccessToken reads it on
     * every call and writes it after each remote fetch.
     */
    @Autowired(required = false)
    private StringRedisTemplate redisTemplate;

    // 基础调用类
    private OpenApiClient openApiClient;

    /**
     * These clients stay null until their getter first builds one over openApiClient, so read them
     * only through the getters.
     */
    private ServiceClient serviceClient;
    private AppClient appClient;

    // 个人业务
    private UserClient userClient;

    // 企业业务
    private CorpClient corpClient;
    private OrgClient orgClient;
    private SealClient sealClient;

    // 合同业务
    private DocClient docClient;
    private TemplateClient templateClient;

    // 签署任务
    private SignTaskClient signTaskClient;
    private EUIClient euiClient;

    private ApproveClient approveClient;
    private ArchivesPerformanceClient archivesPerformanceClient;
    private BillAccountClient billAccountClient;

    // 扩展能力
    private CallBackClient callBackClient;
    private DraftClient draftClient;
    private OCRClient ocrClient;
    private SmartFormClient smartFormClient;
    private ToolServiceClient toolServiceClient;
    private VoucherClient voucherClient;

    /**
     * Maps the X-FASC-Event header value to the class the body is read into; parseEvent rejects
     * any event not listed here. Guava's ImmutableMap.Builder.build throws on duplicate keys, so
     * two entries resolving to the same event code would make construction fail. The literal
     * "notifyUrlVerify" key maps to the nested NotifyUrlVerifyEvent.
     */
    ImmutableMap<String, Class> EVENT_MAP = new ImmutableMap.Builder<String, Class>()
            .put("notifyUrlVerify", NotifyUrlVerifyEvent.class)
            .put(CallbackEventEnum.CORP_AUTHORIZE.getEventCode(), CorpAuthorizeCallBackDto.class)
            .put(CallbackEventV2.OPEN_CORP_UNBIND_EVENT.getValue(), CorpCancelAuthorizationCallBackDto.class)
            .put(CallbackEventV2.ORGANIZATION_CORP_MEMBER_MODIFY_INFO_EVENT.getValue(), OrganizationMemberModifyInfoDto.class)
            .put(CallbackEventV2.SEAL_CREATE.getValue(), SealCreateCallBackDto.class)
            .put(CallbackEventV2.SEAL_AUTHORIZE_MEMBER.getValue(), SealGrantCallBackDto.class)
            .put(CallbackEventV2.SEAL_AUTHORIZE_FREE_SIGN.getValue(), FreeSignOpenCallBackDto.class)
            .put(CallbackEventV2.SEAL_AUTHORIZE_FREE_SIGN_CANCEL.getValue(), FreeSignCancelCallBackDto.class)
            .put(CallbackEventV2.SEAL_AUTHORIZE_FREE_SIGN_DUE_CANCEL.getValue(), SealFreeSignExpireCallBackDto.class)
            .put(CallbackEventV2.SIGN_TASK_START.getValue(), SignTaskStartCallbackDto.class)
            .put(CallbackEventV2.SIGN_TASK_READ.getValue(), SignTaskReadCallBackDto.class)
            .put(CallbackEventV2.SIGN_TASK_JOINED.getValue(), SignTaskJoinCallbackDto.class)
            .put(CallbackEventV2.SIGN_TASK_JOIN_FAILED.getValue(), SignTaskJoinFailCallbackDto.class)
            .put(CallbackEventV2.SIGN_TASK_ACTOR_SIGNED.getValue(), SignTaskActorSignedCallbackDto.class)
            .put(CallbackEventV2.SIGN_TASK_SIGN_FAILED.getValue(), SignTaskSignedFailCallbackDto.class)
            .put(CallbackEventV2.SIGN_TASK_ACTOR_SIGN_REFUSED.getValue(), SignTaskActorSignRefusedCallbackDto.class)
            .put(CallbackEventV2.SIGN_TASK_FINISHED.getValue(), SignTaskFinishedCallbackDto.class)
            .put(CallbackEventV2.SIGN_TASK_CANCELED.getValue(), SignTaskCanceledCallbackDto.class)
            .put(CallbackEventV2.SIGN_TASK_ABOLISH.getValue(), SignTaskAbolishCallbackDto.class)
            .build();

    /**
     * Runs once after injection and fails startup if any of the four required values is blank;
     * businessId may stay blank. The redis key and openApiClient set here are used by every token
     * and client call.
     */
    @PostConstruct
    public void init() {
        String prefix = "Fadada缺少";
        AssertUtil.notBlank(appId, prefix + "appId");
        AssertUtil.notBlank(appSecret, prefix + "appSecret");
        AssertUtil.notBlank(openCorpId, prefix + "openCorpId");
        AssertUtil.notBlank(clientCorpId, prefix + "clientCorpId");

        // 设置redis key
        redisKey = "FADADA_" + appId;

        // 初始化传参：appid,appkey,网关
        if (sandbox) {
            // 沙箱环境
            openApiClient = new OpenApiClient(appId, appSecret, "https://uat-api.fadada.com/api/v5/");
        } else {
            // 生产环境
            openApiClient = new OpenApiClient(appId, appSecret, "https://api.fadada.com/api/v5/");
        }
        log.info("Fadada({}) init success, appId is {}", sandbox ? "沙箱环境" : "生产环境", appId);
    }

    /**
     * 获取访问凭证
     *
     * @param force 是否强制重新获取
     */
    public String getAccessToken(boolean force) throws ApiException {
        // 先从redis中获取; without Redis every call fetches a new token
        String accessToken = redisTemplate != null ? redisTemplate.opsForValue().get(redisKey) : null;
        // A forced call or a missing cache entry triggers a remote fetch; otherwise the cached
        // token is returned with no network call.
        if (force || StringUtils.isBlank(accessToken)) {
            // 执行调用 返回结果是 BaseRes 对象
            BaseRes<AccessTokenRes> res = getServiceClient().getAccessToken();
            // 打印返回结果
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            // A refused fetch carries no data, only the platform code and msg.
            if (!res.isSuccess()) {
                throw new FadadaException(res.getCode(), res.getMsg());
            }

            // Reached only for a successful fetch, so the data carries both the token and its
            // lifetime.
            AccessTokenRes accessTokenRes = res.getData();
            // 获取访问凭证
            accessToken = accessTokenRes.getAccessToken();

            // 设置过期时间
            if (redisTemplate != null) {
                // The cache lifetime equals the server's expiresIn in seconds, e.g. "7200" gives a
                // 7200-second entry, so Redis drops the token at about the time the platform stops
                // accepting it and the next call fetches again.
                redisTemplate.opsForValue().set(redisKey, accessToken,
                        Integer.parseInt(accessTokenRes.getExpiresIn()), TimeUnit.SECONDS);
            }
        }
        return accessToken;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }

    public String getClientCorpId() {
        return clientCorpId;
    }

    public String getBusinessId() {
        return businessId;
    }

    /**
     * 默认获取可用的访问凭证
     */
    public String getAccessToken() throws ApiException {
        // Normal entry point used by exec; reuses the cached token when there is one.
        return getAccessToken(false);
    }

    /**
     * Every per-area client wraps this instance, and its JSON strategy is also used when result
     * logs are printed.
     */
    public OpenApiClient getOpenApiClient() {
        return openApiClient;
    }

    /* 初始化各种客户端 */

    public ServiceClient getServiceClient() {
        // Built on first use; getAccessToken goes through this getter, so the service client
        // exists after the first token fetch.
        if(serviceClient == null) {
            serviceClient = new ServiceClient(openApiClient);
        }
        return serviceClient;
    }

    public AppClient getAppClient() {
        if(appClient == null) {
            appClient = new AppClient(openApiClient);
        }
        return appClient;
    }

    public UserClient getUserClient() {
        if(userClient == null) {
            userClient = new UserClient(openApiClient);
        }
        return userClient;
    }

    public CorpClient getCorpClient() {
        if(corpClient == null) {
            corpClient = new CorpClient(openApiClient);
        }
        return corpClient;
    }

    public OrgClient getOrgClient() {
        if(orgClient == null) {
            orgClient = new OrgClient(openApiClient);
        }
        return orgClient;
    }

    public SealClient getSealClient() {
        if(sealClient == null) {
            sealClient = new SealClient(openApiClient);
        }
        return sealClient;
    }

    public DocClient getDocClient() {
        if(docClient == null) {
            docClient = new DocClient(openApiClient);
        }
        return docClient;
    }

    public TemplateClient getTemplateClient() {
        if(templateClient == null) {
            templateClient = new TemplateClient(openApiClient);
        }
        return templateClient;
    }

    public SignTaskClient getSignTaskClient() {
        if(signTaskClient == null) {
            signTaskClient = new SignTaskClient(openApiClient);
        }
        return signTaskClient;
    }

    public EUIClient getEuiClient() {
        if(euiClient == null) {
            euiClient = new EUIClient(openApiClient);
        }
        return euiClient;
    }

    public ApproveClient getApproveClient() {
        if(approveClient == null) {
            approveClient = new ApproveClient(openApiClient);
        }
        return approveClient;
    }

    public ArchivesPerformanceClient getArchivesPerformanceClient() {
        if(archivesPerformanceClient == null) {
            archivesPerformanceClient = new ArchivesPerformanceClient(openApiClient);
        }
        return archivesPerformanceClient;
    }

    public BillAccountClient getBillAccountClient() {
        if(billAccountClient == null) {
            billAccountClient = new BillAccountClient(openApiClient);
        }
        return billAccountClient;
    }

    public CallBackClient getCallBackClient() {
        if(callBackClient == null) {
            callBackClient = new CallBackClient(openApiClient);
        }
        return callBackClient;
    }

    public DraftClient getDraftClient() {
        if(draftClient == null) {
            draftClient = new DraftClient(openApiClient);
        }
        return draftClient;
    }

    public OCRClient getOcrClient() {
        if(ocrClient == null) {
            ocrClient = new OCRClient(openApiClient);
        }
        return ocrClient;
    }

    public SmartFormClient getSmartFormClient() {
        if(smartFormClient == null) {
            smartFormClient = new SmartFormClient(openApiClient);
        }
        return smartFormClient;
    }

    public ToolServiceClient getToolServiceClient() {
        if(toolServiceClient == null) {
            toolServiceClient = new ToolServiceClient(openApiClient);
        }
        return toolServiceClient;
    }

    public VoucherClient getVoucherClient() {
        if(voucherClient == null) {
            voucherClient = new VoucherClient(openApiClient);
        }
        return voucherClient;
    }

    // 执行接口
    public <T> T exec(Executor<T> executor) {
        // Assigned in the try block by the first call and possibly replaced by the retry, then
        // checked once below.
        BaseRes<T> baseRes;

        try {
            // The executor takes the token as an argument so the retry below can rerun the same
            // request with a different token.
            baseRes = executor.exec(getAccessToken());
            ResultUtil.printLog(baseRes, openApiClient.getJsonStrategy());

            // accessToken失效的时候重新加载一次
            if(Objects.equals(HttpStatus.UNAUTHORIZED.value(), baseRes.getHttpStatusCode())) {
                // Only a 401 that carries one of these two platform codes is retried, and only
                // once; a 401 with any other code, or a failed retry, falls through to the
                // isSuccess check.
                if("100002".equals(baseRes.getCode())
                        || "100006".equals(baseRes.getCode())) {
                    // Passing true bypasses the cache, and the new token overwrites the Redis
                    // entry for later calls.
                    baseRes = executor.exec(getAccessToken(true));
                    ResultUtil.printLog(baseRes, openApiClient.getJsonStrategy());
                }
            }
        } catch (ApiException ex) {
            // SDK exceptions from the request or from a token fetch are rethrown as
            // FadadaException keeping only their message.
            throw new FadadaException(ex.getMessage());
        }

        // Checks the first result or the retried one; callers get either the data or an exception
        // carrying the platform code and message.
        if(!baseRes.isSuccess()) {
            throw new FadadaException(baseRes.getCode(), baseRes.getMsg());
        }
        return baseRes.getData();
    }

    /**
     * One SDK call given a token; exec may invoke it twice for one request, once per token.
     */
    public interface Executor<T> {

        BaseRes<T> exec(String accessToken) throws ApiException;
    }

    /**
     * Rebuilds the signed parameter set from the notification headers and the raw body, signs it
     * with appSecret and compares the result with X-FASC-Sign, returning the event name only on a
     * match. The sign type is fixed to HMAC-SHA256 rather than taken from the header, and
     * bizContent must be the exact request body or the signatures will differ.
     */
    public String checkSign(HttpHeaders headers, String bizContent) throws Exception {
        // 获取法大大事件通知请求头
        String appId = headers.getFirst("X-FASC-App-Id");
        String signType = headers.getFirst("X-FASC-Sign-Type");
        String sign = headers.getFirst("X-FASC-Sign");
        String timestamp = headers.getFirst("X-FASC-Timestamp");
        String event = headers.getFirst("X-FASC-Event");
        String nonce = headers.getFirst("X-FASC-Nonce");
        log.info("法大大事件通知: appId={}, signType={}, sign={}, timestamp={}, event={}, nonce={}, bizContent={}",
                appId, signType, sign, timestamp, event, nonce, bizContent);

        // 签名
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("X-FASC-App-Id", appId);
        paramMap.put("X-FASC-Sign-Type", "HMAC-SHA256");
        paramMap.put("X-FASC-Timestamp", timestamp);
        paramMap.put("X-FASC-Nonce", nonce);
        paramMap.put("X-FASC-Event", event);
        paramMap.put("bizContent", bizContent);
        // The parameters are turned into one sorted string, so the signature does not depend on
        // HashMap iteration order.
        String sortParam = FddCryptUtil.sortParameters(paramMap);
        // The timestamp from the header is also passed to the signing call alongside the sorted
        // parameters and the app secret.
        String signature = FddCryptUtil.sign(sortParam, timestamp, appSecret);
        // 校验签名
        if(!sign.equals(signature)) {
            // A mismatch throws a checked Exception whose message holds both signatures.
            throw new Exception(String.format("法大大事件通知签名校验失败: %s != %s", sign, signature));
        }
        return event;
    }

    public Object parseEvent(HttpHeaders headers, String bizContent) throws Exception {
        // The signature is verified first, so the event name used for the lookup comes from a
        // verified request.
        String event = checkSign(headers, bizContent);
        // The raw Class type lets one map hold DTOs of unrelated types; callers tell them apart by
        // the returned object's class.
        Class clazz = EVENT_MAP.get(event);
        if(clazz == null) {
            throw new Exception(String.format("法大大事件解析不支持: event=%s", event));
        }
        Object object = JsonUtil.readValue(bizContent, clazz);
        // A body that JsonUtil reads as null is treated as a parse failure, and the whole body
        // goes into the message.
        if(object == null) {
            throw new Exception(String.format("法大大事件解析失败: event=%s, clazz=%s, bizContent=%s", event, clazz, bizContent));
        }
        return object;
    }

    /**
     * Reply body for a handled notification; fail() gives the counterpart for a rejected one.
     */
    public String success() {
        return "{\"msg\":\"success\"}";
    }

    public String fail() {
        return "{\"msg\":\"fail\"}";
    }

    @Data
    public static class NotifyUrlVerifyEvent {

        private String code;
        private String msg;
    }
}
