/*
 * Carries the parameters of a WeChat Pay refund request, where the original order is identified by
 * the WeChat transaction ID, the merchant order number, or both. check() validates them in order,
 * so the first failing rule supplies the error message.
 */
package com.zalriza.boot.bean;

import com.zalriza.boot.util.AssertUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * 微信支付退款请求参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WechatRefundRequest {

    /**
     * 微信支付订单号
     */
    private String transactionId;

    /**
     * 商户订单号
     */
    private String outTradeNo;

    /**
     * 商户退款单号
     */
    private String outRefundNo;

    /**
     * 退款原因
     */
    private String reason;

    /**
     * 退款通知地址
     */
    private String notifyUrl;

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 原订单金额
     */
    private Long totalAmount;

    /**
     * 校验参数合法性
     */
    public void check() {
        // Strings that are null, empty or only whitespace count as missing, so a request fails
        // only when neither identifier is present.
        AssertUtil.isTrue(StringUtils.isNotBlank(transactionId) || StringUtils.isNotBlank(outTradeNo), "微信支付订单号和商户订单号不能同时为空");
        AssertUtil.notBlank(outRefundNo, "商户退款单号不能为空");
        AssertUtil.notNull(refundAmount, "退款金额不能为空");
        AssertUtil.notNull(totalAmount, "原订单金额不能为空");
        // The null checks above must come first, because these comparisons unbox the Long values.
        AssertUtil.isTrue(refundAmount > 0L, "退款金额必须大于0");
        AssertUtil.isTrue(totalAmount > 0L, "原订单金额必须大于0");
        // Partial and full refunds both pass, so a refund of 30 or 100 against a total of 100 is
        // accepted, but 101 fails.
        AssertUtil.isTrue(refundAmount <= totalAmount, "退款金额不能超过原订单金额");
    }
}
