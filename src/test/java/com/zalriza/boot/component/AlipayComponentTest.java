/*
 * Drives AlipayComponent through app, wap, page and face pay, a refund and notification checks
 * against AlipayStub, inside the Spring context and app settings of VendorContext. Each signed
 * payload is unpacked with StubKit and its signature is checked by the stub, so any change in
 * which parameters get signed breaks these assertions.
 */
package com.zalriza.boot.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.alipay.easysdk.payment.common.models.AlipayTradeRefundResponse;
import com.alipay.easysdk.payment.facetoface.models.AlipayTradePrecreateResponse;
import com.zalriza.stubs.StubKit;
import com.zalriza.stubs.alipay.AlipayStub;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

class AlipayComponentTest extends VendorContext {

    @Autowired
    private AlipayComponent alipay;

    @Test
    void paysRefundsAndVerifiesNotifications() throws Exception {
        // nanoTime gives each run its own out_trade_no.
        String order = "A" + System.nanoTime();
        // app pay: the order string the Alipay app submits, signed with the merchant key
        Map<String, String> appOrder = StubKit.form(alipay.appPay("Tea", order, "88.88").getBody());
        assertThat(AlipayStub.get().signedByApp(appOrder)).isTrue();
        assertThat(StubKit.parse(appOrder.get("biz_content"))).containsEntry("out_trade_no", order).containsEntry("total_amount", "88.88");
        // wap and page pay: the form the browser posts to the gateway
        for (String page : List.of(alipay.wapPay("Tea", order, "88.88", "https://shop.example/quit", "https://shop.example/done").getBody(),
                alipay.pagePay("Tea", order, "88.88", "https://shop.example/done").getBody())) {
            Element form = Jsoup.parse(page).selectFirst("form");
            assertThat(form.attr("action")).startsWith("https://openapi.alipay.com/gateway.do?");
            // The gateway form puts most parameters in the action URL's query and biz_content in a
            // hidden input; both are merged before the check because the signature covers all of
            // them.
            Map<String, String> params = StubKit.form(URI.create(form.attr("action")).getRawQuery());
            params.put("biz_content", form.selectFirst("input[name=biz_content]").val());
            assertThat(AlipayStub.get().signedByApp(params)).isTrue();
            assertThat(params.get("biz_content")).contains(order);
        }

        AlipayTradePrecreateResponse precreate = alipay.facePay("Tea", order, "88.88");
        // The stub answers precreate, and the refund below, with code 10000 and echoes the order
        // number and amount sent.
        assertThat(precreate.getCode()).isEqualTo("10000");
        assertThat(precreate.getOutTradeNo()).isEqualTo(order);
        assertThat(precreate.getQrCode()).startsWith("https://qr.alipay.com/");

        AlipayTradeRefundResponse refund = alipay.refund(order, "20.00");
        assertThat(refund.getCode()).isEqualTo("10000");
        assertThat(refund.getOutTradeNo()).isEqualTo(order);
        assertThat(refund.getRefundFee()).isEqualTo("20.00");

        MockHttpServletRequest notice = new MockHttpServletRequest("POST", "/pay/notify");
        AlipayStub.get().notification(alipayApp, order).forEach(notice::addParameter);
        assertThat(alipay.verifyNotify(notice)).isTrue();
        // Changing one signed parameter after signing must make verification fail.
        notice.setParameter("total_amount", "0.01");
        assertThat(alipay.verifyNotify(notice)).isFalse();
    }
}
