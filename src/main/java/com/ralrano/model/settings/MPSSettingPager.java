/*
 * Hosts the settings screens inside one ViewFlipper and moves between the main page and its
 * sub-pages. Clicks on the main view slide forward to child 2 or 3. Back clicks on those
 * sub-pages, and the hardware back key, slide back to child 0. goBack picks its action from the
 * child currently shown: it either returns to child 0 or finishes the activity with a custom exit
 * transition.
 */
package com.ralrano.model.settings;

import android.os.Bundle;
import android.widget.ViewFlipper;

import com.ralrano.app.BaseActivity;
import com.ralrano.phone.crtc.R;
import com.ralrano.views.SettingAboutView;
import com.ralrano.views.SettingMainView;
import com.ralrano.views.SettingMoreView;

public class MPSSettingPager extends BaseActivity {

    public static final String TAG = MPSSettingPager.class.getSimpleName();

    /**
     * These values are passed straight to ViewFlipper.setDisplayedChild, so each must match the
     * position of its page among the flipper's children.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_MORE = 2;
    private static final int PAGE_ABOUT = 3;

    private ViewFlipper mViewFlipper;
    private SettingMainView mMainView;
    private SettingMoreView mMoreView;
    private SettingAboutView mAboutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mine_setting_pager);

        this.initViews();
    }

    private void initViews() {

        // The page views are looked up after setContentView, so the layout must contain these ids.
        // The listeners below call methods on them without null checks.
        mViewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);

        mMainView = (SettingMainView) this.findViewById(R.id.main_root_layout);
        mMoreView = (SettingMoreView) this.findViewById(R.id.more_root_layout);
        mAboutView = (SettingAboutView) this.findViewById(R.id.about_root_layout);

        /**
         *  主栏目菜单项响应事件
         */
        mMainView.setOnMainComponentClickListener(new SettingMainView.OnMainComponentClickListener() {
            // Menu, head and theme clicks have empty bodies, so they leave the displayed page
            // unchanged.
            @Override
            public void onMenuClick() {

            }

            @Override
            public void onOpenHead() {

            }

            @Override
            public void onOpenTheme() {
                
            }

            @Override
            public void onOpenMore() {
                setForwardAnimation(PAGE_MORE);
            }

            @Override
            public void onOpenAboutUs() {
                setForwardAnimation(PAGE_ABOUT);
            }
        });
        /**
         * 更多栏目菜单项回调事件
         */
        mMoreView.setOnMoreComponentClickListener(new SettingMoreView.OnMoreComponentClickListener() {
            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });
        mAboutView.setOnAboutComponentClickListener(new SettingAboutView.OnAboutComponentClickListener() {
            @Override
            public void onBackClick() {
                setBackAnimation(PAGE_MAIN);
            }
        });
    }

    /**
     * viewFilpper向前切换动画
     * @param childLevel
     */
    private void setForwardAnimation(int childLevel) {
        // The in and out animations are set before the child changes because ViewFlipper animates
        // a switch with the animations set at that moment.
        mViewFlipper.setInAnimation(this, R.anim.push_left_in);
        mViewFlipper.setOutAnimation(this, R.anim.push_left_out);
        mViewFlipper.setDisplayedChild(childLevel);
    }

    /**
     * viewFilpper向后切换动画
     * @param childLevel
     */
    private void setBackAnimation(int childLevel) {
        // This mirrors setForwardAnimation with the right-push animations, so going back uses the
        // opposite animation pair.
        mViewFlipper.setInAnimation(this, R.anim.push_right_in);
        mViewFlipper.setOutAnimation(this, R.anim.push_right_out);
        mViewFlipper.setDisplayedChild(childLevel);
    }

    @Override
    public boolean isUseGestureView() {
        return true;
    }

    /**
     * 点击手机上的返回键回调事件
     */
    @Override
    public void onBackPressed() {
        // Routing through goBack makes the hardware back key on a sub-page return to the main page
        // instead of closing the screen.
        this.goBack();
    }

    /**
     * 子页面时返回主页面，否则关闭当前界面
     *
     */
    public void goBack() {
        // Example: while the about page (child 3) is shown, back slides to child 0. On child 0, or
        // any index other than 2 or 3, the default branch finishes the activity.
        int childIndex = mViewFlipper.getDisplayedChild();
        switch (childIndex) {
            case PAGE_MORE:
                setBackAnimation(PAGE_MAIN);
                break;
            case PAGE_ABOUT:
                setBackAnimation(PAGE_MAIN);
                break;
            default:
                this.finish();
                // This is called right after finish so the closing uses these animations instead
                // of the default activity transition.
                this.overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
                break;
        }
    }
}
