/* The device stand-in's session (see Device): one Robolectric run that follows the steps. */
package device;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.ralrano.app.MPSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.jpush.android.api.JPushInterface;
import dalvik.system.CloseGuard;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceVideoView.class, DeviceRecorder.class})
public class DeviceSession {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /** For each screen on the stack: the request code it was started for, or -1. */
    private final List<Integer> requests = new ArrayList<Integer>();
    private Toast lastToast;
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
    private final Map<WebView, String> loaded = new WeakHashMap<WebView, String>();

    @Test
    public void run() throws Exception {
        // a device with its storage mounted (course documents are kept there)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // its storage media, media store and player (DeviceMedia)
        DeviceMedia.start();
        // resources the app leaves open are not reported on the screen
        CloseGuard.setEnabled(false);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(launch, 0);
        ComponentName launcher = new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        open(new Intent(launch).setComponent(launcher));
        settle(3000);
        show("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                step(line);
                settle(line.equals("wait") ? 5000 : 1500);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            show(line);
        }
    }

    private void step(String line) throws Exception {
        String[] p = line.split("\\s+", 3);
        String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
        View root = root();
        if (p[0].equals("tap") || p[0].equals("long")) {
            View v = must(find(root, arg), arg);
            touchable(v);
            press(root, v, p[0].equals("tap") ? 0 : 2000);
        } else if (p[0].equals("drag")) {
            Matcher d = Pattern.compile("(.+)\\s+(-?\\d+)\\s+(-?\\d+)").matcher(arg);
            if (!d.matches()) {
                throw new IllegalArgumentException("drag <id name | text> <dx> <dy>");
            }
            View v = must(find(root, d.group(1)), d.group(1));
            int[] at = new int[2];
            v.getLocationInWindow(at);
            at[0] += v.getWidth() / 2;
            at[1] += v.getHeight() / 2;
            drag(root, at[0], at[1], Integer.parseInt(d.group(2)), Integer.parseInt(d.group(3)));
        } else if (p[0].equals("type")) {
            View v = must(find(root, p[1]), p[1]);
            if (!v.isEnabled()) {
                throw new IllegalStateException("not enabled: " + p[1]);
            }
            // typed at the cursor of the emptied field, which stays after the text (as a keyboard leaves it)
            ((EditText) v).setText("");
            ((EditText) v).getText().insert(((EditText) v).getSelectionStart(), p.length > 2 ? p[2] : "");
        } else if (p[0].equals("row")) {
            AdapterView<?> list;
            int pos;
            if (!p[1].matches("\\d+")) {
                // the row of whichever shown list or grid holds the text
                View row = must(rowOf(root, arg), "a row showing " + arg);
                list = (AdapterView<?>) row.getParent();
                pos = list.getPositionForView(row);
            } else {
                list = (AdapterView<?>) (p.length > 2 ? must(find(root, p[2]), p[2]) : must(firstList(root), "a list"));
                pos = Integer.parseInt(p[1]);
            }
            View child = list.getChildAt(pos - list.getFirstVisiblePosition());
            if (child != null && child.isClickable()) {
                press(root, child, 0); // a row that takes the press itself
            } else {
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
            }
        } else if (p[0].equals("back")) {
            Dialog d = dialogOf(root);
            if (d != null) {
                // A showing dialog gets onBackPressed directly, rather than a back key dispatched
                // through its window.
                d.onBackPressed();
            } else {
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (root == top().getWindow().getDecorView()) {
                        top().dispatchKeyEvent(key);
                    } else {
                        root.dispatchKeyEvent(key); // a popup
                    }
                }
            }
        } else if (p[0].equals("push")) {
            Context app = RuntimeEnvironment.getApplication();
            if (JPushInterface.isPushStopped(app)) {
                System.out.println("  (push is stopped: nothing arrives)");
                return;
            }
            // the device tells the app which screen is in front
            List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
            if (!stack.isEmpty()) {
                ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
                front.topActivity = top().getComponentName();
                tasks.add(front);
            }
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
            // An opened notification arrives only as this broadcast: nothing is posted to the
            // notification shade or tapped, and no push service takes part.
            app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                    .putExtra(JPushInterface.EXTRA_EXTRA, arg));
        } else if (p[0].equals("alarm")) {
            Context app = RuntimeEnvironment.getApplication();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = must(alarms.peekNextScheduledAlarm(), "an armed alarm");
            boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            long wait = alarm.getTriggerAtMs() - (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime());
            if (wait > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
            }
            // Only the next armed alarm fires, with the clock moved up to its time if that lies
            // ahead. Any later alarms stay armed.
            alarms.fireAlarm(alarm);
        } else if (p[0].equals("png")) {
            View v = root;
            Bitmap bitmap = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
            // Only the top window is drawn, so a dialog's picture lacks the screen behind it,
            // unlike a screenshot on Android.
            v.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(arg);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } else if (!p[0].equals("wait")) {
            throw new IllegalArgumentException("unknown step: " + p[0]);
        }
    }

    /**
     * A finger on the view's middle, brought on screen first as a finger scrolls to it: down on the
     * window there, held for holdMillis, then up; the window's views route the touch.
     */
    private void press(View window, View v, long holdMillis) throws Exception {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(Math.max(holdMillis, 50));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger put down on the window at x, y, moved by dx, dy in small steps, then lifted. */
    private void drag(View window, int x, int y, int dx, int dy) throws Exception {
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            settle(16);
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static <T> T must(T v, String what) {
        if (v == null) {
            throw new IllegalStateException("not on screen: " + what);
        }
        return v;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The window on top: the top screen's last shown window (a dialog or a popup) still showing, else its own. */
    private View root() {
        View root = top().getWindow().getDecorView();
        for (View w : windows()) {
            if (w.getVisibility() == View.VISIBLE && owner(w) == top() && w != top().getWindow().getDecorView()) {
                root = w;
            }
        }
        return root;
    }

    /** Every window the app has on screen, in the order they were shown. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<View>((List<View>) views.get(global));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen a window belongs to. */
    private Activity owner(View window) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getWindow().getDecorView() == window) {
                return c.get();
            }
        }
        Context context = window.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The showing dialog whose window this is, if any. */
    private static Dialog dialogOf(View window) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow().getDecorView() == window) {
                return d;
            }
        }
        return null;
    }

    /** A closed screen's dialogs and popups close with it. */
    private void closeWindows(Activity closed) {
        for (View w : windows()) {
            if (w != closed.getWindow().getDecorView() && owner(w) == closed) {
                Dialog d = dialogOf(w);
                if (d != null) {
                    d.dismiss();
                } else {
                    closed.getWindowManager().removeViewImmediate(w);
                }
            }
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        if (!stack.isEmpty() && !top().isFinishing()) {
            // The screen below is only paused, never stopped, unlike Android, which stops a screen
            // that a full-screen one covers. So on return it is only resumed.
            stack.get(stack.size() - 1).pause();
        }
        stack.add(c);
        requests.add(-1);
        c.setup();
    }

    /**
     * Runs the app for millis of its own clock, task by task, whatever the wall clock: the main
     * looper, started screens, finished screens. While a request of the app is unanswered, or its
     * answer not yet taken, the app's clock stands and the step waits for it.
     */
    private void settle(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null) {
                ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null
                        : shadowOf(top()).getNextStartedActivityForResult();
                // Only intents naming a component of the app's own package open a screen. Each is
                // pushed as a new screen whatever its intent flags or launch mode, unlike Android.
                // Any other intent is answered by DeviceApps only when it was started for a
                // result, and is otherwise dropped.
                if (next.getComponent() != null && isOurs(next)) {
                    open(next);
                    requests.set(requests.size() - 1, forResult != null && forResult.intent.filterEquals(next) ? forResult.requestCode : -1);
                } else if (forResult != null && forResult.intent.filterEquals(next)) {
                    DeviceApps.answer(stack.get(stack.size() - 1), next);
                }
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    stack.remove(i);
                    int request = requests.remove(i);
                    closeWindows(c.get());
                    if (!c.get().isDestroyed()) {
                        c.pause().stop().destroy();
                    }
                    // A result reaches the screen below only when the finished screen was on top
                    // and had been started for a result.
                    if (request >= 0 && i > 0 && i == stack.size()) {
                        shadowOf(stack.get(i - 1).get()).receiveResult(c.get().getIntent(),
                                shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                    if (i == stack.size() && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).resume();
                    }
                }
            }
            if (stack.isEmpty()) {
                return;
            }
            for (ActivityController<? extends Activity> c : stack) {
                loadPages(c.get().getWindow().getDecorView());
            }
            DeviceMedia.surfaces(top().getWindow().getDecorView());
            if (waiting()) {
                Thread.sleep(5);
                continue;
            }
            long now = SystemClock.uptimeMillis();
            long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            if (due == 0 || due > now) { // no answer came in meanwhile
                if (now >= end) {
                    return;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(due == 0 ? end : due, end) - now));
            }
        }
    }

    /**
     * Whether the app waits for the stub server or other work of its own: a request in Volley's
     * queue (until its answer is taken), or a thread of the app's at work (an upload, a download).
     */
    private static boolean waiting() throws Exception {
        Field f = MPSApplication.class.getDeclaredField("volleyRequestQueue");
        f.setAccessible(true);
        RequestQueue queue = (RequestQueue) f.get(null);
        if (queue != null) {
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(queue);
            synchronized (requests) {
                if (!requests.isEmpty()) {
                    return true;
                }
            }
        }
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            Thread t = threads[i];
            if (t != Thread.currentThread() && t.getContextClassLoader() == Thread.currentThread().getContextClassLoader()
                    && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /** Robolectric's WebView loads nothing: a page asked for ends here, failed where its host is unknown. */
    private void loadPages(View v) {
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(loaded.get(web)) && !url.startsWith("javascript:")) {
                loaded.put(web, url);
                WebViewClient client = shadowOf(web).getWebViewClient();
                try {
                    // Only the host is looked up; no page is fetched, so the client never sees an
                    // HTTP error.
                    InetAddress.getByName(Uri.parse(url).getHost());
                } catch (Exception e) {
                    if (client != null) {
                        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
                    }
                }
                if (shadowOf(web).getWebChromeClient() != null) {
                    shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
                }
                if (client != null) {
                    // onPageStarted is never called, and onPageFinished follows even a failed host
                    // lookup. A WebView on Android first reports the start of a load.
                    client.onPageFinished(web, url);
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                loadPages(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static boolean isOurs(Intent intent) {
        return intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    private void show(String step) {
        System.out.println("== " + step);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (notified.add(n)) {
                System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        if (stack.isEmpty()) {
            System.out.println("[no screen: the app has closed]");
            return;
        }
        System.out.println("[" + top().getClass().getSimpleName() + "]");
        List<String> texts = new ArrayList<String>();
        collect(top().getWindow().getDecorView(), texts);
        System.out.println("  " + String.join(" | ", texts));
        View window = root();
        if (window != top().getWindow().getDecorView()) {
            List<String> dialog = new ArrayList<String>();
            collect(window, dialog);
            System.out.println("  dialog: " + String.join(" | ", dialog));
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != lastToast) {
            lastToast = t;
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                texts.add(t.toString().trim().replace('\n', ' '));
            }
        }
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
            // the text of the HTML it was given, tags removed
            String t = Html.fromHtml(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data).toString();
            t = t.replaceAll("[\\s\uFFFC]+", " ").trim();
            if (t.length() > 0) {
                texts.add(t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // a pager shows only its current page
                if (!(g instanceof ViewPager) || g.getChildAt(i).getLeft() == g.getScrollX()) {
                    collect(g.getChildAt(i), texts);
                }
            }
        }
    }

    /** A view by id name, else the first view showing exactly this text (or as hint). */
    private static View find(View root, String key) {
        int id = root.getResources().getIdentifier(key, "id", RuntimeEnvironment.getApplication().getPackageName());
        View v = id != 0 ? shown(root, id, null) : null;
        return v != null ? v : shown(root, 0, key);
    }

    /** The first shown view (visible, on a pager's current page) with this id, else showing this text (or as hint). */
    private static View shown(View v, int id, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (id != 0 ? v.getId() == id : v instanceof TextView && (text.equals(String.valueOf(((TextView) v).getText()).trim())
                || text.equals(String.valueOf(((TextView) v).getHint())))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = g instanceof ViewPager && g.getChildAt(i).getLeft() != g.getScrollX() ? null
                        : shown(g.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Checks that a finger on the view is taken: by itself or a parent that is clickable, long-clickable or listens to touches, and enabled. */
    private static void touchable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable() || p.isLongClickable() || shadowOf(p).getOnTouchListener() != null) {
                if (!p.isEnabled()) {
                    throw new IllegalStateException("not enabled: left alone");
                }
                return;
            }
        }
        throw new IllegalStateException("takes no press: left alone");
    }

    /** The row of a shown list or grid that holds a view showing the text (of the innermost such list), or null. */
    private static View rowOf(View v, String text) {
        if (v.getVisibility() != View.VISIBLE || !(v instanceof ViewGroup)) {
            return null;
        }
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            View row = g instanceof ViewPager && c.getLeft() != g.getScrollX() ? null : rowOf(c, text);
            if (row == null && g instanceof AdapterView && shown(c, 0, text) != null) {
                row = c;
            }
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private static AdapterView<?> firstList(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AdapterView<?> found = firstList(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
