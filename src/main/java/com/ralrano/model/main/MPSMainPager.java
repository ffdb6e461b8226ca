/*
 * Runs the app's main tab screen: a ViewPager of fragments under a row of DynamicTabView
 * indicators, whose set and order depend on which package constant matches AppConfig.getPackage().
 * The lists mTabs and mTabIndicators are filled side by side, and the click and swipe handlers
 * read both by the same index, so tab alpha and page alpha stay in step. The activity also starts
 * NetStateService, schedules a daily alarm, and receives badge updates through the static
 * listeners proxy. It also runs an avatar flow: a camera or gallery result is cropped to a temp
 * file, an upload token is fetched, the file is uploaded, and the new icon URL is sent by PUT
 * before the mine fragments are told. A back press asks for confirmation before it stops the
 * service and finishes.
 */
package com.ralrano.model.main;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.adapters.helper.FragmentViewPagerAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.listeners.OnThemeChangeListener;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.receivers.AlarmsReceiver;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.DynamicTabView;
import com.ralrano.views.SettingUserView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 应用各个tab主界面程序类，进行配置tab页面
 */
public class MPSMainPager extends BaseActivity implements View.OnClickListener,
        TabActionListener {

    public static final String TAG = MPSMainPager.class.getSimpleName();

    /**
     * Created with TAG in onCreate. Both avatar requests go through it, and cancelling the wait
     * dialog cancels its requests.
     */
    private VolleyRequestHelper mRequestHelper;
    private FragmentViewPagerAdapter mAdapter;
    private ViewPager mViewPager;

    private LinearLayout mTabsContainer;
    private TabOpenFragment mOpenFragment;
    private TabCRTCWebFragment mJobFragment;
    private TabToolFragment mToolFragment;
    private TabFindFragment mFindFragment;
    private TabMineFragment mMineFragment;
    private MPSTaskFragment mTaskFragment;
    private MPSHistoryFragment mHistoryFragment;
    private MPSNewsFragment mNewsFragment;
    private DynamicTabView mTabOpen;
    private DynamicTabView mTabJob;
    private DynamicTabView mTabTool;
    private DynamicTabView mTabFind;
    private DynamicTabView mTabMine;
    private DynamicTabView mTabTask;
    private DynamicTabView mTabNews;

    /**
     * Pages in pager order. Index i must be the page under indicator i, because onClick and
     * onExtraPageScrolled read both lists by the same position.
     */
    private List<Fragment> mTabs = new ArrayList<Fragment>();
    /**
     * Indicators in on-screen order, added in the same branch and order as the pages in mTabs.
     */
    private List<DynamicTabView> mTabIndicators = new ArrayList<DynamicTabView>();

    /**
     * Intent extra keys read in onCreate. OPEN_HISTORY puts the history fragment in the task slot,
     * and either flag makes the task tab current at start.
     */
    public static final String OPEN_HISTORY = "open_history_flag";
    public static final String OPEN_TASK = "open_task_flag";

    boolean mShouldOpenHistory;
    boolean mShouldOpenTask;
    /**
     * Shown while an avatar upload runs. Its cancel callback cancels pending requests through
     * mRequestHelper.
     */
    private MPSWaitDialog mDialog;

    /**
     * Created in initViews but only attached to a tab view when a status or count callback first
     * shows them.
     */
    private BadgeView mTaskBadge, mFindBadge, mNewsBadge, mToolBadge;

    /**
     * Static proxy that this activity joins as a TabActionListener in initViews. onDestroy calls
     * removeAllListeners on it.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(
            OnThemeChangeListener.class, TabActionListener.class);

    /**
     * Static list of notice ids; the only thing this class does with it is clear it in onDestroy.
     */
    public static List<String> mHasSubmitCommentNoticeIds = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The three open flags are read before initViews because it uses the history and task
        // flags to pick the pages and the start tab.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mps_new_main_pager);
        mShouldOpenHistory = getIntent().getBooleanExtra(OPEN_HISTORY, false);
        mShouldOpenTask = getIntent().getBooleanExtra(OPEN_TASK, false);
        mShouldOpenZhiliao = getIntent().getBooleanExtra(OPEN_ZHILIAO, false);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        // Removes every fragment the manager already holds, such as ones restored from saved
        // state, so only the fresh instances made in initViews are handed to the adapter;
        // commitAllowingStateLoss lets this commit run even after state has been saved.
        FragmentTransaction transcation = getSupportFragmentManager()
                .beginTransaction();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fg = fragments.get(i);
                transcation.remove(fg);
            }
        }
        transcation.commitAllowingStateLoss();
        initViews();
        // 新版本首次进入显示功能引导
        if (Preferences.getBoolean("is_first_login", false)) {
            // The flag is cleared before the guide opens, so the guide shows once each time the
            // stored flag is true.
            Preferences.putBoolean("is_first_login", false);
            startActivity(new Intent(this, MPSMainGuidePager.class));
        }
        // Opens the MPSZhiLiaoPager screen on top of this one when the launching intent set
        // OPEN_ZHILIAO.
        if (mShouldOpenZhiliao) {
            startActivity(new Intent(this, MPSZhiLiaoPager.class));
        }
    }

    private void initViews() {
        // 注册监听
        listeners.addListener(this);
        mTaskBadge = new BadgeView(this);
        mToolBadge = new BadgeView(this);
        mFindBadge = new BadgeView(this);
        mNewsBadge = new BadgeView(this);
        Intent startIntent = new Intent(this, NetStateService.class);
        // The service is stopped only from the back-press confirmation in onKeyDown.
        startService(startIntent);
        /* 检测更新 */
        GeneralTools.checkAPKVersion(this);

        GeneralTools.initPush(this);
        setAlarmData();
        // onResume shows this layer only for HOMEINNS_PACKAGE when the stored version code is
        // behind the latest one. Tapping it only shows the update toast.
        mPermissionLimitedLayer = findViewById(R.id.permission_limited_layer);
        mPermissionLimitedLayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(MPSMainPager.this,
                        "请更新至最新版本，此版本已限制使用！", Toast.LENGTH_SHORT).show();

            }
        });
        mViewPager = (ViewPager) findViewById(R.id.tab_viewpager);
        mTabsContainer = (LinearLayout) findViewById(R.id.tab_container);

        mTabNews = (DynamicTabView) findViewById(R.id.tab_news_view);
        mTabTask = (DynamicTabView) findViewById(R.id.tab_task_view);
        mTabTool = (DynamicTabView) findViewById(R.id.tab_tool_view);
        mTabFind = (DynamicTabView) findViewById(R.id.tab_find_view);
        mTabMine = (DynamicTabView) findViewById(R.id.tab_mine_view);
        mTabOpen = (DynamicTabView) findViewById(R.id.tab_open_view);
        mTabJob = (DynamicTabView) findViewById(R.id.tab_job_view);

        mTabNews.setOnClickListener(this);
        mTabTask.setOnClickListener(this);
        mTabTool.setOnClickListener(this);
        mTabFind.setOnClickListener(this);
        mTabMine.setOnClickListener(this);
        mTabOpen.setOnClickListener(this);
        mTabJob.setOnClickListener(this);

        // All eight fragments are built here whatever the package; each branch below adds only
        // some of them to mTabs.
        mTaskFragment = (MPSTaskFragment) Fragment.instantiate(this,
                MPSTaskFragment.class.getCanonicalName());
        mHistoryFragment = (MPSHistoryFragment) Fragment.instantiate(this,
                MPSHistoryFragment.class.getCanonicalName());
        mToolFragment = (TabToolFragment) Fragment.instantiate(this,
                TabToolFragment.class.getCanonicalName());
        mFindFragment = (TabFindFragment) Fragment.instantiate(this,
                TabFindFragment.class.getCanonicalName());
        mMineFragment = (TabMineFragment) Fragment.instantiate(this,
                TabMineFragment.class.getCanonicalName());
        mNewsFragment = (MPSNewsFragment) Fragment.instantiate(this,
                MPSNewsFragment.class.getCanonicalName());
        mOpenFragment = (TabOpenFragment) Fragment.instantiate(this,
                TabOpenFragment.class.getCanonicalName());
        mJobFragment = (TabCRTCWebFragment) Fragment.instantiate(this,
                TabCRTCWebFragment.class.getCanonicalName());

        // The tab views come from the layout and are re-added in package order, so the on-screen
        // order matches mTabIndicators.
        mTabsContainer.removeAllViews();
        if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
            mTabsContainer.addView(mTabNews);
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabNews);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);

            mTabs.add(mNewsFragment);
            // The second page is history instead of task when OPEN_HISTORY was set, while the task
            // indicator still sits above it.
            mTabs.add(mShouldOpenHistory ? mHistoryFragment : mTaskFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);

            // Relabels the task tab with menu_task in this layout.
            mTabTask.updateTabText(getString(ralrano.core.R.string.menu_task));

        } else if (AppConfig.CMATC_PACKAGE.equals(AppConfig.getPackage())) {
            mTabsContainer.addView(mTabOpen);
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabOpen);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabMine);

            mTabs.add(mOpenFragment);
            mTabs.add(mShouldOpenHistory ? mHistoryFragment : mTaskFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mMineFragment);
        } else if (AppConfig.MANULA_PACKAGE.equals(AppConfig.getPackage())) {
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabOpen);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabOpen);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);

            mTabs.add(mShouldOpenHistory ? mHistoryFragment : mTaskFragment);
            mTabs.add(mOpenFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
        } else if (AppConfig.KOOKO_PACKAGE.equals(AppConfig.getPackage())) {
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);

            mTabs.add(mToolFragment);
            mTabs.add(mShouldOpenHistory ? mHistoryFragment : mTaskFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
        } else if (AppConfig.PORTQHD_PACKAGE.equals(AppConfig.getPackage())) {
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabOpen);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabOpen);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);

            mTabs.add(mShouldOpenHistory ? mHistoryFragment : mTaskFragment);
            mTabs.add(mOpenFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
            // This layout relabels the open tab with tab_book and the task tab with menu_task.
            mTabOpen.updateTabText(getString(R.string.tab_book));
            mTabTask.updateTabText(getString(ralrano.core.R.string.menu_task));
        } else if (AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())) {
            // CRTC relabels four tabs. Its third indicator, the find view, is paired with
            // mNewsFragment, and its last page is a new TabMineCRTCFragment that no field keeps.
            mTabTask.updateTabText(getString(R.string.tab_task_crtc));
            mTabTool.updateTabText(getString(R.string.tab_tool_crtc));
            mTabFind.updateTabText(getString(R.string.tab_find_crtc));
            mTabMine.updateTabText(getString(R.string.tab_mine_crtc));
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabJob);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabJob);
            mTabIndicators.add(mTabMine);
            mTabs.add(mShouldOpenHistory ? mHistoryFragment : mTaskFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mNewsFragment);
            mTabs.add(mJobFragment);
            mTabs.add(Fragment.instantiate(this,
                    TabMineCRTCFragment.class.getCanonicalName()));
        } else {
            // The default layout always uses mTaskFragment even when OPEN_HISTORY is set; the
            // start-tab code below still moves to the task tab.
            mTabsContainer.addView(mTabTask);
            mTabsContainer.addView(mTabTool);
            mTabsContainer.addView(mTabFind);
            mTabsContainer.addView(mTabMine);
            mTabIndicators.add(mTabTask);
            mTabIndicators.add(mTabTool);
            mTabIndicators.add(mTabFind);
            mTabIndicators.add(mTabMine);

            mTabs.add(mTaskFragment);
            mTabs.add(mToolFragment);
            mTabs.add(mFindFragment);
            mTabs.add(mMineFragment);
        }
        // The first indicator starts fully opaque. The others keep their starting alpha until
        // resetOtherTabs runs.
        mTabIndicators.get(0).updateTabAlpha(1.0f);
        // The limit keeps every page alive; with 5 tabs it is 4. Each fragment's view then exists
        // when the scroll and click handlers call getView().setAlpha on it.
        mViewPager.setOffscreenPageLimit(mTabIndicators.size() - 1);
        mAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(),
                mViewPager, mTabs);
        mAdapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {

            @Override
            public void onExtraPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // Offset 0 is skipped, so position + 1 is read only while a next page is being
                // revealed. Example: at position 1 with offset 0.25, indicator and page 1 get
                // alpha 0.75 and indicator and page 2 get 0.25.
                if (positionOffset > 0.0f) {
                    DynamicTabView left = mTabIndicators.get(position);
                    DynamicTabView right = mTabIndicators.get(position + 1);
                    left.updateTabAlpha(1.0f - positionOffset);
                    right.updateTabAlpha(positionOffset);

                    Fragment frg = mTabs.get(position);
                    Fragment nextFrg = mTabs.get(position + 1);
                    frg.getView().setAlpha(1.0f - positionOffset);
                    nextFrg.getView().setAlpha(positionOffset);
                }
            }
        });
        /* 需要打开任务或历史时切换到任务tab */
        if (mShouldOpenTask || mShouldOpenHistory) {
            // Clears every indicator, then lights only the task tab. Every package branch adds
            // mTabTask, so indexOf never returns -1 here.
            resetOtherTabs();
            int index = mTabIndicators.indexOf(mTabTask);// 当前索引
            mTabIndicators.get(index).updateTabAlpha(1.0f);
            mViewPager.setCurrentItem(index);
        } else {
            mTabIndicators.get(0).updateTabAlpha(1.0f);
        }
    }

    /**
     * 修改pageFragment
     * 
     * @param param
     */
    public void changePageFragment(String param) {
        // Replaces whatever page is in the task tab's slot. Params other than "task" and "history"
        // change nothing.
        int index = mTabIndicators.indexOf(mTabTask);
        if ("task".equals(param)) {
            mAdapter.changePageFragment(index, mTaskFragment);
        } else if ("history".equals(param)) {
            mAdapter.changePageFragment(index, mHistoryFragment);
        }
    }
    
    

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with JPushInterface.onPause in onPause.
        JPushInterface.onResume(this);
        if (AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
            // Both codes default to 0, so the layer stays hidden when neither is stored. Example:
            // current 12 and latest 13 shows the layer; 13 and 13 hides it.
            int curVersion = Preferences.getInt("current_vercode", 0);
            int latestVersion = Preferences.getInt("latest_vercode", 0);
            if (curVersion < latestVersion) {
                mPermissionLimitedLayer.setVisibility(View.VISIBLE);
            } else {
                mPermissionLimitedLayer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Every listener on the static proxy is dropped and the static notice id list is emptied,
        // so neither outlives this screen.
        super.onDestroy();
        // 取消监听器
        listeners.removeAllListeners();
        // 清除评论数据
        mHasSubmitCommentNoticeIds.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled; repeats from a held key go to super. Returning
        // true consumes the key, so the screen closes only through the confirm button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSMainPager.this);
            builder.setTitle(ralrano.core.R.string.login_out_title);
            builder.setMessage(ralrano.core.R.string.login_out_message);
            builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
                    new MPSAlertInterface.PositiveClickListener() {

                        @Override
                        public void onPositiveClick(Dialog dialog) {
                            dialog.dismiss();

                            // Resets the application-wide guide flag before the service is stopped
                            // and the activity finished.
                            MPSApplication.hasShowSuperGuide = false;
                            Intent startIntent = new Intent(MPSMainPager.this,
                                    NetStateService.class);

                            stopService(startIntent);

                            MPSMainPager.this.finish();
                        }
                    });
            builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
            builder.create().show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private View mPermissionLimitedLayer;

    private void setAlarmData() {
        // The alarm time is stored as minutes after midnight. Example: 1290 gives hour 21 and
        // minute 30. When nothing is stored (-1), 21 * 60 = 1260 is saved, which is 21:00.
        int myAlarmClock = Preferences.getInt("my_alarm_id", -1);
        AlarmManager alarmManager;
        int hour, min;
        if (myAlarmClock != -1) {
            hour = myAlarmClock / 60;
            min = myAlarmClock % 60;
        } else {
            Preferences.putInt("my_alarm_id", 21 * 60);
            hour = 21;
            min = 00;
        }

        // Builds today's date at the chosen hour and minute, with seconds and milliseconds zeroed.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time already past today moves to tomorrow. Example: at 22:10 with a 21:00 target, the
        // alarm fires at 21:00 the next day.
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            c.add(Calendar.DATE, 1);
        }

        // Any earlier alarm for the same broadcast is cancelled first, so each run of setAlarmData
        // leaves one pending alarm.
        removeAlarmManager(MPSMainPager.this);

        Intent intent = new Intent(AlarmsReceiver.ACTION_ALARM_RECEIVER);
        // Request code 0 and flags 0 match removeAlarmManager exactly, which is what lets
        // AlarmManager.cancel find this PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // A one-shot RTC_WAKEUP alarm that can wake the device. It is rescheduled each time
        // initViews runs, which is once per onCreate.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                pendingIntent);
    }

    /**
     * Builds the same broadcast PendingIntent as setAlarmData, using this activity as the context,
     * so cancel drops the alarm scheduled there.
     */
    public void removeAlarmManager(Context context) {
        Intent intent = new Intent(AlarmsReceiver.ACTION_ALARM_RECEIVER);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 取消警报
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onClick(View v) {
        // Only views in mTabIndicators are handled. Tapping the tab that is already current does
        // nothing.
        if (v != null && mTabIndicators.contains(v)) {
            int index = mTabIndicators.indexOf(v);
            if (index != mViewPager.getCurrentItem()) {
                resetOtherTabs();
                mTabIndicators.get(index).updateTabAlpha(1.0f);
                // Restores the page to full alpha, since a swipe can leave its view partly faded.
                mTabs.get(index).getView().setAlpha(1.0f);
                // false jumps straight to the page with no smooth scroll.
                mViewPager.setCurrentItem(index, false);// 滚动到第几个界面
                // Picking the task tab always puts mTaskFragment back in its slot, undoing a
                // history swap.
                if (v == mTabTask) {
                    changePageFragment("task");
                }
            }
        }
    }

    private void resetOtherTabs() {
        for (int i = 0; i < mTabIndicators.size(); i++) {
            // Every indicator is set to 0, including the one about to be picked; callers then
            // raise the chosen one to 1.0.
            mTabIndicators.get(i).updateTabAlpha(0);
        }
    }

    @Override
    public void onTabTaskCountChanged(int count) {
        mTaskBadge.setBadgeCount(count);
        // The right margin puts the badge at the icon's right edge. Example: tab 120 px, icon 48
        // px, radius 8 px gives (120 - 48) / 2 - 8 = 28 px.
        int tabWidth = mTabTask.getWidth();
        int tabIconWidth = mTabTask.getIconWidth();
        int badgeRadius = mTaskBadge.getBadgeRadius();
        // The count badge sits 2 px from the top; the dot badges below use 10 px.
        int topPxMargin = 2;
        int rightPxMargin = (int) ((tabWidth - tabIconWidth)
                / 2.0f - badgeRadius);
        mTaskBadge.setBadgePxMargin(0, topPxMargin, rightPxMargin, 0);
        mTaskBadge.setTargetView(mTabTask);
    }

    @Override
    public void onTabToolStatusChanged(boolean flag) {
        // false hides the dot. true shows a small dot and places it the same way as the task
        // badge, with a 10 px top margin.
        if (!flag) {
            mToolBadge.setVisibility(View.GONE);
        } else {
            mToolBadge.setBadgeDot(BadgeView.DotType.SMALL);

            int tabWidth = mTabTool.getWidth();
            int tabIconWidth = mTabTool.getIconWidth();
            int badgeRadius = mTaskBadge.getBadgeRadius();
            int topPxMargin = 10;
            int rightPxMargin = (int) ((tabWidth - tabIconWidth)
                    / 2.0f - badgeRadius);
            mToolBadge.setBadgePxMargin(0, topPxMargin, rightPxMargin, 0);
            mToolBadge.setTargetView(mTabTool);
        }
    }

    @Override
    public void onTabFindStatusChanged(boolean flag) {
        // Same show-or-hide pattern as the tool badge, applied to the find tab.
        if (!flag) {
            mFindBadge.setVisibility(View.GONE);
        } else {
            mFindBadge.setBadgeDot(BadgeView.DotType.SMALL);
            int tabWidth = mTabFind.getWidth();
            int tabIconWidth = mTabFind.getIconWidth();
            int badgeRadius = mTaskBadge.getBadgeRadius();
            int topPxMargin = 10;
            int rightPxMargin = (int) ((tabWidth - tabIconWidth)
                    / 2.0f - badgeRadius);
            mFindBadge.setBadgePxMargin(0, topPxMargin, rightPxMargin, 0);
            mFindBadge.setTargetView(mTabFind);
        }
    }

    @Override
    public void onTabNewsStatusChanged(boolean flag) {
        // Same pattern for the news tab, except its radius comes from mNewsBadge itself.
        if (!flag) {
            mNewsBadge.setVisibility(View.GONE);
        } else {
            mNewsBadge.setBadgeDot(BadgeView.DotType.SMALL);
            int tabWidth = mTabNews.getWidth();
            int tabIconWidth = mTabNews.getIconWidth();
            int badgeRadius = mNewsBadge.getBadgeRadius();
            int topPxMargin = 10;
            int rightPxMargin = (int) ((tabWidth - tabIconWidth)
                    / 2.0f - badgeRadius);
            mNewsBadge.setBadgePxMargin(0, topPxMargin, rightPxMargin, 0);
            mNewsBadge.setTargetView(mTabNews);
        }
    }

    public static final String OPEN_ZHILIAO = "open_zhiliao_flag";
    boolean mShouldOpenZhiliao;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera and gallery results both become content Uris and go to cropping. A crop
        // result uploads the cropped file. Any other request code is passed to super.
        switch (requestCode) {
        case REQUEST_CODE_CAMERA: {
            // The camera result carries no data here; the photo Uri is read from
            // SettingUserView.getPhotoUri() instead.
            if (resultCode == RESULT_OK && SettingUserView.getPhotoUri() != null) {
                startPhotoZoom(GeneralTools.getImageContentUri(this,
                        SettingUserView.getPhotoUri()));
            }
        }
            break;
        case REQUEST_CODE_GALLERY: {
            if (resultCode == RESULT_OK && data != null) {

                startPhotoZoom(GeneralTools.getImageContentUri(this,
                        data.getData()));
            }
        }
            break;
        case REQUEST_CODE_CROP:
            // IMAGE_FILE_LOCATION was set by startPhotoZoom. The exists check skips the upload
            // when the crop returned OK but wrote no file.
            File mImageFile = new File(IMAGE_FILE_LOCATION);
            if (resultCode == RESULT_OK && mImageFile.exists()) {
                uploadHeadImg(IMAGE_FILE_LOCATION);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * MIME type given to the crop intent along with the source Uri.
     */
    private final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Set by each startPhotoZoom call and read again when the crop result returns.
     */
    private String IMAGE_FILE_LOCATION;
    /**
     * Request codes 0, 1 and 2 choose the branch in onActivityResult.
     */
    private static final int REQUEST_CODE_CAMERA = 0;
    private static final int REQUEST_CODE_GALLERY = 1;
    private static final int REQUEST_CODE_CROP = 2;

    /**
     * 裁剪相机或相册获取的图片
     * 
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
        // A fixed file in the external storage root, so each crop overwrites the last one.
        IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/gikoo_temp.jpg";
        File mImageFile = new File(IMAGE_FILE_LOCATION);
        Uri mcUri = Uri.fromFile(mImageFile);

        // Asks an external crop activity for a 1:1 square at 256 x 256, scaled, saved as JPEG to
        // mcUri rather than returned as a bitmap; the REQUEST_CODE_CROP branch then reads the
        // file.
        Intent i = new Intent("com.android.camera.action.CROP");

        i.setDataAndType(uri, IMAGE_UNSPECIFIED);
        i.putExtra("crop", "true");
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        i.putExtra("outputX", 256);
        i.putExtra("outputY", 256);
        i.putExtra("scale", true);
        // 是否返回bitmap对象
        i.putExtra("return-data", false);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mcUri);
        i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        i.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(i, REQUEST_CODE_CROP);
    }

    /**
     * 上传头像
     * 
     * @param localHeadPath
     */
    private void uploadHeadImg(final String localHeadPath) {
        // The dialog stays up through the whole chain: token fetch, upload and PUT. Each failure
        // path dismisses it, and on success submitHeadImg's callbacks do.
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject result) {
                // The upload token is detail.token. A null result or a missing detail object
                // counts as a failed token fetch.
                if (result != null && result.optJSONObject("detail") != null) {
                    String token = result.optJSONObject("detail").optString(
                            "token");
                    // The extension keeps its dot. Example: a path ending in "gikoo_temp.jpg"
                    // gives ".jpg".
                    final String extensionName = localHeadPath
                            .substring(localHeadPath.lastIndexOf("."));
                    // The remote key is the MD5 string of the user token plus the current millis,
                    // followed by the extension, so each upload gets a new name.
                    final String keyName = EncryptUtil
                            .getMD5String(AppConfig.getToken() + System.currentTimeMillis()) + extensionName;
                    QiNiuUploadHelper uploadHelper = QiNiuUploadHelper
                            .getInstance();
                    // Start and progress callbacks do nothing. Error and cancel both dismiss the
                    // dialog and toast upload_image_failed.
                    uploadHelper.upload(localHeadPath, keyName, token, new QiNiuUploadHelper.UploadCallback() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(int progress) {
                        }

                        @Override
                        public void onError() {
                            mDialog.dismiss();
                            Toast.makeText(MPSMainPager.this,
                                    ralrano.core.R.string.upload_image_failed,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled() {
                            mDialog.dismiss();
                            Toast.makeText(MPSMainPager.this,
                                    ralrano.core.R.string.upload_image_failed,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCompletion(String path) {
                            // A non-empty remote path goes to submitHeadImg with the dialog still
                            // showing; an empty path is handled like a failed upload.
                            if (!GeneralTools.isEmpty(path)) {
                                submitHeadImg(path);
                            } else {
                                mDialog.dismiss();
                                Toast.makeText(MPSMainPager.this,
                                        ralrano.core.R.string.upload_image_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    mDialog.dismiss();
                    GeneralTools.showToast(MPSMainPager.this,
                            ralrano.core.R.string.super_get_upload_failed);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // 返回错误表示获取上传凭证失败
                mDialog.dismiss();
                GeneralTools.showToast(MPSMainPager.this,
                        ralrano.core.R.string.super_get_upload_failed);
            }
        };
        // GET for the upload token with a 180 * 1000 = 180000 ms (180 s) timeout.
        mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "util/uptoken/",
                180 * 1000, true, success, error);
    }

    private void submitHeadImg(String photoUrl) {

        // The stored ue_id names the user record in the PUT URL; if it is not stored, an empty
        // string is used.
        String ue_id = Preferences.getString("ue_id", "");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("icon", photoUrl);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject result) {
                // The dialog is dismissed first, so it closes whether or not a result came back.
                mDialog.dismiss();
                if (result != null) {
                    // The returned icon is stored in Preferences, then passed to whichever mine
                    // fragment listeners are present; a null listener is skipped.
                    String icon = result.optString("icon");
                    Preferences.putString("icon", icon);
                    OnHeadChangeListener mineListener = (OnHeadChangeListener) TabMineFragment.listeners
                            .getListener();
                    if (mineListener != null) {
                        mineListener.onHeadChanged(icon);
                    }
                    OnHeadChangeListener mineListenerCRTC = (OnHeadChangeListener) TabMineCRTCFragment.listeners
                            .getListener();
                    if (mineListenerCRTC != null) {
                        mineListenerCRTC.onHeadChanged(icon);
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed PUT only closes the dialog; no toast is shown.
                mDialog.dismiss();
            }
        };

        // PUT of the icon URL to the user record, with the same 180-second timeout as the token
        // request.
        mRequestHelper.getJSONObject4Put(AppConfig.getHost() + "user/userex/"
                + ue_id + "/", params, 180 * 1000, true, success, error);
    }

}
