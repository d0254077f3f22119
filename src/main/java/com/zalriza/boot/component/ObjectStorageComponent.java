/*
 * Wraps a single ObjectStorageApi bean, chosen by the stack.storage.provider property, and
 * forwards every storage operation to it. The component is registered only when that property is
 * set. cloudStorageApi looks up the bean by name in the Spring context on first use and caches it
 * in a field. Every public method goes through it, so the choice stays fixed once resolved.
 */
package com.zalriza.boot.component;

import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.storage.ObjectStorageApi;
import com.zalriza.boot.util.AssertUtil;
import com.zalriza.boot.util.SpringContextUtil;
import com.zalriza.boot.vo.PostPolicyVo;

import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "stack.storage", name = "provider")
public class ObjectStorageComponent {

    private static final Logger log = LoggerFactory.getLogger(ObjectStorageComponent.class);

    /**
     * These are the accepted provider values. Each one maps to exactly one bean name in
     * cloudStorageApi.
     */
    public static final String PROVIDER_OSS = "oss"; // 阿里云
    public static final String PROVIDER_OBS = "obs"; // 华为云
    public static final String PROVIDER_COS = "cos"; // 腾讯云
    public static final String PROVIDER_KODO = "kodo"; // 七牛云
    public static final String PROVIDER_USS = "uss"; // 又拍云

    @Value("${stack.storage.provider}")
    private String provider;

    /**
     * Starts null and is filled on the first successful call to cloudStorageApi, then reused.
     */
    private ObjectStorageApi objectStorageApi;

    /**
     * Returns the cached API if one is set. Otherwise it maps provider to a bean name, so kodo
     * looks up qiniuStorageApi. The match is exact and case-sensitive. Any other value throws
     * BaseException before any lookup, and because nothing is cached, every later call throws
     * again.
     */
    public ObjectStorageApi cloudStorageApi() {
        if (objectStorageApi != null) {
            return objectStorageApi;
        }

        if (PROVIDER_OSS.equals(provider)) {

            objectStorageApi = (ObjectStorageApi) SpringContextUtil.getBean("aliyunStorageApi");

        } else if (PROVIDER_OBS.equals(provider)) {

            objectStorageApi = (ObjectStorageApi) SpringContextUtil.getBean("hwyunStorageApi");

        } else if (PROVIDER_COS.equals(provider)) {

            objectStorageApi = (ObjectStorageApi) SpringContextUtil.getBean("qcloudStorageApi");

        } else if (PROVIDER_KODO.equals(provider)) {

            objectStorageApi = (ObjectStorageApi) SpringContextUtil.getBean("qiniuStorageApi");

        } else if (PROVIDER_USS.equals(provider)) {

            objectStorageApi = (ObjectStorageApi) SpringContextUtil.getBean("upyunStorageApi");

        } else {
            throw new BaseException("不支持该对象存储:" + provider);
        }

        // Runs after the field is assigned. If the lookup yields null, the field stays null and
        // the next call repeats the lookup.
        AssertUtil.notNull(objectStorageApi, "对象存储不存在");

        return objectStorageApi;
    }

    public String getBucket() {
        return cloudStorageApi().getBucket();
    }

    public String getDomain() {
        return cloudStorageApi().getDomain();
    }

    public String getBaseUrl() {
        return cloudStorageApi().getBaseUrl();
    }

    public void upload(String objectKey, byte[] data) {
        cloudStorageApi().upload(objectKey, data);
    }

    public void upload(String objectKey, File file) {
        cloudStorageApi().upload(objectKey, file);
    }

    public void upload(String objectKey, InputStream inputStream) {
        cloudStorageApi().upload(objectKey, inputStream);
    }

    public boolean exist(String objectKey) {
        return cloudStorageApi().exist(objectKey);
    }

    public void delete(String objectKey) {
        cloudStorageApi().delete(objectKey);
    }

    public String getObjectUrl(String objectKey) {
        return cloudStorageApi().getObjectUrl(objectKey);
    }

    /**
     * Passes dir straight to the provider. How the PostPolicyVo is filled depends on the provider
     * bean in use.
     */
    public PostPolicyVo generatePostPolicy(String dir) {
        return cloudStorageApi().generatePostPolicy(dir);
    }

}
