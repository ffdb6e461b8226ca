/*
 * Stand-in for the Meiqia chat SDK's setup (the chat service is not reachable here): it keeps the
 * image loader and answers the callback with a client id made from the key.
 */
package com.meiqia.meiqiasdk.util;

import android.content.Context;

import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.imageloader.MQImageLoader;

public class MQConfig {
    private static MQImageLoader imageLoader;

    public static void init(Context context, String appKey, MQImageLoader loader, OnInitCallback callback) {
        imageLoader = loader;
        if (callback == null) {
            return;
        }
        if (appKey == null || appKey.length() == 0) {
            callback.onFailure(400, "no app key");
        } else {
            callback.onSuccess("client-" + Integer.toHexString(appKey.hashCode()));
        }
    }

    public static MQImageLoader getImageLoader() {
        return imageLoader;
    }
}
