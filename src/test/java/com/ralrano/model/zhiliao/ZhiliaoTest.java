/*
 * Robolectric tests for the question-and-answer screens: the pager with its "mine" and "find"
 * lists, search, question detail, answer detail, and the pager that asks a question or posts a
 * reply in fragment steps. Tests sign in, drive views directly through taps, scroll callbacks,
 * touch events and delivered activity results, then poll with waitFor until list counts or the
 * stub server's "zhiliao" data match. tap() steps the clock before every click, rows() counts only
 * the wrapped adapter's rows, seeded() finds a server record by id under the server's lock,
 * follows() checks user 1001's relations, and step() flushes the main looper before returning a
 * fragment's view.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.model.flow.MPSFlowPager;
import com.ralrano.model.main.MPSZhiLiaoPager;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;
import ralrano.core.component.BadgeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZhiliaoTest extends StubServerTest {

    @Before
    public void allowTheFirstTap() throws Exception {
        // Resets the static last-tap time to -1 in the same way as TaskListTest.forgetLastTap, so
        // the first tap here is not measured against an earlier test.
        Field last = GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    private static void tap(View v) {
        // A one-second clock step before every click keeps taps apart on the clock that the stored
        // tap time is compared with.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        v.performClick();
    }

    private static int rows(ListView list) {
        // ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are
        // added; counting the wrapped adapter excludes those extra views.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private void waitRows(final ListView list, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The adapter may still be null before the first load, so it is checked before
                // rows() casts it; requiring an idle network keeps a late page from changing the
                // count after the wait ends.
                return networkIdle() && list.getAdapter() != null && rows(list) == n;
            }
        });
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView list(View root, int id) {
        // The pull-to-refresh view holds the real ListView, which is where the adapter and item
        // clicks live.
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    private static void clickDialogButton(int id) {
        // Always acts on the most recently shown dialog, so callers use it right after the step
        // that opens one.
        tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private JsonObject seeded(String list, int id) {
        synchronized (server) { // the server adds to its lists while a test waits on them
            for (JsonElement e : server.data("zhiliao").getAsJsonArray(list)) {
                // Ids are compared as ints; null means the record is absent, which tests use to
                // confirm a deletion.
                if (e.getAsJsonObject().get("id").getAsInt() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private boolean follows(int plane) {
        // Walks the whole relations array on every call, so polling with it sees a relation as
        // soon as the server stores it.
        for (JsonElement e : server.data("zhiliao").getAsJsonArray("relations")) {
            JsonObject r = e.getAsJsonObject();
            // User 1001 is the id stored for the signed-in user, as the sign-up record in
            // TaskPagesTest also shows.
            if (r.get("plane").getAsInt() == plane && r.get("user").getAsString().equals("1001")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A depth-first search that returns the first BadgeView met in child order, or null when the
     * tree has none.
     */
    private static BadgeView badge(View v) {
        if (v instanceof BadgeView) {
            return (BadgeView) v;
        }
        // The instanceof test in the loop condition stops the loop at once for leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            BadgeView b = badge(((ViewGroup) v).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void browsesMineAndFindListsWithTheUnreadBadge() throws Exception {
        signIn("zhangwei");
        MPSZhiLiaoPager pager = Robolectric.buildActivity(MPSZhiLiaoPager.class, new Intent()).setup().get();
        View root = pager.getWindow().getDecorView();
        ListView mine = list(root, R.id.mine_refresh_listview);
        // The "mine" list loads three rows, and the unread badge found anywhere in the window
        // shows 2.
        waitRows(mine, 3);
        assertEquals("2", badge(root).getText().toString());

        // The switch button brings up the "find" list, whose first page holds ten rows.
        tap(root.findViewById(R.id.find_switch_btn));
        ListView find = list(root, R.id.find_refresh_listview);
        waitRows(find, 10);
        PullToRefreshListView refresh = (PullToRefreshListView) root.findViewById(R.id.find_refresh_listview);
        // Reports the first visible item as 0 with 12 visible out of 12, so the end of the list is
        // in view; the idle scroll state that follows is what asks for the next page, and the
        // wrapped count grows from 10 to 12.
        refresh.onScroll(find, 0, 12, 12);
        refresh.onScrollStateChanged(find, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitRows(find, 12);

        find.performItemClick(null, 0, 0);
        // getNextStartedActivity returns the intent the row click queued, so the started detail
        // screen and its extra are checked without building it.
        Intent next = shadowOf(pager).getNextStartedActivity();
        assertEquals(MPSZhiLiaoDetailPager.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("dataid", -1));
    }

    @Test
    public void listsFollowTheServerAfterAPauseThatCutAPageLoad() throws Exception {
        signIn("zhangwei");
        // The controller is kept so the same activity can be paused and resumed later in the test.
        ActivityController<MPSZhiLiaoPager> pager = Robolectric.buildActivity(MPSZhiLiaoPager.class, new Intent()).setup();
        View root = pager.get().getWindow().getDecorView();
        ListView mine = list(root, R.id.mine_refresh_listview);
        waitRows(mine, 3);
        tap(root.findViewById(R.id.find_switch_btn));
        ListView find = list(root, R.id.find_refresh_listview);
        waitRows(find, 10);
        PullToRefreshListView refresh = (PullToRefreshListView) root.findViewById(R.id.find_refresh_listview);
        refresh.onScroll(find, 0, 12, 12);
        refresh.onScrollStateChanged(find, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Pausing right after the next-page request, then resuming, must leave the find list at
        // the first page's ten rows; paging again then reaches twelve, so the cut load does not
        // leave the list stuck.
        pager.pause().resume();
        waitRows(find, 10);
        refresh.onScroll(find, 0, 12, 12);
        refresh.onScrollStateChanged(find, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitRows(find, 12);

        // Gson's add replaces the existing member, so the server now reports no followed questions
        // for anyone.
        server.data("zhiliao").add("relations", new JsonArray());
        pager.pause().resume();
        // The resume reloads "mine" from the server, so the list drops to zero rows.
        waitRows(mine, 0);
    }

    @Test
    public void searchesQuestionsAndAsksWithTheWords() throws Exception {
        signIn("zhangwei");
        MPSZhiLiaoSearchPager search = Robolectric.buildActivity(MPSZhiLiaoSearchPager.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.search_input_edit)).setText("隧道");
        tap(search.findViewById(R.id.search_btn));
        final ListView results = (ListView) search.findViewById(R.id.search_list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This list's adapter is read directly, so the count is compared without
                // unwrapping.
                return results.getAdapter().getCount() == 1;
            }
        });
        assertEquals("隧道衬砌裂缝如何判断是否需要处理？", text(results.getAdapter().getView(0, null, results), R.id.title));
        results.performItemClick(null, 0, 0);
        // The only hit is question 2, and its row opens the detail screen with that id.
        assertEquals(2, shadowOf(search).getNextStartedActivity().getIntExtra("dataid", -1));

        tap(search.findViewById(R.id.search_ask_btn));
        Intent ask = shadowOf(search).getNextStartedActivity();
        // The ask button passes the search words on, and the question screen puts them into its
        // title field.
        assertEquals("隧道", ask.getStringExtra("keywords"));
        MPSSendQuestionPager send = Robolectric.buildActivity(MPSSendQuestionPager.class, ask).setup().get();
        assertEquals("隧道", text(send.getWindow().getDecorView(), R.id.question_input_edit));
    }

    @Test
    public void readsAQuestionAndFollowsIt() throws Exception {
        signIn("zhangwei");
        Intent intent = new Intent().putExtra("dataid", 1);
        MPSZhiLiaoDetailPager detail = Robolectric.buildActivity(MPSZhiLiaoDetailPager.class, intent).setup().get();
        View root = detail.getWindow().getDecorView();
        // Two answer rows load for question 1, along with the header's title, expert and asker
        // fields.
        waitRows(list(root, R.id.refresh_listview), 2);
        assertEquals("2个回答", text(root, R.id.tv_title_txt));
        assertEquals("道岔转辙机日常检查要注意哪些项目？", text(root, R.id.tv_header_title));
        assertEquals("赵磊（信号通信）", text(root, R.id.tv_header_gaoshou1));
        assertEquals("李娜", text(root, R.id.tv_header_owner_name));

        // The first tap on the attention icon follows the question, and the test waits until the
        // relation is stored and the latest dialog is no longer showing; the second tap removes
        // the relation.
        tap(root.findViewById(R.id.airplane_attention_img));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return follows(1) && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        tap(root.findViewById(R.id.airplane_attention_img));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !follows(1);
            }
        });
    }

    @Test
    public void showsTheQuestionAsWrittenAndEndsAPullWhileOffline() throws Exception {
        signIn("zhangwei");
        // The seeded content holds a less-than sign, a greater-than sign, a line break and an img
        // tag whose URL has two query fields.
        seeded("questions", 1).addProperty("content",
                "实测电流<5A，>2A，是否正常？\n<img src=\"http://127.0.0.1/a.png?w=1&h=2\" width=\"100%\"/>");
        MPSZhiLiaoDetailPager detail = Robolectric.buildActivity(MPSZhiLiaoDetailPager.class,
                new Intent().putExtra("dataid", 1)).setup().get();
        View root = detail.getWindow().getDecorView();
        waitRows(list(root, R.id.refresh_listview), 2);
        final List<String> pictures = new ArrayList<String>();
        String html = shadowOf((WebView) root.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The ImageGetter records each img source and returns an empty drawable; Html.fromHtml
        // turns the line break into a space and the image into U+FFFC, so the expected string
        // shows the comparison signs survive as text and the URL keeps both query fields.
        String shown = Html.fromHtml(html, source -> {
            pictures.add(source);
            return new ColorDrawable();
        }, null).toString();
        assertEquals("实测电流<5A，>2A，是否正常？ \uFFFC", shown);
        assertEquals("[http://127.0.0.1/a.png?w=1&h=2]", pictures.toString());

        ShadowConnectivityManager net = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // Marks both mobile and Wi-Fi as disconnected, so every network check the screen makes
        // sees no connection.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            net.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    true, NetworkInfo.State.DISCONNECTED));
        }
        PullToRefreshListView refresh = (PullToRefreshListView) root.findViewById(R.id.refresh_listview);
        // A down, a 2000-pixel move and an up event act out a pull-to-refresh gesture on the
        // detail list.
        refresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 2000, 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 2000, 0));
        // With no network the refresh is refused with the common network-disabled toast, and a
        // scroll offset of 0 shows the pulled header went back instead of staying open.
        assertEquals(detail.getString(R.string.common_network_disable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, refresh.getScrollY());
    }

    @Test
    public void opensAnAnswerAndLikesIt() throws Exception {
        signIn("zhangwei");
        Intent intent = new Intent().putExtra("dataid", 1);
        MPSZhiLiaoDetailPager detail = Robolectric.buildActivity(MPSZhiLiaoDetailPager.class, intent).setup().get();
        ListView answers = list(detail.getWindow().getDecorView(), R.id.refresh_listview);
        waitRows(answers, 2);
        // Row position 3 opens another user's answer; position 2, used further down, opens the
        // user's own answer.
        answers.performItemClick(null, 3, 0);
        Intent open = shadowOf(detail).getNextStartedActivity();

        final MPSAnswerDetailPager answer = Robolectric.buildActivity(MPSAnswerDetailPager.class, open).setup().get();
        // The like count starts at "0" and must read "1" after one tap.
        assertEquals("0", text(answer.getWindow().getDecorView(), R.id.tv_answer_owner_count));
        tap(answer.findViewById(R.id.ll_answer_zan));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(answer.getWindow().getDecorView(), R.id.tv_answer_owner_count).equals("1");
            }
        });
        // The server records user 1001 among the approvers of answer 2, and the answer screen sets
        // RESULT_OK for the screen that opened it.
        assertTrue(seeded("answers", 2).getAsJsonArray("approvers").toString().contains("1001"));
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());

        answers.performItemClick(null, 2, 0);
        MPSAnswerDetailPager own = Robolectric.buildActivity(MPSAnswerDetailPager.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        tap(own.findViewById(R.id.ll_answer_zan));
        // Liking one's own answer is refused with a toast.
        assertEquals("不能给自己的回答点赞", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminDeletesAnAnswerAndTheQuestion() throws Exception {
        signIn("lina");
        // Building the flow screen loads the account details, and the test waits until the
        // is_admin preference is stored before opening the question pager.
        Robolectric.buildActivity(MPSFlowPager.class).setup();
        waitFor(() -> Preferences.getBoolean("is_admin", false));
        MPSZhiLiaoPager pager = Robolectric.buildActivity(MPSZhiLiaoPager.class, new Intent()).setup().get();
        View root = pager.getWindow().getDecorView();
        ListView find = list(root, R.id.find_refresh_listview);
        waitRows(find, 10);
        // For this account the pager opens with its title bar hidden.
        assertEquals(View.GONE, root.findViewById(R.id.title_bar).getVisibility());
        find.performItemClick(null, 1, 0);
        Intent intent = shadowOf(pager).getNextStartedActivity();
        // The second find row opens question 2.
        assertEquals(2, intent.getIntExtra("dataid", -1));

        MPSZhiLiaoDetailPager detail = Robolectric.buildActivity(MPSZhiLiaoDetailPager.class, intent).setup().get();
        final ListView answers = list(detail.getWindow().getDecorView(), R.id.refresh_listview);
        waitRows(answers, 2);
        // The long-click listener is called directly on row position 2, then the confirmation is
        // accepted; one answer row remains and answer 3 is gone from the server.
        answers.getOnItemLongClickListener().onItemLongClick(answers, null, 2, 0);
        clickDialogButton(R.id.mps_dialog_positive);
        waitRows(answers, 1);
        assertNull(seeded("answers", 3));

        // For the admin, the attention icon deletes the question after confirmation.
        tap(detail.findViewById(R.id.airplane_attention_img));
        clickDialogButton(R.id.mps_dialog_positive);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seeded("questions", 2) == null;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The detail screen closes once the question is gone.
                return detail.isFinishing();
            }
        });
        // Answer 4 is removed together with its question.
        assertNull(seeded("answers", 4));
    }

    private static View step(MPSSendQuestionPager pager, int index) {
        // Idling the main looper runs pending fragment transactions first, so the returned index
        // reflects the fragments added by the latest tap.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return pager.getSupportFragmentManager().getFragments().get(index).getView();
    }

    @Test
    public void asksAQuestionInThreeSteps() throws Exception {
        signIn("zhangwei");
        MPSSendQuestionPager pager = Robolectric.buildActivity(MPSSendQuestionPager.class, new Intent()).setup().get();
        // Step 0 is the title fragment; its add-expert button becomes visible only after a load,
        // so the test waits for it.
        final View title = step(pager, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.findViewById(R.id.add_maven_btn).getVisibility() == View.VISIBLE;
            }
        });
        ((EditText) title.findViewById(R.id.question_input_edit)).setText("轨道电路分路不良怎么处理？");
        // Adding a description pushes the description fragment at index 1; its right title-bar
        // button returns to the title step.
        tap(title.findViewById(R.id.add_description_btn));
        View description = step(pager, 1);
        ((EditText) description.findViewById(R.id.create_input_edit)).setText("雨天区段出现红光带");
        tap(description.findViewById(R.id.titlebar_right_btn));

        // The expert step comes third here because the description fragment was added first; in
        // invitesExperts it is at index 1.
        tap(title.findViewById(R.id.add_maven_btn));
        ListView mavens = list(step(pager, 2), R.id.maven_list_view);
        // Rows 0 and 3 are chosen from six experts; their ids, 1 and 4, are what the stored
        // question lists as subjects.
        waitRows(mavens, 6);
        mavens.performItemClick(null, 0, 0);
        mavens.performItemClick(null, 3, 0);
        tap(step(pager, 2).findViewById(R.id.titlebar_right_btn));

        tap(title.findViewById(R.id.titlebar_right_btn));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits until question 13 is stored and a dialog has appeared before pressing its
                // positive button.
                return networkIdle() && seeded("questions", 13) != null && ShadowDialog.getLatestDialog() != null;
            }
        });
        clickDialogButton(R.id.mps_dialog_positive);
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        JsonObject asked = seeded("questions", 13);
        assertEquals("轨道电路分路不良怎么处理？", asked.get("title").getAsString());
        assertEquals("雨天区段出现红光带", asked.get("content").getAsString());
        assertEquals("[1,4]", asked.get("subjects").toString());
        // Asking a question also stores a relation, so the asker follows it.
        assertTrue(follows(13));
    }

    @Test
    public void aTitleOverTheLengthLimitIsCutAndRefused() throws Exception {
        signIn("zhangwei");
        // 49 characters plus the two inserted ones would make 51, but only one is kept: the title
        // is cut at 50 characters and the tip reports 0 left.
        String words = new String(new char[49]).replace('\0', '轨');
        MPSSendQuestionPager pager = Robolectric.buildActivity(MPSSendQuestionPager.class,
                new Intent().putExtra("keywords", words)).setup().get();
        View title = step(pager, 0);
        EditText edit = (EditText) title.findViewById(R.id.question_input_edit);
        edit.getText().insert(edit.length(), "道岔");
        assertEquals(words + "道", edit.getText().toString());
        assertEquals("还可以输入0个字", text(title, R.id.input_edit_count_tip));

        // A 51-character title passed in the keywords extra stays whole, so the tip shows -1.
        pager = Robolectric.buildActivity(MPSSendQuestionPager.class,
                new Intent().putExtra("keywords", words + "道岔")).setup().get();
        title = step(pager, 0);
        assertEquals("还可以输入-1个字", text(title, R.id.input_edit_count_tip));
        // Submitting the over-long title raises the error dialog, and no question 13 reaches the
        // server.
        tap(title.findViewById(R.id.titlebar_right_btn));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_message) != null;
            }
        });
        assertEquals("输入的内容有误，请修改后再提交",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_message)).getText().toString());
        assertNull(seeded("questions", 13));
    }

    @Test
    public void repliesWithAnUploadedPicture() throws Exception {
        signIn("zhangwei");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rail.png");
        // A real 64 by 48 PNG is written to the app's cache directory, so the picked file exists
        // on disk.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Reply mode with reply_id 2 makes the pager post an answer to question 2 instead of a new
        // question.
        Intent intent = new Intent().putExtra("reply_mode", true).putExtra("reply_id", 2);
        MPSSendQuestionPager pager = Robolectric.buildActivity(MPSSendQuestionPager.class, intent).setup().get();
        View reply = step(pager, 0);
        EditText edit = (EditText) reply.findViewById(R.id.create_input_edit);
        edit.setText("见附图");
        // The cursor is put at the end, so the picture reference is added after the typed text.
        edit.setSelection(edit.length());
        tap(reply.findViewById(R.id.create_add_file_btn));
        // The add-file tap starts a picker; receiveResult hands back that intent with RESULT_OK
        // and the file URI, as the picker would.
        shadowOf(pager).receiveResult(shadowOf(pager).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertTrue(edit.getText().toString().contains("images/rail.png"));

        tap(reply.findViewById(R.id.titlebar_right_btn));
        // Runs main-looper work queued for the next 300 ms before polling for the stored answer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seeded("answers", 6) != null;
            }
        });
        String html = seeded("answers", 6).get("content").getAsString();
        // The stored HTML keeps the text, then an img tag whose source points at the local server
        // on some port, so the picture is uploaded and not left as a local path.
        assertTrue(html, html.matches("见附图\\s*<img src=\"http://127\\.0\\.0\\.1:\\d+/\\S+\\.png\" width=\"100%\"/>"));
        // plane holds the id of the question the answer belongs to, here 2.
        assertEquals(2, seeded("answers", 6).get("plane").getAsInt());
    }

    /**
     * Writes a 64 by 48 PNG under the given name into the cache directory and returns the file.
     */
    private static File picture(String name) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        return picture;
    }

    private static void pick(MPSSendQuestionPager pager, View frg2, Uri uri) {
        // Taps the add-file button, then delivers the URI as the picker's result.
        tap(frg2.findViewById(R.id.create_add_file_btn));
        shadowOf(pager).receiveResult(shadowOf(pager).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Builds a pager in reply mode for question 2.
     */
    private static MPSSendQuestionPager replyPager() {
        Intent intent = new Intent().putExtra("reply_mode", true).putExtra("reply_id", 2);
        return Robolectric.buildActivity(MPSSendQuestionPager.class, intent).setup().get();
    }

    /** Replies to question 2 with a picture of this name and returns the stored answer's HTML. */
    private String replyWithPicture(String name, final int answer) throws Exception {
        MPSSendQuestionPager pager = replyPager();
        View reply = step(pager, 0);
        EditText edit = (EditText) reply.findViewById(R.id.create_input_edit);
        edit.setText("见附图");
        edit.setSelection(edit.length());
        // The cursor sits at the end, so the picture goes after the text, as in
        // repliesWithAnUploadedPicture.
        pick(pager, reply, Uri.fromFile(picture(name)));
        tap(reply.findViewById(R.id.titlebar_right_btn));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The answer id is passed in because each reply adds one more stored answer.
        waitFor(() -> seeded("answers", answer) != null);
        return seeded("answers", answer).get("content").getAsString();
    }

    @Test
    public void aCharacterTypedBeforeAnOverLongTitleIsDropped() throws Exception {
        signIn("zhangwei");
        // The prefilled title is already 52 characters, over the limit, so a character typed at
        // the start is dropped and the text stays the same.
        String words = new String(new char[52]).replace('\0', '轨');
        MPSSendQuestionPager pager = Robolectric.buildActivity(MPSSendQuestionPager.class,
                new Intent().putExtra("keywords", words)).setup().get();
        EditText edit = (EditText) step(pager, 0).findViewById(R.id.question_input_edit);
        edit.setSelection(0);
        edit.getText().insert(0, "道");
        assertEquals(words, edit.getText().toString());
    }

    @Test
    public void repliesTwiceWithPicturesNamedAsGalleryCopies() throws Exception {
        signIn("zhangwei");
        // The capture group takes the stored file name after qiniu/ and a run of digits; \w+
        // allows only letters, digits and underscores.
        String img = "见附图\\s*<img src=\"http://127\\.0\\.0\\.1:\\d+/qiniu/\\d+/(\\w+\\.png)\" width=\"100%\"/>\\s*";
        String first = replyWithPicture("道岔 (1).png", 6);
        assertTrue(first, first.matches(img));
        String second = replyWithPicture("道岔 (2).png", 7);
        assertTrue(second, second.matches(img));
        // File names with spaces and parentheses are stored under names that match \w+, and the
        // two replies end up with different names.
        assertNotEquals(first.replaceAll(img, "$1"), second.replaceAll(img, "$1"));
    }

    @Test
    public void aPickWithoutAPathIsRefusedAndAddsNoPicture() throws Exception {
        signIn("zhangwei");
        MPSSendQuestionPager pager = replyPager();
        View reply = step(pager, 0);
        EditText edit = (EditText) reply.findViewById(R.id.create_input_edit);
        pick(pager, reply, Uri.fromFile(picture("rail.png")));
        String once = edit.getText().toString();
        // A content URI is refused with the jpg-or-png toast.
        pick(pager, reply, Uri.parse("content://media/external/images/media/7"));
        assertEquals("只能选择jpg或png格式的图片", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next check see a toast raised by the http pick, not the
        // one left by the content pick.
        ShadowToast.reset();
        pick(pager, reply, Uri.parse("http://127.0.0.1/rail.png"));
        assertEquals("只能选择jpg或png格式的图片", ShadowToast.getTextOfLatestToast());
        // Neither refused pick changes the text left by the one accepted picture.
        assertEquals(once, edit.getText().toString());
    }

    @Test
    public void invitesExpertsPageByPageAndDropsOneAfterARefresh() throws Exception {
        signIn("zhangwei");
        // Adds experts 101 to 120; with the six seeded experts that makes 26, so the list needs a
        // second page.
        for (int id = 101; id <= 120; id++) {
            JsonObject expert = new JsonObject();
            expert.addProperty("id", id);
            expert.addProperty("name", "专家" + id);
            server.data("zhiliao").getAsJsonArray("subjects").add(expert);
        }
        MPSSendQuestionPager pager = Robolectric.buildActivity(MPSSendQuestionPager.class, new Intent()).setup().get();
        View title = step(pager, 0);
        waitFor(() -> title.findViewById(R.id.add_maven_btn).getVisibility() == View.VISIBLE);
        ((EditText) title.findViewById(R.id.question_input_edit)).setText("道岔密贴检查怎么做？");
        tap(title.findViewById(R.id.add_maven_btn));
        // Without a description step the expert fragment is the second one, at index 1.
        PullToRefreshListView refresh = (PullToRefreshListView) step(pager, 1).findViewById(R.id.maven_list_view);
        MPSSendQuestionFragment3 experts = (MPSSendQuestionFragment3) pager.getSupportFragmentManager().getFragments().get(1);
        ListView list = refresh.getRefreshableView();
        final HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        // The first page shows 20 experts.
        waitFor(() -> networkIdle() && rows.getWrappedAdapter().getCount() == 20);

        // the list rests at its end three times before the next page answers
        refresh.onScroll(list, 0, 21, 21);
        // Three idle events while at the end must not load the next page more than once, so the
        // count ends at exactly 26.
        for (int i = 0; i < 3; i++) {
            refresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        waitFor(() -> networkIdle() && rows.getWrappedAdapter().getCount() >= 26);
        assertEquals(26, rows.getWrappedAdapter().getCount());

        // Row 0 is picked before the refresh; after the list is back at 20 rows, tapping row 0
        // again unpicks it and row 1 is picked, so the question is stored with only subject 2.
        list.performItemClick(null, 0, 0);
        experts.onRefresh(refresh);
        waitFor(() -> networkIdle() && rows.getWrappedAdapter().getCount() == 20);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        tap(step(pager, 1).findViewById(R.id.titlebar_right_btn));
        tap(title.findViewById(R.id.titlebar_right_btn));
        waitFor(() -> networkIdle() && seeded("questions", 13) != null && ShadowDialog.getLatestDialog() != null);
        assertEquals("[2]", seeded("questions", 13).get("subjects").toString());
    }
}
