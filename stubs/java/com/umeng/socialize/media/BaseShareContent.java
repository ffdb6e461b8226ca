/* Stand-in for the Umeng social SDK's share content: text, title, link and image for one platform. */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {
    protected String content;
    protected String title;
    protected String targetUrl;
    protected UMImage image;

    public abstract SHARE_MEDIA platform();

    public void setShareContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setShareMedia(UMImage image) {
        this.image = image;
    }
}
