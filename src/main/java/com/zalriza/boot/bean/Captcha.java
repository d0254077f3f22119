/*
 * Holds a captcha's id, its code and the image as Base64 text.
 */
package com.zalriza.boot.bean;

import lombok.Data;

/**
 * 图形验证码
 */
@Data
public class Captcha {
    private String captchaId;
    private String captchaCode;
    private String imageBase64;
}
