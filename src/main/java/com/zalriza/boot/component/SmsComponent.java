/*
 * Sends SMS through the configured provider. Only the PROVIDER_ALIYUN value is handled, by
 * delegating to AliyunSmsSender. Any other provider makes sendSms return false without sending.
 */
package com.zalriza.boot.component;

import com.zalriza.boot.sms.AliyunSmsSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "stack.sms", name = "provider")
public class SmsComponent {

    private static final Logger log = LoggerFactory.getLogger(SmsComponent.class);

    public static final String PROVIDER_ALIYUN = "aliyun";

    /**
     * Not required at startup, so the component loads even when no such sender bean is defined.
     */
    @Autowired(required = false)
    private AliyunSmsSender aliyunSmsSender;

    /**
     * Defaults to empty, although the class is only registered when stack.sms.provider is present.
     */
    @Value("${stack.sms.provider:}")
    private String provider;

    public boolean sendSms(String phoneNumbers, String templateCode, String templateParam) {
        if (PROVIDER_ALIYUN.equals(provider)) {
            return aliyunSmsSender.sendSms(phoneNumbers, templateCode, templateParam);
        } else {
            return false;
        }
    }

}
