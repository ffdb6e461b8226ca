/*
 * Robolectric tests for the screens reached from task items and from the home screen: the task tab
 * badge and history swap, signing up for an activity, watching a live course, and home search.
 * Each test signs in as the same user, builds the activity from an intent holding the ids the list
 * would pass, and polls with waitFor until views or the stub server's "task" data change. item()
 * walks every plan's items to find one by id, so tests can check the status the app reported for
 * it.
 */
package com.ralrano.model.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.livecourse.CoursVideoPager;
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
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class TaskPagesTest extends StubServerTest {

    @Before
    public void signInFirst() throws Exception {
        // Shares TaskListTest's reset of the static last-tap time, so the first tap of each test
        // is not measured against an earlier test's tap.
        TaskListTest.forgetLastTap();
        signIn("zhangwei");
    }

    /**
     * Unlike the dialog helper in TaskListTest, this throws if the view is missing, so a wrong id
     * fails loudly.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A linear search over all plans and their items, comparing ids as strings; the first match is
     * returned, and null when no plan holds the id.
     */
    private JsonObject item(String id) {
        for (JsonElement plan : server.data("task").getAsJsonArray("plans")) {
            for (JsonElement item : plan.getAsJsonObject().getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    @Test
    public void theMainTaskTabCountsThePlansAndSwapsToTheHistory() throws Exception {
        // The display name is stored before the main screen is built, so the screen can read it
        // when it is created.
        com.ralrano.utils.Preferences.putString("name", "张伟");
        com.ralrano.model.main.MPSMainPager main = Robolectric.buildActivity(com.ralrano.model.main.MPSMainPager.class).setup().get();
        // The badge is taken as the second child of the task tab's parent layout, not looked up by
        // id.
        TextView badge = (TextView) ((android.view.ViewGroup) main.findViewById(R.id.tab_task_view).getParent()).getChildAt(1);
        // "3" matches the three ongoing plans the task list shows for this user.
        waitFor(() -> "3".equals(badge.getText().toString()));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        main.findViewById(R.id.title_right_btn).performClick();
        boolean historyShown = false;
        // The |= keeps the flag true once any fragment qualifies; a history fragment only counts
        // if it is both added and not hidden.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            historyShown |= f instanceof com.ralrano.model.history.MPSHistoryFragment && f.isAdded() && !f.isHidden();
        }
        org.junit.Assert.assertTrue(historyShown);
    }

    @Test
    public void signsUpForAnActivityThatIsAudited() throws Exception {
        // The item, plan root and apply-system ids tie the sign-up to item 811 of plan 702.
        Intent intent = new Intent().putExtra("task_id", "811").putExtra("task_root_id", "702").putExtra("apply_system_id", "1201");
        Activity activity = Robolectric.buildActivity(TaskAttendPager.class, intent).setup().get();
        // The title fills in only after the details arrive, so the counts below are read once it
        // is non-empty.
        waitFor(() -> text(activity, R.id.course_title).length() > 0);
        assertEquals("1/30", text(activity, R.id.attend_num));
        assertEquals("我要报名", text(activity, R.id.attend_btn));

        activity.findViewById(R.id.attend_btn).performClick();
        // The first tap only opens a confirmation; the sign-up request is sent when its positive
        // button is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(ralrano.core.R.id.mps_dialog_positive).performClick();
        waitFor(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("审核中", text(activity, R.id.attend_status));
        // While the sign-up is under audit, the button stays shown but no longer takes clicks.
        assertFalse(activity.findViewById(R.id.attend_btn).isClickable());
        // The new record is read at index 1 of the first apply system's list, after the one
        // sign-up that the earlier 1/30 count reflected; it must hold user id 1001 and apply value
        // 100.
        JsonObject record = server.data("task").getAsJsonArray("applysystems").get(0).getAsJsonObject()
                .getAsJsonArray("applies").get(1).getAsJsonObject();
        assertEquals("1001", record.get("ue_id").getAsString());
        assertEquals(100, record.get("apply").getAsInt());
    }

    @Test
    public void watchingALiveCourseFinishesItsItem() throws Exception {
        Intent intent = new Intent().putExtra("task_id", "812").putExtra("task_root_id", "702").putExtra("live_course_id", "1301");
        Activity activity = Robolectric.buildActivity(CoursVideoPager.class, intent).setup().get();
        // The play button becomes enabled once the course details have loaded, so the title is
        // read after that.
        waitFor(() -> activity.findViewById(R.id.cours_video_play).isEnabled());
        assertEquals("冬季行车安全直播课", text(activity, R.id.cours_video_title));
        activity.findViewById(R.id.cours_video_play).performClick();
        // Playing reports progress to the server; the test waits for the stored ratio to reach 100
        // and then expects status 3, the done value also checked for the notice in TaskListTest.
        waitFor(() -> item("812").get("ratio").getAsInt() == 100);
        assertEquals(3, item("812").get("status").getAsInt());
    }

    @Test
    public void searchFindsItemsAndOpensANotice() throws Exception {
        Activity activity = Robolectric.buildActivity(MPSHomeSearchPager.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.search_list);
        ((EditText) activity.findViewById(R.id.search_edit)).setText("冬季");
        // The search runs on tap, not as the text is typed.
        activity.findViewById(R.id.search_btn).performClick();
        waitFor(() -> list.getAdapter().getCount() > 0);
        // a notice and a news item hold the word; the course list is searched by name
        JSONObject first = (JSONObject) list.getAdapter().getItem(0);
        // The results list the notice before the news item.
        assertEquals("notice", first.getString("type"));
        assertEquals("news", ((JSONObject) list.getAdapter().getItem(1)).getString("type"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A null view with position 0 clicks the first result, the notice.
        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActionNoticePager.class.getName(), notice.getComponent().getClassName());
        // The default is true, so the check passes only if the search explicitly opens the notice
        // as read-only.
        assertFalse(notice.getBooleanExtra("notice_editable", true));
    }

    @Test
    public void aCourseFoundOpensItsPlanTaskChapter() throws Exception {
        Activity activity = Robolectric.buildActivity(MPSHomeSearchPager.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.search_list);
        ((EditText) activity.findViewById(R.id.search_edit)).setText("铁路安全");
        activity.findViewById(R.id.search_btn).performClick();
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("course", ((JSONObject) list.getAdapter().getItem(0)).getString("type"));
        // The row is built with a null convert view; item_course_layout holds one child view per
        // chapter, and index 2 is the third chapter.
        android.view.ViewGroup chapters = (android.view.ViewGroup) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.item_course_layout);
        assertEquals("3.岗位作业指导书", ((TextView) chapters.getChildAt(2).findViewById(R.id.chapter_title)).getText().toString());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        chapters.getChildAt(2).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        // The default 0 makes a missing page count fail the check.
        assertEquals(3, preview.getIntExtra("total_page", 0));
        // The preview screen is built from the intent the search started and opens on page 1 of
        // the 3 pages.
        Activity pages = Robolectric.buildActivity(com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager.class, preview).setup().get();
        assertEquals("作业前准备", text(pages, R.id.preview_page_title));
        assertEquals("1/3", text(pages, R.id.preview_page_index));
    }
}
