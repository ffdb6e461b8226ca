/*
 * Stand-in for the Lenovo SUS update service (not reachable here). A query finds no newer
 * version: the listener gets RES "LATESTVERSION" for the version it asked about.
 */
package com.lenovo.lps.sus;

import android.content.Context;

public class SUS {
    private static SUSListener listener;
    private static boolean started;

    public static void setDebugModeFlag(boolean debug) {
    }

    public static boolean isVersionUpdateStarted() {
        return started;
    }

    public static void setSUSListener(SUSListener susListener) {
        listener = susListener;
    }

    public static void AsyncStartVersionUpdateByAppKey(Context context, String appKey, int versionCode, String channelKey) {
        started = true;
        try {
            if (listener != null) {
                listener.onUpdateNotification(EventType.SUS_QUERY_RESP,
                        "{\"RES\":\"" + (appKey == null ? "NOTFOUND" : "LATESTVERSION") + "\",\"VerCode\":\"" + versionCode + "\"}", null);
            }
        } finally {
            started = false;
        }
    }
}
