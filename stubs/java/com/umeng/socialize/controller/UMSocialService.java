/*
 * Stand-in for the Umeng social SDK's share service (WeChat is not on this machine). It keeps the
 * content set for each platform and, on postShare, hands it to the platform's handler when one was
 * added (UMWXHandler.addToSocialSDK) and tells the listeners: 200 when it was delivered, 40000 when
 * the platform has no handler or no content.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UMSocialService {
    private final SocializeEntity entity;
    private final SocializeConfig config = new SocializeConfig();
    private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
    private final List<SocializeListeners.SnsPostListener> listeners = new CopyOnWriteArrayList<SocializeListeners.SnsPostListener>();

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareMedia(BaseShareContent content) {
        contents.put(content.platform(), content);
    }

    public void registerListener(SocializeListeners.SnsPostListener listener) {
        listeners.add(listener);
    }

    public void postShare(Context context, SHARE_MEDIA media, SocializeListeners.SnsPostListener listener) {
        List<SocializeListeners.SnsPostListener> all = new CopyOnWriteArrayList<SocializeListeners.SnsPostListener>(listeners);
        if (listener != null) {
            all.add(listener);
        }
        for (SocializeListeners.SnsPostListener l : all) {
            l.onStart();
        }
        int code = UMWXHandler.isAdded(media) && contents.get(media) != null ? 200 : 40000;
        for (SocializeListeners.SnsPostListener l : all) {
            l.onComplete(media, code, entity);
        }
    }
}
