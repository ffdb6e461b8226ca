/*
 * Robolectric tests for the learning-record screen, an expandable list of records (groups) and
 * their items (children) loaded page by page from the stub server. They cover paging and category
 * filtering, the cached list shown when the server is down and kept per user, favourites read from
 * the cache database, and which screen or dialog each record and item opens. open builds
 * MPSHistoryPager and waits for an expected group count. The tap helpers move the system clock a
 * second ahead first, so the double-tap guard reset in signInFirst never drops a tap.
 */
package com.ralrano.model.history;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.exam.MPSCRTCExamPager;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.persistence.CacheConfig;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.GKUtils;
import com.ralrano.views.TaskCategoryView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MPSHistoryFragmentTest extends StubServerTest {

    private ActivityController<MPSHistoryPager> controller;
    private MPSHistoryPager pager;

    @Before
    public void signInFirst() throws Exception {
        signIn("zhangwei");
        // Reflection with a null target resets the static last-click time, which would otherwise
        // carry over from an earlier test.
        Field last = GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
    }

    private void open(final int groups) throws Exception {
        controller = Robolectric.buildActivity(MPSHistoryPager.class, new Intent()).setup();
        pager = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the screen sets it, so it is checked before the group
                // count is read.
                return list().getExpandableListAdapter() != null && list().getExpandableListAdapter().getGroupCount() == groups;
            }
        });
    }

    private ExpandableListView list() {
        return ((PullToRefreshExpandableListView) pager.findViewById(R.id.refreshExpandList)).getRefreshableView();
    }

    /** Scrolls to the end and waits for the next page. */
    private void loadMore() throws Exception {
        // The pager's first fragment is the history list that receives the scroll calls.
        MPSHistoryFragment fragment = (MPSHistoryFragment) pager.getSupportFragmentManager().getFragments().get(0);
        final int before = list().getExpandableListAdapter().getGroupCount();
        // Reporting the last item as visible and then an idle scroll state tells the fragment the
        // end is reached. The wait ends once the group count grows, e.g. from 8 to 11.
        fragment.onScroll(list(), 0, list().getCount(), list().getCount());
        fragment.onScrollStateChanged(list(), ExpandableListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getExpandableListAdapter().getGroupCount() > before;
            }
        });
    }

    private String text(int id) {
        return ((TextView) pager.findViewById(id)).getText().toString();
    }

    private void tap(View v) {
        // One second on the clock keeps each tap outside the double-tap interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        v.performClick();
    }

    /** Taps the record with this name (a group row). */
    private void tapRecord(String name) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        for (int i = 0; i < list().getExpandableListAdapter().getGroupCount(); i++) {
            if (((JSONObject) list().getExpandableListAdapter().getGroup(i)).optString("name").equals(name)) {
                // The click goes to the flat position of group i, which differs from i once
                // earlier groups are expanded; i is passed as the id.
                list().performItemClick(null, list().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), i);
                return;
            }
        }
        throw new AssertionError("no record " + name);
    }

    /** Taps the first item of the record with this name (a child row, as the adapter makes it). */
    private void tapItem(String name, int child) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        for (int i = 0; i < list().getExpandableListAdapter().getGroupCount(); i++) {
            if (((JSONObject) list().getExpandableListAdapter().getGroup(i)).optString("name").equals(name)) {
                // The adapter tags each child row with its group and child index; the test asserts
                // both tags before clicking the row.
                View row = list().getExpandableListAdapter().getChildView(i, child, false, null, list());
                assertEquals(i, row.getTag(R.id.tag_group));
                assertEquals(child, row.getTag(R.id.tag_child));
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no record " + name);
    }

    private String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Reads the message of the latest dialog, which must be showing.
        return ((TextView) d.findViewById(R.id.mps_dialog_message)).getText().toString();
    }

    private Intent next(Class<?> target) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes the next started activity, so the first screen started after the
                // tap is the one checked against target.
                found[0] = shadowOf(pager).getNextStartedActivity();
                return found[0] != null;
            }
        });
        assertEquals(target.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    @Test
    public void recordsShowPageFilterAndComeBackFromTheCache() throws Exception {
        open(8);
        assertEquals("学习记录", text(R.id.task_title_dropdown_btn));
        // the task list's finished plan, then the seeded records
        assertEquals("接触网入门（已完成）", ((JSONObject) list().getExpandableListAdapter().getGroup(0)).optString("name"));
        // scrolled to the end: the next page
        loadMore();
        // The second page adds three records, 8 to 11.
        assertEquals(11, list().getExpandableListAdapter().getGroupCount());

        // one category (with its sub-category)
        tap(pager.findViewById(R.id.task_title_dropdown_btn));
        // The category list is the first child of the TaskCategoryView that the dropdown puts into
        // contain_layout.
        ListView categories = (ListView) ((TaskCategoryView) ((ViewGroup) pager.findViewById(R.id.contain_layout)).getChildAt(0)).getChildAt(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return categories.getCount() == 3;
            }
        });
        // Row 2 is 技能提升; choosing it renames the title and narrows the list to four records.
        categories.performItemClick(null, 2, 2);
        assertEquals("技能提升", text(R.id.task_title_dropdown_btn));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getExpandableListAdapter().getGroupCount() == 4;
            }
        });

        // the list left is cached and shown next time, also when the refresh fails; back closes the screen
        controller.pause().stop().destroy();
        server.stop();
        controller = Robolectric.buildActivity(MPSHistoryPager.class, new Intent()).setup();
        pager = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "网络错误，请稍后重试".equals(((TextView) list().getEmptyView().findViewById(R.id.emptyViewDes)).getText().toString());
            }
        });
        // With the server stopped, the refresh fails, yet the four filtered records come back from
        // the cache beside the network error text.
        assertEquals(4, list().getExpandableListAdapter().getGroupCount());
        pager.onBackPressed();
        assertTrue(pager.isFinishing());

        // another user signed in later in the same process gets none of them
        controller.pause().stop().destroy();
        signIn("lina");
        controller = Robolectric.buildActivity(MPSHistoryPager.class, new Intent()).setup();
        pager = controller.get();
        waitFor(() -> list().getExpandableListAdapter() != null);
        assertEquals(0, list().getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void categoriesAnsweredAfterTheScreenClosedAreDropped() throws Exception {
        // the server answers (it waits for its data) only once the screen is closed
        synchronized (server) {
            Robolectric.buildActivity(MPSHistoryPager.class, new Intent()).setup().pause().stop().destroy();
        }
        // There is no assertion: the test passes when the late category answer reaches the
        // destroyed screen without throwing.
        waitFor(() -> networkIdle());
    }

    @Test
    public void favouritesComeFromTheCacheDb() throws Exception {
        open(8);
        // The right title button switches to favourites. With none stored, the list is empty, the
        // button reads 全部 and the empty view says 暂无收藏.
        tap(pager.findViewById(R.id.title_right_btn));
        assertEquals(0, list().getExpandableListAdapter().getGroupCount());
        assertEquals("全部", text(R.id.title_right_btn));
        assertEquals(View.VISIBLE, list().getEmptyView().getVisibility());
        assertEquals("暂无收藏", ((TextView) list().getEmptyView().findViewById(R.id.emptyViewDes)).getText().toString());
        // back on the screen (from another one) the favourites stay
        controller.pause().resume();
        waitFor(() -> networkIdle());
        assertEquals(0, list().getExpandableListAdapter().getGroupCount());

        // A second tap switches back to all records and their eight groups.
        tap(pager.findViewById(R.id.title_right_btn));
        assertEquals("我的收藏", text(R.id.title_right_btn));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getExpandableListAdapter().getGroupCount() == 8;
            }
        });

        // The eighth record is copied into the favourites table with its task, its JSON and the
        // user id column set to 1001.
        JSONObject record = (JSONObject) list().getExpandableListAdapter().getGroup(7);
        ContentValues row = new ContentValues();
        row.put(CacheConfig.HISTORY_FAVORITE_UE_ID, "1001");
        row.put(CacheConfig.HISTORY_FAVORITE_TASK, record.optString("task"));
        row.put(CacheConfig.HISTORY_FAVORITE_JSON, record.toString());
        // no screen of this build adds favourites: one is put in the app's own connection
        Field db = CacheDBManager.class.getDeclaredField("mDb");
        db.setAccessible(true);
        ((SQLiteDatabase) db.get(AppConfig.getDBManager())).insert(CacheConfig.HISTORY_FAVORITE_TABLE, null, row);
        // Switching to favourites again reads the table, so exactly that record is listed.
        tap(pager.findViewById(R.id.title_right_btn));
        assertEquals(1, list().getExpandableListAdapter().getGroupCount());
        assertEquals(record.optString("name"), ((JSONObject) list().getExpandableListAdapter().getGroup(0)).optString("name"));
    }

    @Test
    public void recordsOpenByTheirType() throws Exception {
        open(8);
        tapRecord("班组安全隐患排查");
        Intent intent = next(MPSMobileTaskDetailPager.class);
        // Records opened from history are passed as not editable.
        assertFalse(intent.getBooleanExtra("mCanEdit", true));
        MPSMobileTaskDetailPager detail = Robolectric.buildActivity(MPSMobileTaskDetailPager.class, intent).setup().get();
        assertEquals("发现道口警示灯损坏一处，已报修并设置临时警示。", ((TextView) detail.findViewById(R.id.mobile_task_answer)).getText().toString());

        tapRecord("安全知识闯关");
        intent = next(SuperCreateHtmlSeePager.class);
        assertEquals(server.baseUrl() + "lightapp/1501/", intent.getStringExtra("html_url"));
        SuperCreateHtmlSeePager page = Robolectric.buildActivity(SuperCreateHtmlSeePager.class, intent).setup().get();
        assertEquals(server.baseUrl() + "lightapp/1501/", shadowOf((android.webkit.WebView) page.findViewById(R.id.html_see_webview)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.html_see_share_btn).getVisibility());

        tapRecord("2025年职业道德教育");
        // An expired task shows an alert instead of opening a screen.
        assertEquals("该任务已失效", alertMessage());

        tapRecord("2025年安全生产岗位培训");
        // A training plan record expands in place as group 1 instead of opening a screen.
        assertTrue(list().isGroupExpanded(1));
    }

    @Test
    public void itemsOpenTheirScreens() throws Exception {
        open(8);
        loadMore();
        tapItem("2025年安全生产岗位培训", 0);
        // The exam item first shows its pass mark. The negative press leads to the answers screen
        // with type 2 and result 5003.
        assertEquals("及格分：60", alertMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.mps_dialog_negative).performClick();
        Intent answers = next(MPSCRTCExamPager.class);
        assertEquals(2, answers.getIntExtra("exam_filter_type", 0));
        assertEquals("5003", answers.getStringExtra("result"));
        tapItem("接触网检修理论考试", 0);
        // An exam still awaiting grading only shows a notice.
        assertEquals("试卷正在批阅中，暂无成绩", alertMessage());

        tapItem("2025年安全生产岗位培训", 1);
        // The plan's second item opens the same exam screen with type 3.
        assertEquals(3, next(MPSCRTCExamPager.class).getIntExtra("exam_filter_type", 0));
        tapItem("接触网实操技能培训班", 0);
        assertEquals("1201", next(TaskAttendPager.class).getStringExtra("apply_system_id"));
        tapItem("冬季行车安全直播", 0);
        assertEquals("1301", next(CoursVideoPager.class).getStringExtra("live_course_id"));
        tapItem("冬季安全大检查", 0);
        assertFalse(next(ActionNoticePager.class).getBooleanExtra("notice_editable", true));
    }

    @Test
    public void anExamItemWithoutItsContentTellsThereIsNoData() throws Exception {
        open(8);
        // the record as a server sends it without the exam's content
        ((JSONObject) list().getExpandableListAdapter().getGroup(1)).optJSONArray("content").optJSONObject(0).remove("content");
        tapItem("2025年安全生产岗位培训", 0);
        // Without the content object, a toast appears and no screen opens.
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onTheTaskTabBackGoesToTheTaskList() throws Exception {
        // OPEN_HISTORY makes the main screen show the history fragment, which is then found by
        // type among the manager's fragments.
        Intent intent = new Intent().putExtra(MPSMainPager.OPEN_HISTORY, true);
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class, intent).setup().get();
        MPSHistoryFragment history = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MPSHistoryFragment) {
                history = (MPSHistoryFragment) f;
            }
        }
        final ExpandableListView records = ((PullToRefreshExpandableListView) history.getView().findViewById(R.id.refreshExpandList)).getRefreshableView();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return records.getExpandableListAdapter() != null && records.getExpandableListAdapter().getGroupCount() == 8;
            }
        });
        tap(history.getView().findViewById(R.id.titlebar_back_btn));
        // Hidden or removed both count as leaving the history tab.
        assertTrue(history.isHidden() || !history.isAdded());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MPSTaskFragment) {
                assertTrue(f.isAdded() && !f.isHidden());
                // its list loads before the test ends
                final Field loading = MPSTaskFragment.class.getDeclaredField("mIsLoading");
                loading.setAccessible(true);
                final Fragment task = f;
                waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // mIsLoading is read by reflection until the task list's request has
                        // finished.
                        return !loading.getBoolean(task);
                    }
                });
            }
        }
    }
}
