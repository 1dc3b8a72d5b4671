package com.lanvatia.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanvatia.example.Page;
import com.lanvatia.thirdparty.ThirdPartyUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UmengAnalyticsPluginTest {
    private Page page;

    @Before
    public void startApp() throws Exception {
        page = new Page(null);
    }

    private String share(String platformType, String img) throws Exception {
        return page.call("UmengAnalytics", "share", "[{\"platformType\":\"" + platformType
                + "\",\"title\":\"朗阅\",\"content\":\"read with me\",\"img\":\"" + img + "\"}]");
    }

    @Test
    public void shareGivesTitleTextAndImageToEachPlatform() throws Exception {
        // Both arrays must stay in the same order, because index i pairs a plugin name with its
        // platform.
        String[] platformTypes = { "qq", "qqZone", "wechat", "wechatCircle" };
        SHARE_MEDIA[] platforms = { SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE };
        for (int i = 0; i < platforms.length; i++) {
            assertEquals("ok 分享成功", share(platformTypes[i], "data:image/png;base64,AAEC/w=="));

            SocializeEntity shared = ThirdPartyUtil.createSocialService().getShareEntity(platforms[i]);
            assertEquals("朗阅", shared.title);
            assertEquals("read with me", shared.content);
            // Java bytes are signed, so the 255 in the expected data is written -1.
            assertArrayEquals(new byte[] { 0, 1, 2, -1 }, shared.image.getBytes());
        }
    }

    @Test
    public void shareNeedsAPlatformItSupportsAndAWholeImage() throws Exception {
        // A data URI with nothing after the base64 prefix carries no image and is refused.
        assertEquals("error 无效的图片资源（invalid base64）", share("qq", "data:image/png;base64,"));
        assertEquals("error 不支持的平台", share("weibo", "AAEC/w=="));
        assertEquals("error 缺少必要参数", page.call("UmengAnalytics", "share", "[{\"title\":\"朗阅\"}]"));
    }
}
