/*
 * Robolectric tests for the home task list, run against the stub server as one signed-in user.
 * Before each test, openList clears the stored last-tap time, signs in, builds the list activity
 * and waits until the expandable list has at least one plan group. Each test then taps a child row
 * built by child() and checks the dialog it raises, the activity it starts, or the data the server
 * holds afterwards. TaskPagesTest also calls forgetLastTap, because the stored time outlives a
 * single test.
 */
package com.ralrano.model.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrano.model.exam.MPSCRTCExamPager;
import com.ralrano.model.home.MPSHomeAllTaskPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskListTest extends StubServerTest {

    /**
     * Rebuilt by openList before every test, so no test sees another's screen.
     */
    private MPSHomeAllTaskPager activity;
    /**
     * The ExpandableListView found under android.R.id.list; groups are plans and children are
     * their items.
     */
    private ExpandableListView list;

    /** GKUtils keeps the last tap time across tests, while each test's clock starts anew. */
    static void forgetLastTap() throws Exception {
        // The field is static, so setLong below takes null as its target object.
        java.lang.reflect.Field last = com.ralrano.utils.GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    @Before
    public void openList() throws Exception {
        // Runs before signIn and before the activity is built, so the first tap of this test is
        // measured against -1 and not against a time left by an earlier test.
        forgetLastTap();
        signIn("zhangwei");
        activity = Robolectric.buildActivity(MPSHomeAllTaskPager.class).setup().get();
        list = (ExpandableListView) activity.findViewById(android.R.id.list);
        // Polls until the first load has produced a group, so the tests can index groups 0 to 2
        // without racing the request.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
    }

    private View child(int group, int child) {
        // Moves the shadow clock a second forward before every child is built and clicked, so
        // consecutive taps are spaced apart on the clock the tap time is compared with.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Passing null as the convert view makes the adapter inflate a fresh row with its click
        // handling bound to this group and child, so the test clicks a view the adapter has just
        // built.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A missing view yields an empty string, so an assertion reports a text mismatch instead
        // of failing with a NullPointerException.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void showsTheOngoingPlansWithTheirItems() throws Exception {
        // the finished plan (703) and the other user's plan are not listed; newest update first
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        // Group entries are org.json JSONObjects, so the plan's fields are read with getString.
        JSONObject first = (JSONObject) list.getExpandableListAdapter().getGroup(0);
        assertEquals("供电段技能提升计划", first.getString("name"));
        assertEquals(6, list.getExpandableListAdapter().getChildrenCount(0));
        // Group 1's first child is a course chapter; the title is read from the freshly built row
        // view.
        assertEquals("安全规程概述", ((TextView) child(1, 0).findViewById(R.id.task_child_title)).getText().toString());
    }

    @Test
    public void aTurnedScreenShowsOneTaskList() throws Exception {
        // recreate() destroys and rebuilds the activity as a screen rotation would; the check
        // below passes only if exactly one fragment is held afterwards.
        MPSHomeAllTaskPager turned = Robolectric.buildActivity(MPSHomeAllTaskPager.class).setup().recreate().get();
        // Waits for every pending request to settle first, so a fragment added by a late reply
        // would also be counted.
        waitFor(() -> networkIdle());
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anItemAfterAnUnfinishedOneGivesTheOrderControlAlert() throws Exception {
        // plan 701 keeps order: its notice comes after the exam, not passed yet
        child(1, 2).performClick();
        // The alert is shown without starting anything, so the message must name the earlier exam
        // that blocks this item.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请先完成前面的任务,《安全规程考试》.", text(dialog, ralrano.core.R.id.mps_dialog_message));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anExamAsksToStartAndOpensTheExamScreen() throws Exception {
        child(1, 1).performClick();
        // The title is checked as well, because the exam prompt appears only after a request and
        // an earlier dialog could still be the latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && "考试提示".equals(text(ShadowDialog.getLatestDialog(), ralrano.core.R.id.mps_dialog_title)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, ralrano.core.R.id.mps_dialog_message).contains("你有3次考试机会"));
        // Confirming is what starts the exam screen; nothing is started while the prompt is open.
        dialog.findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MPSCRTCExamPager.class.getName(), intent.getComponent().getClassName());
        // -1 is the fallback, so a missing extra fails the check instead of matching 0; the
        // "result" extra carries the exam id as a string.
        assertEquals(0, intent.getIntExtra("exam_filter_type", -1));
        assertEquals("5001", intent.getStringExtra("result"));
    }

    @Test
    public void aCourseChapterOpensItsDocument() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        child(1, 0).performClick();
        // peekNextStartedActivity leaves the intent queued, so the wait does not consume the
        // intent that getNextStartedActivity reads below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.ralrano.model.media.MPSPDFPager.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void aPlanTaskChapterOpensItsPages() throws Exception {
        child(2, 0).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager.class.getName(), intent.getComponent().getClassName());
        // The default 0 makes a missing page count fail the check.
        assertEquals(3, intent.getIntExtra("total_page", 0));
    }

    @Test
    public void aNoticeIsReadAndAnsweredAndTheListFollows() throws Exception {
        child(0, 4).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActionNoticePager.class.getName(), intent.getComponent().getClassName());
        // The notice screen is built from the very intent the list started, so it reads only the
        // extras the list passed.
        Activity notice = Robolectric.buildActivity(ActionNoticePager.class, intent).setup().get();
        assertEquals("关于开展冬季安全大检查的通知", ((TextView) notice.findViewById(R.id.act_notice_title)).getText().toString());

        // Each tap on the notice screen is preceded by a clock step, like the taps made through
        // child().
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        notice.findViewById(R.id.act_notice_write_btn).performClick();
        Dialog write = ShadowDialog.getLatestDialog();
        ((EditText) write.findViewById(R.id.dialog_input_edit)).setText("已完成检查，无隐患。");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        write.findViewById(R.id.dialog_done_btn).performClick();
        waitFor(() -> "回复已发送".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful reply the write button is gone, so the same notice cannot be answered
        // twice from this screen.
        assertEquals(View.GONE, notice.findViewById(R.id.act_notice_write_btn).getVisibility());
        // The reply is read back from the server's task data: the first comment of the first
        // notice must hold the typed text.
        JsonObject reply = server.data("task").getAsJsonArray("notices").get(0).getAsJsonObject()
                .getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("已完成检查，无隐患。", reply.get("content").getAsString());
        // the task list reloads that plan: the notice is done
        waitFor(() -> ((JSONObject) list.getExpandableListAdapter().getChild(0, 4)).optInt("status") == 3);
    }
}
