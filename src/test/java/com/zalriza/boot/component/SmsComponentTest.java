package com.zalriza.boot.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalriza.boot.StackTestApplication;
import com.zalriza.stubs.aliyun.SmsServer;
import com.zalriza.stubs.aliyun.SmsServer.Message;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Sends SMS through SmsComponent with provider aliyun, against the SMS API stand-in named by stack.sms.aliyun.domain. */
@SpringBootTest(classes = StackTestApplication.class, properties = {"stack.sms.provider=aliyun",
        "stack.sms.aliyun.accessKeyId=sms-ak", "stack.sms.aliyun.accessKeySecret=sms-secret", "stack.sms.aliyun.signName=栈"})
class SmsComponentTest {

    static final SmsServer SMS = new SmsServer("sms-ak");

    @DynamicPropertySource
    static void domain(DynamicPropertyRegistry registry) {
        registry.add("stack.sms.aliyun.domain", SMS::address);
    }

    @Autowired
    SmsComponent smsComponent;

    @Test
    void sendsSms() {
        assertThat(smsComponent.sendSms("13800138000", "SMS_100", "{\"code\":\"4321\"}")).isTrue();
        assertThat(SMS.messages()).containsExactly(new Message("13800138000", "栈", "SMS_100", "{\"code\":\"4321\"}"));
    }

    @Test
    void refusedSmsReturnsFalse() {
        int taken = SMS.messages().size();
        assertThat(smsComponent.sendSms("13800138000", " ", "{}")).isFalse();
        assertThat(smsComponent.sendSms("12345", "SMS_100", "{}")).isFalse();
        assertThat(SMS.messages()).hasSize(taken);
    }
}
