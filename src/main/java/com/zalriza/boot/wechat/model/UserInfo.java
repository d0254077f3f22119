/*
 * Mini-program user profile: open and union ids, nickname, gender code, language, location fields
 * and avatar URL.
 */
package com.zalriza.boot.wechat.model;

import lombok.Data;

/**
 * 小程序用户信息
 */
@Data
public class UserInfo {
    private String openId;
    private String unionId;
    private String nickName;
    private Integer gender;
    private String language;
    private String city;
    private String province;
    private String country;
    private String avatarUrl;
}
