/* Stand-in for the Umeng social SDK's WeChat-Moments share content. */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
    @Override
    public SHARE_MEDIA platform() {
        return SHARE_MEDIA.WEIXIN_CIRCLE;
    }
}
