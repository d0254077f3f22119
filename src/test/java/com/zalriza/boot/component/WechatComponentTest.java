package com.zalriza.boot.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.foxinmy.weixin4j.cache.CacheStorager;
import com.foxinmy.weixin4j.wxa.model.Session;
import com.zalriza.boot.wechat.model.PhoneInfo;
import com.zalriza.boot.wechat.model.UserInfo;
import com.zalriza.stubs.wechat.WechatMiniStub;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

class WechatComponentTest extends VendorContext {

    @Autowired
    private WechatComponent wechat;
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void signsInAndReadsUserData() throws Exception {
        WechatMiniStub mini = WechatMiniStub.get();
        String code = mini.login(miniApp[0], "Lin");
        Session session = wechat.jscode2session(code);
        assertThat(session.getOpenId()).startsWith("o");
        assertThat(session.getSessionKey()).isNotBlank();
        assertThat(wechat.jscode2session("not-a-code")).isNull();

        Map<String, String> user = mini.userInfo(miniApp[0], code);
        UserInfo raw = wechat.rawData2UserInfo(session.getSessionKey(), user.get("rawData"), user.get("signature"));
        assertThat(raw.getNickName()).isEqualTo("Lin");
        assertThat(raw.getGender()).isEqualTo(1);
        assertThatThrownBy(() -> wechat.rawData2UserInfo(session.getSessionKey(), user.get("rawData").replace("Lin", "Lim"), user.get("signature")))
                .hasMessage("签名错误");
        UserInfo decrypted = wechat.encryptedData2UserInfo(session.getSessionKey(), user.get("encryptedData"), user.get("iv"));
        assertThat(decrypted.getOpenId()).isEqualTo(session.getOpenId());
        assertThat(decrypted.getCity()).isEqualTo(raw.getCity()).isNotBlank();

        Map<String, String> phone = mini.phone(miniApp[0], code, "13800138000");
        PhoneInfo phoneInfo = wechat.encryptedData2PhoneInfo(session.getSessionKey(), phone.get("encryptedData"), phone.get("iv"));
        assertThat(phoneInfo.getPhoneNumber()).isEqualTo("+8613800138000");
        assertThat(phoneInfo.getPurePhoneNumber()).isEqualTo("13800138000");
        assertThat(phoneInfo.getCountryCode()).isEqualTo("86");

        String token = wechat.getAccessToken();
        assertThat(token).isNotBlank().isEqualTo(wechat.getAccessToken());
        // stack.wechat.cache=redis keeps it in Redis
        assertThat(redis.opsForSet().members(CacheStorager.ALLKEY)).filteredOn(key -> key.contains(miniApp[0]))
                .singleElement().satisfies(key -> assertThat(redis.opsForValue().get(key)).contains(token));
        assertThat(wechat.getPhoneNumber(phone.get("code"))).isEqualTo("13800138000");
        assertThat(wechat.getPhoneNumber("not-a-code")).isNull();
    }
}
