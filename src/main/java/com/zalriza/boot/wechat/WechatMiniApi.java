/*
 * Wraps the WeChat mini-program server API for login and user data. init builds an account from
 * the app id and secret plus a facade that holds the token cache, and each public method except
 * the two conversion wrappers first checks that the facade exists. A client login code is
 * exchanged for a session, whose session key then either verifies the signature over plain raw
 * user data or decrypts encrypted user or phone data into model objects.
 */
package com.zalriza.boot.wechat;

import com.alibaba.fastjson.JSONObject;
import com.foxinmy.weixin4j.cache.CacheStorager;
import com.foxinmy.weixin4j.cache.FileCacheStorager;
import com.foxinmy.weixin4j.exception.WeixinException;
import com.foxinmy.weixin4j.model.Token;
import com.foxinmy.weixin4j.model.WeixinAccount;
import com.foxinmy.weixin4j.util.DigestUtil;
import com.foxinmy.weixin4j.wxa.WXBizDataCrypt;
import com.foxinmy.weixin4j.wxa.model.Session;
import com.zalriza.boot.util.AssertUtil;
import com.zalriza.boot.util.JsonUtil;
import com.zalriza.boot.wechat.model.PhoneInfo;
import com.zalriza.boot.wechat.model.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WechatMiniApi {

    private static final Logger log = LoggerFactory.getLogger(WechatMiniApi.class);

    /**
     * Set together with the facade by init; both stay null until then.
     */
    private WeixinAccount weixinAccount;

    private WeixinAppFacade weixinAppFacade;


    /**
     * Leaves the object unusable until init is called; any other call before that fails checkInit.
     */
    public WechatMiniApi() {
    }


    public WechatMiniApi(String appId, String appSecret, CacheStorager<Token> cacheStorager) {
        init(appId, appSecret, cacheStorager);
    }


    /**
     * Calling it again switches to another app, replacing both the account and the facade.
     */
    public void init(String appId, String appSecret, CacheStorager<Token> cacheStorager) {
        AssertUtil.notBlank(appId, "小程序应用ID不能为空");
        AssertUtil.notBlank(appSecret, "小程序应用秘钥不能为空");
        this.weixinAccount = new WeixinAccount(appId, appSecret);
        // With a null cache argument, a file-backed token cache is used instead.
        this.weixinAppFacade = new WeixinAppFacade(weixinAccount, cacheStorager != null ? cacheStorager : new FileCacheStorager<>());
        log.info("Wechat miniApi init success, appId is {}", appId);
    }


    public String getAccessToken() throws WeixinException {
        checkInit();
        return weixinAppFacade.getAccessToken();
    }

    /**
     * 换取session_key
     *
     * @param jsCode wx.login获取的临时凭证code
     */
    public Session jscode2session(String jsCode) {
        checkInit();
        AssertUtil.notBlank(jsCode, "临时登录凭证不能为空");

        try {
            // Exchange failures are logged and swallowed, so callers get null and must check for
            // it rather than catch an exception.
            return weixinAppFacade.getLoginApi().jscode2session(jsCode);
        } catch (WeixinException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * 将包含用户信息的rawData转换成UserInfo对象
     *
     * @param sessionKey 会话密钥
     * @param rawData    用户信息
     * @param signature  用户信息签名
     */
    public UserInfo rawData2UserInfo(String sessionKey, String rawData, String signature) {
        checkInit();
        // The expected signature is the SHA1 of rawData with the session key appended; a mismatch
        // fails the assertion before any JSON parsing.
        AssertUtil.isTrue(DigestUtil.SHA1(rawData + sessionKey).equals(signature), "签名错误");
        return JsonUtil.readValue(rawData, UserInfo.class);
    }

    /**
     * 将包含用户信息的encryptedData解密转换UserInfo对象
     *
     * @param sessionKey    会话密钥
     * @param encryptedData 包括敏感数据在内的完整用户信息的加密数据
     * @param iv            加密算法的初始向量
     */
    public UserInfo encryptedData2UserInfo(String sessionKey, String encryptedData, String iv) {
        // The init check happens inside decryptData, so this wrapper needs no check of its own.
        JSONObject jsonObject = decryptData(sessionKey, encryptedData, iv);
        return jsonObject.toJavaObject(UserInfo.class);
    }

    /**
     * 将包含手机号码的encryptedData解密转换PhoneInfo对象
     *
     * @param sessionKey    会话密钥
     * @param encryptedData 包括敏感数据在内的完整用户信息的加密数据
     * @param iv            加密算法的初始向量
     */
    public PhoneInfo encryptedData2PhoneInfo(String sessionKey, String encryptedData, String iv) {
        JSONObject jsonObject = decryptData(sessionKey, encryptedData, iv);
        return jsonObject.toJavaObject(PhoneInfo.class);
    }

    /**
     * 解密data
     */
    public JSONObject decryptData(String sessionKey, String encryptedData, String iv) {
        checkInit();
        // A new decrypter is built on each call from this app's id and the given session key;
        // nothing is kept between calls.
        WXBizDataCrypt wxBizDataCrypt = new WXBizDataCrypt(weixinAccount.getId(), sessionKey);
        return wxBizDataCrypt.decryptData(encryptedData, iv);
    }

    /**
     * 校验
     */
    private void checkInit() {
        // Only the facade is checked, since init sets the account in the same step.
        AssertUtil.notNull(weixinAppFacade, "微信小程序接口未初始化");
    }

}
