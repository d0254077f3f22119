/*
 * Holds a mini-program user's phone number fields as three strings.
 */
package com.zalriza.boot.wechat.model;

import lombok.Data;

/**
 * 小程序手机号信息
 */
@Data
public class PhoneInfo {
    private String phoneNumber;
    private String purePhoneNumber;
    private String countryCode;
}
