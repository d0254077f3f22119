package com.zalriza.boot.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.refund.model.Refund;
import com.wechat.pay.java.service.refund.model.RefundNotification;
import com.wechat.pay.java.service.refund.model.Status;
import com.zalriza.boot.bean.WechatPrepayRequest;
import com.zalriza.boot.bean.WxpayRefundRequest;
import com.zalriza.boot.exception.ArgumentException;
import com.zalriza.stubs.wechatpay.WechatPayStub;
import com.zalriza.stubs.wechatpay.WechatPayStub.Notice;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class WxpayComponentTest extends VendorContext {

    @Autowired
    private WxpayComponent wxpay;

    private static WechatPrepayRequest.WechatPrepayRequestBuilder order(String outTradeNo) {
        return WechatPrepayRequest.builder().appid("wxshop").outTradeNo(outTradeNo).description("Tea").totalAmount(8888);
    }

    private static MockHttpServletRequest posted(Notice notice) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pay/notify");
        notice.headers().forEach(request::addHeader);
        request.setContent(notice.body().getBytes(StandardCharsets.UTF_8));
        return request;
    }

    @Test
    void prepaysRefundsAndParsesNotifications() throws Exception {
        String no = "W" + System.nanoTime();
        assertThat(wxpay.prepayH5(order(no + "h").payerClientIp("10.0.0.8").sceneType("Wap").build()).getH5Url()).contains("prepay_id=wx");
        assertThat(wxpay.prepayJsapi(order(no + "j").openid("o-payer").build()).getPackageVal()).startsWith("prepay_id=wx");
        assertThat(wxpay.prepayApp(order(no + "a").build()).getPartnerId()).isEqualTo(wxpay.getMerchantId());
        assertThat(wxpay.prepayNative(order(no + "n").notifyUrl("https://shop.example/n").build()).getCodeUrl()).startsWith("weixin://wxpay/bizpayurl?pr=");
        Map<String, Object> jsapi = WechatPayStub.get().order(wxpay.getMerchantId(), no + "j");
        assertThat(jsapi).containsEntry("notify_url", PAY_NOTIFY).containsEntry("appid", "wxshop").containsEntry("amount", Map.of("total", 8888));
        assertThat(WechatPayStub.get().order(wxpay.getMerchantId(), no + "n")).containsEntry("notify_url", "https://shop.example/n");

        Refund refund = wxpay.refund(WxpayRefundRequest.builder().outTradeNo(no + "j").outRefundNo(no + "r").refundAmount(3000L).totalAmount(8888L).build());
        assertThat(refund.getStatus()).isEqualTo(Status.PROCESSING);
        assertThat(refund.getAmount().getRefund()).isEqualTo(3000L);

        Transaction paid = wxpay.verifyPayNotify(posted(WechatPayStub.get().payNotice(wxpay.getMerchantId(), no + "j")));
        assertThat(paid.getOutTradeNo()).isEqualTo(no + "j");
        assertThat(paid.getAmount().getTotal()).isEqualTo(8888);
        assertThat(paid.getPayer().getOpenid()).isEqualTo("o-payer");
        RefundNotification refunded = wxpay.verifyRefundNotify(posted(WechatPayStub.get().refundNotice(wxpay.getMerchantId(), no + "r")));
        assertThat(refunded.getRefundStatus()).isEqualTo(Status.SUCCESS);
        assertThat(refunded.getAmount().getRefund()).isEqualTo(3000L);
        Notice notice = WechatPayStub.get().payNotice(wxpay.getMerchantId(), no + "j");
        assertThat(wxpay.verifyPayNotify(posted(new Notice(notice.headers(), notice.body().replace("支付成功", "支付失败"))))).isNull();

        MockHttpServletResponse success = new MockHttpServletResponse();
        wxpay.notifySuccess(success);
        assertThat(success.getStatus()).isEqualTo(200);
        assertThat(new String(success.getContentAsByteArray(), StandardCharsets.UTF_8)).isEqualTo("{\"code\":\"SUCCESS\",\"message\":\"成功\"}");
        assertThat(success.getContentType()).startsWith("application/json");
        MockHttpServletResponse fail = new MockHttpServletResponse();
        wxpay.notifyFail(fail);
        assertThat(fail.getStatus()).isEqualTo(500);
        assertThat(new String(fail.getContentAsByteArray(), StandardCharsets.UTF_8)).isEqualTo("{\"code\":\"FAIL\",\"message\":\"失败\"}");
    }

    @Test
    void refusesDisabledChannelsAndIncompleteRequests() {
        // built by hand, as an application may: its channel flags stay off
        WxpayComponent manual = new WxpayComponent(wxpayMerchant[0], merchantKeyPath.toString(), platformKeyPath.toString(),
                WechatPayStub.get().publicKeyId(), merchantSerial, wxpayMerchant[1], PAY_NOTIFY, REFUND_NOTIFY);
        manual.init();
        assertThatThrownBy(() -> manual.prepayNative(order("W1").build())).isInstanceOf(ArgumentException.class).hasMessage("Native支付未开启");

        assertThatThrownBy(() -> wxpay.prepayApp(order("W2").description(" ").build())).hasMessage("商品描述不能为空");
        assertThatThrownBy(() -> wxpay.prepayNative(order("W3").totalAmount(null).build())).hasMessage("订单总金额不能为空");
        assertThatThrownBy(() -> wxpay.prepayH5(order("W4").payerClientIp("10.0.0.8").build())).hasMessage("场景类型不能为空");
        assertThatThrownBy(() -> wxpay.prepayJsapi(order("W5").build())).hasMessage("用户OpenID不能为空");
        assertThatThrownBy(() -> wxpay.refund(WxpayRefundRequest.builder().outRefundNo("R1").refundAmount(1L).totalAmount(1L).build()))
                .hasMessage("微信支付订单号和商户订单号不能同时为空");
        assertThatThrownBy(() -> wxpay.refund(WxpayRefundRequest.builder().outTradeNo("W6").outRefundNo("R2").refundAmount(2L).totalAmount(1L).build()))
                .hasMessage("退款金额不能超过原订单金额");
    }
}
