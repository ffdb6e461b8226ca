/* The device stand-in's session (see Device): one Robolectric run that follows the steps. */
package device;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSession {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /** For each screen on the stack: the request code it was started for, or -1. */
    private final List<Integer> requests = new ArrayList<Integer>();
    private Toast lastToast;
    private final java.util.Map<WebView, String> loaded = new java.util.WeakHashMap<WebView, String>();

    @Test
    public void run() throws Exception {
        // a device with its storage mounted (course documents are kept there)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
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
        if (p[0].equals("tap")) {
            must(find(root, arg), arg).performClick();
        } else if (p[0].equals("long")) {
            must(find(root, arg), arg).performLongClick();
        } else if (p[0].equals("type")) {
            ((EditText) must(find(root, p[1]), p[1])).setText(p.length > 2 ? p[2] : "");
        } else if (p[0].equals("row")) {
            AdapterView<?> list = firstList(root);
            if (list == null) {
                throw new IllegalStateException("no list on screen");
            }
            int pos = rowOf(list, arg);
            View child = list.getChildAt(pos - list.getFirstVisiblePosition());
            list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
        } else if (p[0].equals("back")) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                d.onBackPressed();
            } else {
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (p[0].equals("png")) {
            View v = root;
            Bitmap bitmap = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(arg);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } else if (!p[0].equals("wait")) {
            throw new IllegalArgumentException("unknown step: " + p[0]);
        }
    }

    private static View must(View v, String what) {
        if (v == null) {
            throw new IllegalStateException("not on screen: " + what);
        }
        return v;
    }

    private int rowOf(AdapterView<?> list, String arg) {
        if (arg.matches("\\d+")) {
            return Integer.parseInt(arg);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), arg) != null) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new IllegalStateException("no row shows " + arg);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The window on top: a showing dialog's, else the top screen's. */
    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            return d.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        stack.add(c);
        requests.add(-1);
        c.setup();
    }

    /** Runs the app for a while: the main looper, started screens, finished screens. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null) {
                ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null
                        : shadowOf(top()).getNextStartedActivityForResult();
                if (next.getComponent() != null && isOurs(next)) {
                    open(next);
                    requests.set(requests.size() - 1, forResult != null && forResult.intent.filterEquals(next) ? forResult.requestCode : -1);
                }
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    stack.remove(i);
                    int request = requests.remove(i);
                    if (!c.get().isDestroyed()) {
                        c.pause().stop().destroy();
                    }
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
            Thread.sleep(20);
        }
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
                    java.net.InetAddress.getByName(Uri.parse(url).getHost());
                } catch (Exception e) {
                    if (client != null) {
                        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
                    }
                }
                if (shadowOf(web).getWebChromeClient() != null) {
                    shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
                }
                if (client != null) {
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
        if (stack.isEmpty()) {
            System.out.println("[no screen: the app has closed]");
            return;
        }
        System.out.println("[" + top().getClass().getSimpleName() + "]");
        List<String> texts = new ArrayList<String>();
        collect(top().getWindow().getDecorView(), texts);
        System.out.println("  " + String.join(" | ", texts));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            List<String> dialog = new ArrayList<String>();
            collect(d.getWindow().getDecorView(), dialog);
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
        if (id != 0) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return byText(root, key);
    }

    private static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && (text.equals(String.valueOf(((TextView) v).getText()).trim())
                || text.equals(String.valueOf(((TextView) v).getHint())))) {
            return clickable(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = g instanceof ViewPager && g.getChildAt(i).getLeft() != g.getScrollX() ? null
                        : byText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view itself when it takes clicks, else its nearest clicking parent. */
    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) {
                return p;
            }
        }
        return v;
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
