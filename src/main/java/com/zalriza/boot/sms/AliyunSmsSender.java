/*
 * Sends template text messages through Aliyun's SMS API and reports success as a boolean. The bean
 * exists only when stack.sms.provider is aliyun. At startup, init checks each setting with
 * AssertUtil.notBlank and builds the SDK client, which sendSms then reuses for every request.
 * Failures in the call or in parsing the reply are logged and returned as false rather than
 * thrown.
 */
package com.zalriza.boot.sms;

import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.zalriza.boot.util.AssertUtil;
import com.zalriza.boot.util.JsonUtil;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "stack.sms", name = "provider", havingValue = "aliyun")
public class AliyunSmsSender {

    private static final Logger log = LoggerFactory.getLogger(AliyunSmsSender.class);

    @Value("${stack.sms.aliyun.regionId:cn-hangzhou}")
    private String regionId;

    /**
     * Empty by default, so this key id, the secret and signName must be configured or the notBlank
     * checks in init reject them. regionId and domain have usable defaults.
     */
    @Value("${stack.sms.aliyun.accessKeyId:}")
    private String accessKeyId;

    @Value("${stack.sms.aliyun.accessKeySecret:}")
    private String accessKeySecret;

    @Value("${stack.sms.aliyun.domain:dysmsapi.aliyuncs.com}")
    private String domain;

    @Value("${stack.sms.aliyun.signName:}")
    private String signName;

    /**
     * Built once in init. sendSms depends on it, so it must not run before init has completed.
     */
    private IAcsClient client;

    @PostConstruct
    public void init() {
        String prefix = "阿里云短信缺少";
        AssertUtil.notBlank(regionId, prefix + "regionId");
        AssertUtil.notBlank(accessKeyId, prefix + "accessKeyId");
        AssertUtil.notBlank(accessKeySecret, prefix + "accessKeySecret");
        AssertUtil.notBlank(domain, prefix + "domain");
        AssertUtil.notBlank(signName, prefix + "signName");

        DefaultProfile profile = DefaultProfile.getProfile(regionId, accessKeyId, accessKeySecret);
        client = new DefaultAcsClient(profile);
        log.info("Aliyun sms sender init success, accessKeyId is {}", accessKeyId);
    }

    /**
     * Returns true only when the reply's Code is "OK". A different code, a reply without Code (the
     * null lookup throws inside the try) or any exception such as a network error all yield false.
     */
    public boolean sendSms(String phoneNumbers, String templateCode, String templateParam) {
        CommonRequest request = new CommonRequest();
        request.setSysMethod(MethodType.POST);
        request.setSysDomain(domain);
        request.setSysVersion("2017-05-25");
        request.setSysAction("SendSms");
        request.putQueryParameter("PhoneNumbers", phoneNumbers);
        // signName is the same configured value for every message. Only the numbers, the template
        // code and its parameters vary per call.
        request.putQueryParameter("SignName", signName);
        request.putQueryParameter("TemplateCode", templateCode);
        // templateParam is passed through unchanged, so callers must supply it already in the form
        // the API expects.
        request.putQueryParameter("TemplateParam", templateParam);
        try {
            CommonResponse response = client.getCommonResponse(request);
            log.info("短信发送结果: {}", response.getData());
            Map<String, String> map = JsonUtil.readValue(response.getData(), Map.class);
            if (!map.get("Code").equals("OK")) {
                return false;
            }
        } catch (Exception e) {
            log.error("发送短信失败", e);
            return false;
        }
        return true;
    }
}
