/*
 * Extends the weixin4j mini-program facade with an access-token getter. The constructor builds a
 * TokenManager from the account's id and secret over the same CacheStorager given to the parent,
 * so both use one token cache, and getAccessToken delegates to it, passing through any
 * WeixinException.
 */
package com.zalriza.boot.wechat;

import com.foxinmy.weixin4j.cache.CacheStorager;
import com.foxinmy.weixin4j.exception.WeixinException;
import com.foxinmy.weixin4j.model.Token;
import com.foxinmy.weixin4j.model.WeixinAccount;
import com.foxinmy.weixin4j.mp.token.WeixinTokenCreator;
import com.foxinmy.weixin4j.token.TokenManager;

/**
 * 小程序接口入口, 在 weixin4j 的入口上增加获取 access_token
 */
public class WeixinAppFacade extends com.foxinmy.weixin4j.wxa.WeixinAppFacade {

    private final TokenManager tokenManager;

    public WeixinAppFacade(WeixinAccount weixinAccount, CacheStorager<Token> cacheStorager) {
        super(weixinAccount, cacheStorager);
        this.tokenManager = new TokenManager(new WeixinTokenCreator(weixinAccount.getId(), weixinAccount.getSecret()), cacheStorager);
    }

    public String getAccessToken() throws WeixinException {
        return tokenManager.getAccessToken();
    }
}
