/*
 * Robolectric test that the application starts with the crtc configuration and reaches the stub
 * server through its Volley request helper. An unauthenticated token request fails with 401, and
 * after signing in the same request returns the user's details. The get helper issues one GET and
 * waits until either listener has fired, leaving the outcome in answer or failure for the
 * assertions.
 */
package com.ralrano.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.oem.controller.com_ralrano_phone_crtc;
import com.ralrano.testing.StubServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MPSApplicationTest extends StubServerTest {

    private JSONObject answer;
    private VolleyError failure;

    private void get(String url) throws Exception {
        // Both results are cleared first, so a value left from an earlier call cannot end the wait
        // or satisfy the assertions.
        answer = null;
        failure = null;
        AppConfig.getRequestHelper("start").getJSONObject4Get(url, 10000, false,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        answer = response;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failure = error;
                    }
                });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer != null || failure != null;
            }
        });
    }

    @Test
    public void startsWithTheCrtcConfigAndTalksToTheServer() throws Exception {
        MPSApplication app = (MPSApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.getAppConfig() instanceof com_ralrano_phone_crtc);
        assertEquals(AppConfig.CRTC_PACKAGE, AppConfig.getPackage());
        // The host must start with the stub server's base address, so the requests below go to
        // that server.
        assertTrue(AppConfig.getHost().startsWith(server.baseUrl()));
        assertNotNull(MPSApplication.getImageLoader().getDiskCache());

        get(AppConfig.getHost() + "user/login/token/");
        // Before signIn the request is rejected, so the error listener ran and answer stayed null.
        assertEquals(401, failure.networkResponse.statusCode);

        signIn("zhangwei");
        get(AppConfig.getHost() + "user/login/token/");
        assertEquals(0, answer.getInt("code"));
        assertEquals("张伟", answer.getJSONObject("detail").getString("name"));
    }
}
