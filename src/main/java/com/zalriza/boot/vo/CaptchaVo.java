/*
 * Response carrying a captcha's identifier and its image as a Base64 string; Lombok supplies a
 * builder plus no-argument and all-argument constructors.
 */
package com.zalriza.boot.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@ApiModel("图形验证码")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CaptchaVo {
    @ApiModelProperty("验证码ID")
    private String captchaId;

    /**
     * The image travels as Base64 text rather than raw bytes, so it can sit directly in a JSON
     * body.
     */
    @ApiModelProperty("验证码图片")
    private String imageBase64;
}
