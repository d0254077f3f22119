/*
 * Gives access to mini program APIs through WechatMiniApi. The component is registered when
 * stack.wechat.mini.appId or stack.wechat.mp.appId is non-empty. It also declares the
 * WechatMiniApi bean, built from the mini app id and secret with a file or Redis cache chosen by
 * stack.wechat.cache, and receives that bean back through optional injection. Every public method
 * first checks that the bean exists. getPhoneNumber calls the phone number HTTP endpoint itself;
 * the others delegate.
 */
package com.zalriza.boot.component;

import cn.hutool.http.HttpUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.foxinmy.weixin4j.cache.CacheStorager;
import com.foxinmy.weixin4j.cache.FileCacheStorager;
import com.foxinmy.weixin4j.cache.RedisCacheStorager;
import com.foxinmy.weixin4j.exception.WeixinException;
import com.foxinmy.weixin4j.wxa.model.Session;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.util.AssertUtil;
import com.zalriza.boot.util.JsonUtil;
import com.zalriza.boot.wechat.WechatMiniApi;
import com.zalriza.boot.wechat.model.PhoneInfo;
import com.zalriza.boot.wechat.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("!T(org.springframework.util.StringUtils).isEmpty('${stack.wechat.mini.appId:}') || " +
        "!T(org.springframework.util.StringUtils).isEmpty('${stack.wechat.mp.appId:}')")
public class WechatComponent {

    private static final Logger log = LoggerFactory.getLogger(WechatComponent.class);

    @Value("${stack.wechat.cache:file}")
    private String cache; // file & redis

    @Value("${stack.wechat.mini.appId:}")
    private String miniAppId;

    @Value("${stack.wechat.mini.appSecret:}")
    private String miniAppSecret;

    /**
     * Injected optionally because the bean method below runs only when both mini appId and
     * appSecret are set. Otherwise this stays null and checkWechatMiniApi rejects the calls.
     */
    @Autowired(required = false)
    private WechatMiniApi wechatMiniApi;

    @Bean
    @ConditionalOnProperty(prefix = "stack.wechat.mini", name = {"appId", "appSecret"})
    public WechatMiniApi wechatMiniApi(RedisProperties redisProperties) {
        CacheStorager cacheStorager;
        if (cache.equals("file")) {
            cacheStorager = new FileCacheStorager();
        } else if (cache.equals("redis")) {
            // Converts the Duration to milliseconds, e.g. 3 s gives 3000 and 500 ms gives 500. Falls
            // back to 5000 when no timeout is configured.
            int timeout = redisProperties.getTimeout() != null ? (int) redisProperties.getTimeout().toMillis() : 5000;
            cacheStorager = new RedisCacheStorager(redisProperties.getHost(), redisProperties.getPort(), timeout,
                    redisProperties.getPassword());
        } else {
            throw new BaseException("Wechat cache invalid!!!");
        }
        return new WechatMiniApi(miniAppId, miniAppSecret, cacheStorager);
    }

    public String getAccessToken() throws WeixinException {
        checkWechatMiniApi();
        return wechatMiniApi.getAccessToken();
    }

    public Session jscode2session(String jsCode) {
        checkWechatMiniApi();
        return wechatMiniApi.jscode2session(jsCode);
    }

    public UserInfo rawData2UserInfo(String sessionKey, String rawData, String signature) {
        checkWechatMiniApi();
        return wechatMiniApi.rawData2UserInfo(sessionKey, rawData, signature);
    }

    public UserInfo encryptedData2UserInfo(String sessionKey, String encryptedData, String iv) {
        checkWechatMiniApi();
        return wechatMiniApi.encryptedData2UserInfo(sessionKey, encryptedData, iv);
    }

    public PhoneInfo encryptedData2PhoneInfo(String sessionKey, String encryptedData, String iv) {
        checkWechatMiniApi();
        return wechatMiniApi.encryptedData2PhoneInfo(sessionKey, encryptedData, iv);
    }

    /**
     * Posts {"code": code} as JSON with the access token as a query parameter, then reads
     * phone_info.purePhoneNumber from the reply. Returns null when fetching the token throws
     * WeixinException. Other exceptions, such as HTTP or JSON errors, are not caught here.
     */
    public String getPhoneNumber(String code) {
        checkWechatMiniApi();
        try {
            String accessToken = wechatMiniApi.getAccessToken();
            // 日志只记录不含access_token的地址
            String apiUrl = "https://api.weixin.qq.com/wxa/business/getuserphonenumber";
            String url = apiUrl + "?access_token=" + accessToken;
            Map paramMap = new HashMap();
            paramMap.put("code", code);
            log.debug("根据动态令牌获取微信手机号请求地址和参数: {} {}", apiUrl, paramMap);
            String body = HttpUtil.createPost(url)
                    .contentType("application/json")
                    .body(JsonUtil.writeValueAsString(paramMap))
                    .execute().body();
            log.debug("根据动态令牌获取微信手机号返回结果: {}", body);

            JsonNode rootJsonNode = JsonUtil.readValue(body);

            // Any non-zero errcode is reported only through the debug log of the body and a null
            // return, so callers cannot tell a rejected code from other API errors.
            if (rootJsonNode.get("errcode").asInt() != 0) {
                return null;
            }

            return rootJsonNode.get("phone_info").get("purePhoneNumber").asText();
        } catch (WeixinException e) {
            log.error("根据动态令牌获取微信手机号失败", e);
            return null;
        }
    }

    /**
     * Rejects the call through AssertUtil when the mini API bean was never created.
     */
    private void checkWechatMiniApi() {
        AssertUtil.notNull(wechatMiniApi, "微信小程序接口未配置");
    }

}
