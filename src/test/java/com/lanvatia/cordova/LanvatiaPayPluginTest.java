package com.lanvatia.cordova;

import static org.junit.Assert.assertEquals;

import com.alipay.sdk.app.PayTask;
import com.lanvatia.example.Page;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanvatiaPayPluginTest {
    /**
     * Quotes are escaped twice so that, once the argument array is parsed as JSON, payInfo holds
     * this order as a JSON text.
     */
    private static final String WEIXIN_ORDER = "{\\\"appid\\\":\\\"wx0\\\",\\\"partnerid\\\":\\\"1\\\",\\\"prepayid\\\":\\\"p1\\\","
            + "\\\"noncestr\\\":\\\"n\\\",\\\"timestamp\\\":\\\"1\\\",\\\"package\\\":\\\"Sign=WXPay\\\",\\\"sign\\\":\\\"s\\\"}";

    private Page page;

    @Before
    public void startApp() throws Exception {
        page = new Page(null);
    }

    /**
     * Both settings are static, so without this reset a paid answer would leak into the next test
     * in the same process.
     */
    @After
    public void unpaid() {
        PayTask.setResultStatus("6001");
        WXAPIFactory.setPayAnswer(-2);
    }

    private String pay(String platformType, String payInfo) throws Exception {
        return page.call("LanvatiaPay", "pay",
                "[{\"platformType\":\"" + platformType + "\",\"payInfo\":\"" + payInfo + "\"}]");
    }

    @Test
    public void alipayAnswersWithTheResultStatus() throws Exception {
        assertEquals("error 6001", pay("alipay", "subject=lesson"));
        PayTask.setResultStatus("9000");
        assertEquals("ok 9000", pay("alipay", "subject=lesson"));
        PayTask.setResultStatus("8000");
        assertEquals("ok 8000", pay("alipay", "subject=lesson"));
    }

    @Test
    public void weixinAnswersWhatWXPayEntryActivityBroadcasts() throws Exception {
        assertEquals("error 6001", pay("weixin", WEIXIN_ORDER));
        WXAPIFactory.setPayAnswer(0);
        assertEquals("ok 9000", pay("weixin", WEIXIN_ORDER));
        WXAPIFactory.setPayAnswer(-1);
        assertEquals("error 4000", pay("weixin", WEIXIN_ORDER));
        assertEquals("error 4000", pay("weixin", "prepayid=p1"));
    }

    @Test
    public void payNeedsAPlatformItSupportsAndAnOrder() throws Exception {
        assertEquals("error 缺少必要参数", page.call("LanvatiaPay", "pay", "[{\"payInfo\":\"subject=lesson\"}]"));
        assertEquals("error 缺少必要参数", pay("alipay", ""));
        assertEquals("error 不支持的支付平台：unionpay", pay("unionpay", "subject=lesson"));
    }
}
