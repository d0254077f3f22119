/*
 * Holds the parameters of a WeChat Pay refund: the payment to refund (by WeChat transaction id or
 * merchant order number), the merchant refund number, reason, notify address and the refund and
 * original amounts. check() validates these fields as a unit before the request is used.
 */
package com.zalriza.boot.bean;

import com.zalriza.boot.util.AssertUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class WxpayRefundRequest {

    /**
     * 微信的支付交易流水号
     */
    private String transactionId;

    /**
     * 商户交易流水号（与微信支付交易流水号二选一）
     */
    private String outTradeNo;

    /**
     * 商户的退款流水号
     */
    private String outRefundNo;

    /**
     * 退款原因
     */
    private String reason;

    /**
     * 微信退款结果通知接口
     */
    private String notifyUrl;

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 原单金额<br/>
     * 用于做退款金额验证
     */
    private Long totalAmount;

    /**
     * 退款前参数校验
     */
    public void check() {
        // Either identifier is enough, so a blank transactionId passes as long as outTradeNo has
        // text.
        AssertUtil.isTrue(StringUtils.isNotBlank(transactionId) || StringUtils.isNotBlank(outTradeNo), "微信支付订单号和商户订单号不能同时为空");
        AssertUtil.notBlank(outRefundNo, "商户退款单号不能为空");
        // The null checks come before the comparisons below, which unbox these Long fields and
        // would otherwise hit a null.
        AssertUtil.notNull(refundAmount, "退款金额不能为空");
        AssertUtil.notNull(totalAmount, "原订单金额不能为空");
        AssertUtil.isTrue(refundAmount > 0, "退款金额必须大于0");
        AssertUtil.isTrue(totalAmount > 0, "原订单金额必须大于0");
        // Equality is allowed, so a full refund passes: with refundAmount 100 and totalAmount 100
        // the check holds, while 101 against 100 fails.
        AssertUtil.isTrue(refundAmount <= totalAmount, "退款金额不能超过原订单金额");
    }
}
