/*
 * Stand-in for the Lenovo SUS update service (not reachable here). It publishes the versions in the
 * stub server's seed (seed/sus.json: app key, then channel, then the version's fields) and answers a
 * query from them: SUCCESS with the version's fields (URL-encoded, as the service sends them) where it
 * is newer than the code asked about, LATESTVERSION where it is not, NOTFOUND for an app key or
 * channel it doesn't publish. The service's own update prompt and download are not rebuilt.
 */
package com.lenovo.lps.sus;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

public class SUS {
    private static final File PUBLISHED = new File(System.getProperty("stub.home", "stubs/server"), "seed/sus.json");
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
        String answer;
        try {
            answer = answer(appKey, versionCode, channelKey);
        } catch (Exception e) {
            answer = "{\"RES\":\"EXCEPTION\"}";
        }
        try {
            if (listener != null) {
                listener.onUpdateNotification(EventType.SUS_QUERY_RESP, answer, null);
            }
        } finally {
            started = false;
        }
    }

    private static String answer(String appKey, int versionCode, String channelKey) throws Exception {
        JSONObject channels = published().optJSONObject(String.valueOf(appKey));
        JSONObject version = channels == null ? null : channels.optJSONObject(String.valueOf(channelKey));
        if (version == null) {
            return new JSONObject().put("RES", "NOTFOUND").toString();
        }
        if (Integer.parseInt(version.getString("VerCode")) <= versionCode) {
            return new JSONObject().put("RES", "LATESTVERSION").put("VerCode", String.valueOf(versionCode)).toString();
        }
        JSONObject answer = new JSONObject().put("RES", "SUCCESS").put("ChannelKey", channelKey);
        for (Iterator<String> keys = version.keys(); keys.hasNext(); ) {
            String key = keys.next();
            answer.put(key, URLEncoder.encode(version.getString(key), "UTF-8"));
        }
        return answer.toString();
    }

    private static JSONObject published() throws Exception {
        return PUBLISHED.isFile() ? new JSONObject(new String(Files.readAllBytes(PUBLISHED.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }
}
