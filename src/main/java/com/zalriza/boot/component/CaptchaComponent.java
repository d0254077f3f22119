/*
 * Builds line-noise image captchas with Hutool and packs them into a Captcha bean holding a random
 * id, the expected code and the image as Base64. Callers pick one of the shared generators to
 * choose the characters; otherwise digits are used.
 */
package com.zalriza.boot.component;

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.LineCaptcha;
import cn.hutool.captcha.generator.RandomGenerator;
import cn.hutool.core.util.IdUtil;

import com.zalriza.boot.bean.Captcha;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>验证码</p>
 */
@Component
public class CaptchaComponent {

    private static final Logger log = LoggerFactory.getLogger(CaptchaComponent.class);

    /**
     * All three generators are built with this length, so changing it changes every captcha's code
     * length.
     */
    public static final int CAPTCHA_LENGTH = 4;

    /**
     * Each generator makes CAPTCHA_LENGTH characters.
     */
    public static final RandomGenerator NUMBER_GENERATOR = new RandomGenerator("0123456789", CAPTCHA_LENGTH);
    public static final RandomGenerator LETTER_GENERATOR = new RandomGenerator("abcdefghijklmnopqrstuvwxyz", CAPTCHA_LENGTH);
    public static final RandomGenerator MIX_GENERATOR = new RandomGenerator("0123456789abcdefghijklmnopqrstuvwxyz", CAPTCHA_LENGTH);

    /**
     * Uses digits only, for example a code like "4821".
     */
    public Captcha createRandomLineCaptcha(int width, int height) {
        return createRandomLineCaptcha(width, height, NUMBER_GENERATOR);
    }

    public Captcha createRandomLineCaptcha(int width, int height, RandomGenerator randomGenerator) {
        LineCaptcha lineCaptcha = CaptchaUtil.createLineCaptcha(width, height);
        // A null generator falls back to digits instead of leaving the captcha without one.
        lineCaptcha.setGenerator(randomGenerator != null ? randomGenerator : NUMBER_GENERATOR);

        Captcha captcha = new Captcha();
        // simpleUUID gives 32 hex characters without hyphens, used to look the captcha up later.
        captcha.setCaptchaId(IdUtil.simpleUUID());
        // Code and image come from the same lineCaptcha, so the stored code matches what the image
        // shows.
        captcha.setCaptchaCode(lineCaptcha.getCode());
        captcha.setImageBase64(lineCaptcha.getImageBase64Data());

        return captcha;
    }

}
