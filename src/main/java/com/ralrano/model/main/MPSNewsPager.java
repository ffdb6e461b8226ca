/*
 * Hosts the news list fragment and, when launched with OPEN_DETAIL, also opens the detail screen
 * for the given news item on top of it. onCreate first removes any fragments the manager has
 * restored, then adds a new MPSNewsFragment in the same transaction, so after recreation only one
 * list is shown. Back and finishActivity close the screen with a zoom and slide-out transition.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ralrano.app.BaseActivity;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.phone.crtc.R;

import java.util.List;

/**
 * 首页-新闻页面
 */
public class MPSNewsPager extends BaseActivity{

    /**
     * Intent extra keys read in onCreate; the id and comment count default to 0 when absent.
     */
    public static final String OPEN_DETAIL = "open_detail";
    public static final String OPEN_NEWS_ID = "open_news_id";
    public static final String OPEN_NEWS_COMMENT_COUNT = "open_news_comment_count";
    
    private MPSNewsFragment mNewsFragment = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.news_pager);
        
        mNewsFragment = (MPSNewsFragment) Fragment.instantiate(this, MPSNewsFragment.class.getCanonicalName());
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        // Without these removals, a recreated activity would hold the restored list fragment and
        // the new one in the same container.
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                ft.remove(fragment);
            }
        }
        ft.add(R.id.tab_task_content_container, mNewsFragment);
        // Unlike commit(), this does not throw if the activity state was already saved; the
        // transaction may then be lost.
        ft.commitAllowingStateLoss();
        
        boolean openDetail = getIntent().getBooleanExtra(OPEN_DETAIL, false);
        // A screen recreated from its saved state has already opened the detail.
        if (openDetail && savedInstanceState == null) {
            // The detail screen reads its values under its own keys, "news_id" and
            // "news_comment_count", not under the OPEN_ keys used by this screen.
            int newsId = this.getIntent().getIntExtra(OPEN_NEWS_ID, 0);
            int newsCommentCount = this.getIntent().getIntExtra(OPEN_NEWS_COMMENT_COUNT, 0);
            Intent intent = new Intent(this, MPSNewsDetailPager.class);
            Bundle bundle = new Bundle();
            bundle.putInt("news_id", newsId);
            bundle.putInt("news_comment_count", newsCommentCount);
            intent.putExtras(bundle);
            this.startActivity(intent);
        }
    }
    
    @Override
    public boolean isUseGestureView() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        finishActivity();
    }
    
    public void finishActivity() {
        this.finish();
        // Called right after finish() so that these enter and exit animations replace the default
        // transition.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
