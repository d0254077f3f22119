/*
 * Holds the parameters of a WeChat Pay prepay request as a Lombok data object that callers build
 * with the builder or constructors and then validate with check(). check() requires only the app
 * ID, merchant order number, description and a positive total amount, so every other field may be
 * left unset.
 */
package com.zalriza.boot.bean;

import com.zalriza.boot.util.AssertUtil;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 微信支付预下单请求参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WechatPrepayRequest {
    
    /**
     * 微信支付应用ID
     */
    private String appid;
    
    /**
     * 商户订单号
     */
    private String outTradeNo;
    
    /**
     * 订单总金额
     */
    private Integer totalAmount;
    
    /**
     * 商品描述
     */
    private String description;
    
    /**
     * 场景类型
     */
    private String sceneType;
    
    /**
     * 用户终端IP
     */
    private String payerClientIp;
    
    /**
     * 用户在商户appid下的唯一标识
     */
    private String openid;
    
    /**
     * 支付结果通知地址
     */
    private String notifyUrl;
    
    /**
     * 交易结束时间
     */
    private String timeExpire;
    
    /**
     * 附加数据
     */
    private String attach;
    
    /**
     * 校验参数合法性
     */
    public void check() {
        AssertUtil.notBlank(appid, "应用ID不能为空");
        AssertUtil.notBlank(outTradeNo, "商户订单号不能为空");
        AssertUtil.notBlank(description, "商品描述不能为空");
        // This null check has to run before the next line, because the comparison there unboxes
        // the Integer and would throw a NullPointerException on null instead of giving this
        // message.
        AssertUtil.notNull(totalAmount, "订单总金额不能为空");
        // A value of 0 or -5 fails, while 1 passes.
        AssertUtil.isTrue(totalAmount > 0, "订单总金额必须大于0");
    }
}
