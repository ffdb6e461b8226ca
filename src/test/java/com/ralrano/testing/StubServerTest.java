package com.ralrano.testing;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.ralrano.app.MPSApplication;
import com.ralrano.oem.controller.BaseConfig;
import com.ralrano.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stub server on a free port, the hosts pointed at it, and a way to
 * wait for Volley's answers while Robolectric's main looper is paused.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        System.setProperty(BaseConfig.HOST_OVERRIDE_PROPERTY, server.start(0));
    }

    @After
    public void stopServer() throws Exception {
        // The app's Volley queue is static and outlives the test: requests still pending would
        // answer into the next test's screens, and a request caught by the server's stop would
        // hold a dispatcher thread, so they are cancelled and the queue is stopped; the next test
        // gets a new one.
        RequestQueue queue = appQueue();
        if (queue != null) {
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            queue.stop();
            appQueueField().set(null, null);
        }
        server.stop();
        System.clearProperty(BaseConfig.HOST_OVERRIDE_PROPERTY);
    }

    /** Signs the seeded account in, as a login would leave it: its token in the preferences. */
    protected JsonObject signIn(String account) {
        JsonObject a = server.account(account, null);
        Preferences.putString("token", server.issueToken(a));
        Preferences.putString("ue_id", a.get("ue_id").getAsString());
        return a;
    }

    /** The app's static Volley queue (MPSApplication.volleyRequestQueue), null before any request. */
    private static Field appQueueField() throws Exception {
        Field queue = MPSApplication.class.getDeclaredField("volleyRequestQueue");
        queue.setAccessible(true);
        return queue;
    }

    private static RequestQueue appQueue() throws Exception {
        return (RequestQueue) appQueueField().get(null);
    }

    /** Whether every request the app has queued has been answered and its answer delivered. */
    protected static boolean networkIdle() throws Exception {
        RequestQueue queue = appQueue();
        if (queue == null) {
            return true;
        }
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(queue);
        synchronized (requests) {
            return requests.isEmpty();
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }
}
