package com.zalriza.boot.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.wechat.pay.java.service.refund.model.Refund;
import com.zalriza.boot.bean.WechatPrepayRequest;
import com.zalriza.boot.bean.WechatRefundRequest;
import com.zalriza.stubs.wechatpay.WechatPayStub;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class WechatPayComponentTest extends VendorContext {

    /** started with the platform certificate it downloaded from the stand-in */
    @Autowired
    private WechatPayComponent wechatPay;

    @Test
    void prepaysAndRefunds() {
        String no = "P" + System.nanoTime();
        WechatPrepayRequest.WechatPrepayRequestBuilder order = WechatPrepayRequest.builder().appid("wxshop").description("Tea").totalAmount(500);
        assertThat(wechatPay.prepayH5(order.outTradeNo(no + "h").payerClientIp("10.0.0.8").sceneType("iOS").build()).getH5Url()).contains("prepay_id=wx");
        assertThat(wechatPay.prepayJsapi(order.outTradeNo(no + "j").openid("o-payer").build()).getPaySign()).isNotBlank();
        assertThat(wechatPay.prepayApp(order.outTradeNo(no + "a").build()).getPrepayId()).startsWith("wx");
        assertThat(wechatPay.prepayNative(order.outTradeNo(no + "n").build()).getCodeUrl()).startsWith("weixin://wxpay/bizpayurl?pr=");
        assertThat(WechatPayStub.get().order(wechatPay.getMerchantId(), no + "j"))
                .containsEntry("notify_url", PAY_NOTIFY).containsEntry("payer", java.util.Map.of("openid", "o-payer"));

        Refund refund = wechatPay.refund(WechatRefundRequest.builder().outTradeNo(no + "n").outRefundNo(no + "r").refundAmount(500L).totalAmount(500L).build());
        assertThat(refund.getOutRefundNo()).isEqualTo(no + "r");
        assertThat(refund.getAmount().getRefund()).isEqualTo(500L);
    }
}
