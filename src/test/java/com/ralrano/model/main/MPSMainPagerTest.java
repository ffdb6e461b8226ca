/*
 * Exercises the app's entry and main screens under Robolectric with the stub server. Covered are
 * the launch screen's choice between login and main screen by stored token, and the main screen's
 * tabs, badges, startup service and alarm. Also covered are the version check, intent flags that
 * pick a page, the mine tab's entries and avatar change, the tab adapter's check callback, other
 * packages' tab fragments and the exit dialog on back. started pops the activity queue, so tests
 * that count on a particular start clear the queue beforehand.
 */
package com.ralrano.model.main;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrano.model.flow.MPSFlowPager;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.phone.crtc.R;
import com.ralrano.services.NetStateService;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MPSMainPagerTest extends StubServerTest {

    /**
     * getNextStartedActivity removes the intent it returns, so repeated calls walk the started
     * activities in order. If none is queued it returns null and getComponent throws.
     */
    private static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchWithoutTokenOpensTheLogin() {
        // With no token saved, the launch screen starts the login, finishes, and marks the next
        // main screen as a first visit.
        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        assertEquals(BaseLoginPager.class.getName(), started(flow));
        assertTrue(flow.isFinishing());
        assertTrue(Preferences.getBoolean("is_first_login", false));
    }

    @Test
    public void launchWithTokenChecksItAndOpensTheMainScreen() throws Exception {
        signIn("zhangwei");
        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        assertEquals(MPSMainPager.class.getName(), started(flow));
        // The token check answers asynchronously, so the stored real name is polled for. The main
        // screen is already started before the answer arrives.
        waitFor(() -> "张伟".equals(Preferences.getString("real_name", null)));
        assertEquals("zhangwei", Preferences.getString("account_name", null));
    }

    @Test
    public void mainScreenShowsTheTabsAndSwitchesThem() throws Exception {
        signIn("zhangwei");
        // Marking a first login makes the main screen start its guide and clear the flag. Reading
        // it back with a default of true proves that false was written.
        Preferences.putBoolean("is_first_login", true);
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        assertEquals(MPSMainGuidePager.class.getName(), started(main));
        assertFalse(Preferences.getBoolean("is_first_login", true));
        // Creating the main screen also starts NetStateService and schedules an alarm.
        assertEquals(NetStateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        String[] labels = { "任务", "工具", "发现", "岗位", "我的" };
        int[] tabs = { R.id.tab_task_view, R.id.tab_tool_view, R.id.tab_find_view, R.id.tab_job_view, R.id.tab_mine_view };
        ViewPager pager = (ViewPager) main.findViewById(R.id.tab_viewpager);
        // Tabs are clicked from last to first so that every click moves the pager away from its
        // current page. Clicking tab 0 first would pass with the pager already on page 0.
        for (int i = tabs.length - 1; i >= 0; i--) {
            TextView tab = (TextView) main.findViewById(tabs[i]);
            assertEquals(labels[i], tab.getText().toString());
            tab.performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        ((com.ralrano.listeners.OnCountChangeListener) com.ralrano.model.zhiliao.MPSZhiliaoFragment.listeners.getListener())
                .onCountChanged(2);
        final View toolDot = ((android.view.ViewGroup) main.findViewById(R.id.tab_tool_view).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, toolDot.getVisibility());
        ((TabActionListener) MPSMainPager.listeners.getListener()).onTabTaskCountChanged(3);
        assertEquals("3", ((TextView) ((android.view.ViewGroup) main.findViewById(R.id.tab_task_view).getParent()).getChildAt(1)).getText().toString());

        // a closed Q&A screen leaves the tool tab listening to the next one's unread answers
        Robolectric.buildActivity(MPSZhiLiaoPager.class).setup().destroy();
        ((TabActionListener) MPSMainPager.listeners.getListener()).onTabToolStatusChanged(false);
        Robolectric.buildActivity(MPSZhiLiaoPager.class).setup();
        // Requires both the network going quiet and the dot being visible, so the check waits for
        // the second screen's answers rather than passing early.
        waitFor(() -> networkIdle() && toolDot.getVisibility() == View.VISIBLE);
    }

    @Test
    public void updateCheckKeepsOnlyANewerPublishedVersion() throws Exception {
        signIn("zhangwei");
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        // Startup runs the version check: installed version 1, published version 2, and the update
        // description logged under tag tbp.
        assertEquals(1, Preferences.getInt("current_vercode", 0));
        assertEquals(2, Preferences.getInt("latest_vercode", 0));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("tbp").get(0).msg.contains("UpdateDesc=修复已知问题"));

        // Raising the installed versionCode to 2 makes the published 2 no longer newer. The check
        // then records the current version and leaves latest_vercode unset, read back as the
        // default 0.
        Preferences.remove("latest_vercode");
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
        com.ralrano.utils.GeneralTools.checkAPKVersion(main);
        assertEquals(2, Preferences.getInt("current_vercode", 0));
        assertEquals(0, Preferences.getInt("latest_vercode", 0));
    }

    @Test
    public void openFlagsPickTheTaskPageAndTheQAndA() {
        signIn("zhangwei");
        // With both flags set, the Q&A screen is started over the main screen while the history
        // page is shown inside it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPSMainPager.class)
                .putExtra(MPSMainPager.OPEN_HISTORY, true).putExtra(MPSMainPager.OPEN_ZHILIAO, true);
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class, intent).setup().get();
        assertEquals(MPSZhiLiaoPager.class.getName(), started(main));
        assertTrue(isShown(main, MPSHistoryFragment.class));
        main.changePageFragment("task");
        assertTrue(isShown(main, MPSTaskFragment.class));
        assertFalse(isShown(main, MPSHistoryFragment.class));
    }

    /**
     * The fragment manager keeps hidden fragments, so a page counts as shown only when it is added
     * and not hidden. Returns false when no fragment of the given class matches.
     */
    private static boolean isShown(MPSMainPager main, Class<?> page) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f) && f.isAdded() && !f.isHidden()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mineTabShowsTheUserAndOpensItsScreens() throws Exception {
        signIn("zhangwei");
        Preferences.putString("name", "张伟");
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.tab_mine_view).performClick();
        assertEquals("张伟", ((TextView) main.findViewById(R.id.mine_name)).getText().toString());
        int[] entries = { R.id.mine_profile, R.id.mine_setting, R.id.mine_history, R.id.mine_question };
        String[] screens = { "com.ralrano.model.settings.MPSUserSettingPager", "com.ralrano.model.settings.MPSSettingPager",
                "com.ralrano.model.history.MPSHistoryPager", MPSZhiLiaoPager.class.getName() };
        // Clears the activities started during setup, such as the guide, so the queue holds only
        // the starts caused by the entries.
        shadowOf(main).clearNextStartedActivities();
        // Each entry is clicked and its start popped in turn, pairing entries[i] with screens[i].
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i], started(main));
        }
    }

    @Test
    public void mineTabChangesTheAvatarByGalleryCropAndUpload() throws Exception {
        signIn("zhangwei");
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        // The head layout opens a picker dialog whose gallery button starts an ACTION_PICK intent.
        main.findViewById(R.id.mine_head_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_gallery_btn).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());

        // the picked picture goes to the crop (the host's media store takes no file rows), which writes where asked
        main.startPhotoZoom(android.net.Uri.parse("content://media/external/images/media/7"));
        assertEquals("com.android.camera.action.CROP", shadowOf(main).getNextStartedActivity().getAction());
        // Puts in place by hand the file the crop would write: gikoo_temp.jpg in external storage.
        java.nio.file.Files.write(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "gikoo_temp.jpg").toPath(),
                new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
        // a cancelled crop uploads nothing, though a cropped file lies there
        waitFor(() -> networkIdle());
        main.onActivityResult(2, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(networkIdle());
        // The same request code with RESULT_OK uploads the file. The stored icon becomes an http
        // URL equal to the one the server kept for the account.
        main.onActivityResult(2, android.app.Activity.RESULT_OK, null);
        waitFor(() -> Preferences.getString("icon", "").startsWith("http"));
        assertEquals(Preferences.getString("icon", ""), server.account("zhangwei", null).get("icon").getAsString());
    }

    @Test
    public void fourTabPackageOpensItsMineTab() {
        signIn("zhangwei");
        // This package gives the main screen four tabs, so the mine tab is page 3 rather than 4.
        com.ralrano.app.MPSApplication.instance().getAppConfig().setAppPackageName(com.ralrano.oem.controller.AppConfig.CMATC_PACKAGE);
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        main.findViewById(R.id.tab_mine_view).performClick();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.tab_viewpager)).getCurrentItem());
    }

    @Test
    public void radioTabsTellTheCheckedTab() {
        // A bare activity with five radio buttons and empty fragments tests the adapter apart from
        // the main screen.
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        android.widget.RadioGroup group = new android.widget.RadioGroup(host);
        java.util.List<android.support.v4.app.Fragment> pages = new java.util.ArrayList<>();
        for (int i = 0; i < 5; i++) {
            android.widget.RadioButton tab = new android.widget.RadioButton(host);
            tab.setId(View.generateViewId());
            group.addView(tab);
            pages.add(new android.support.v4.app.Fragment());
        }
        host.setContentView(group);
        com.ralrano.adapters.TabhostFragmentAdapter tabs = new com.ralrano.adapters.TabhostFragmentAdapter(host, pages, android.R.id.content, group);
        java.util.List<Integer> told = new java.util.ArrayList<>();
        // The listener records only the index, so the list shows how many times and with which
        // index the adapter reported. Selecting 3 must report it exactly once.
        tabs.setTabCheckChangedListener((g, id, index) -> told.add(index));
        Preferences.putBoolean("check_member_permisson", true);
        tabs.setSelectFragmentIndex(3);
        assertEquals(java.util.Arrays.asList(3), told);
    }

    @Test
    public void otherPackagesTabsOpenTheirScreens() {
        signIn("zhangwei");
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        android.support.v4.app.Fragment[] tabs = { new TabOpenFragment(), new TabFindFragment(), new TabMineFragment() };
        String[] entries = { "我的收藏", "新闻", "设置" };
        String[] screens = { "com.ralrano.model.openclass.SBCollectionPager", MPSNewsPager.class.getName(),
                "com.ralrano.model.settings.MPSSettingPager" };
        for (int i = 0; i < tabs.length; i++) {
            // commitNow attaches the fragment at once so its view exists for findByText. Each
            // tab's entry must then start its own screen.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs[i]).commitNow();
            findByText(tabs[i].getView(), entries[i]).performClick();
            assertEquals(screens[i], started(host));
        }
    }

    @Test
    public void backAsksBeforeLeaving() {
        signIn("zhangwei");
        MPSMainPager main = Robolectric.buildActivity(MPSMainPager.class).setup().get();
        // After a full back press the exit dialog is showing and the screen stays alive. Only the
        // dialog's confirm button finishes the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        View confirm = findByText(dialog.getWindow().getDecorView(), "确定");
        confirm.performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * Searches depth-first and returns the first TextView, in child order, whose text equals the
     * given text. Returns null when none does.
     */
    private static View findByText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
