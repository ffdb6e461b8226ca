package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.GKUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendQuestionTest extends StubServerTest {

    @Before
    public void allowTheFirstTap() throws Exception {
        Field last = GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    private static void tap(View v) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        v.performClick();
    }

    private static View step(MPSSendQuestionPager pager, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        return pager.getSupportFragmentManager().getFragments().get(index).getView();
    }

    private JsonObject seeded(String list, int id) {
        for (JsonElement e : server.data("zhiliao").getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static File picture(String name) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        return picture;
    }

    private static void pick(MPSSendQuestionPager pager, View frg2, Uri uri) {
        tap(frg2.findViewById(R.id.create_add_file_btn));
        shadowOf(pager).receiveResult(shadowOf(pager).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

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
        pick(pager, reply, Uri.fromFile(picture(name)));
        tap(reply.findViewById(R.id.titlebar_right_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> seeded("answers", answer) != null);
        return seeded("answers", answer).get("content").getAsString();
    }

    @Test
    public void aCharacterTypedBeforeAnOverLongTitleIsDropped() throws Exception {
        signIn("zhangwei");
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
        String img = "见附图\\s*<img src=\"http://127\\.0\\.0\\.1:\\d+/qiniu/\\d+/(\\w+\\.png)\" width=\"100%\"/>\\s*";
        String first = replyWithPicture("道岔 (1).png", 6);
        assertTrue(first, first.matches(img));
        String second = replyWithPicture("道岔 (2).png", 7);
        assertTrue(second, second.matches(img));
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
        pick(pager, reply, Uri.parse("content://media/external/images/media/7"));
        assertEquals("只能选择jpg或png格式的图片", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        pick(pager, reply, Uri.parse("http://127.0.0.1/rail.png"));
        assertEquals("只能选择jpg或png格式的图片", ShadowToast.getTextOfLatestToast());
        assertEquals(once, edit.getText().toString());
    }

    @Test
    public void invitesExpertsPageByPageAndDropsOneAfterARefresh() throws Exception {
        signIn("zhangwei");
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
        PullToRefreshListView refresh = (PullToRefreshListView) step(pager, 1).findViewById(R.id.maven_list_view);
        MPSSendQuestionFragment3 experts = (MPSSendQuestionFragment3) pager.getSupportFragmentManager().getFragments().get(1);
        ListView list = refresh.getRefreshableView();
        final HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        waitFor(() -> networkIdle() && rows.getWrappedAdapter().getCount() == 20);

        // the list rests at its end three times before the next page answers
        refresh.onScroll(list, 0, 21, 21);
        for (int i = 0; i < 3; i++) {
            refresh.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        waitFor(() -> networkIdle() && rows.getWrappedAdapter().getCount() >= 26);
        assertEquals(26, rows.getWrappedAdapter().getCount());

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
