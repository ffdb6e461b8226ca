/* Stand-in for the Umeng social SDK's WeChat handler: adds WeChat (or Moments) as a share platform. */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.Set;

public class UMWXHandler {
    private static final Set<SHARE_MEDIA> added = EnumSet.noneOf(SHARE_MEDIA.class);

    private final String appId;
    private boolean toCircle;

    public UMWXHandler(Context context, String appId, String appSecret) {
        this.appId = appId;
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }

    public void addToSocialSDK() {
        if (appId != null && appId.length() > 0) {
            synchronized (added) {
                added.add(toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN);
            }
        }
    }

    public static boolean isAdded(SHARE_MEDIA media) {
        synchronized (added) {
            return added.contains(media);
        }
    }
}
