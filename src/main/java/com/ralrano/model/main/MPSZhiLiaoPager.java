/*
 * Hosts the Q&A fragment and hands it, as arguments, the mine/find tab flags from the launching
 * intent plus the stored admin flag. As in the news pager, restored fragments are removed and a
 * fresh fragment is added in one transaction. With OPEN_DETAIL on a first launch, the pager also
 * opens the detail screen for OPEN_DETAIL_ID. Back closes the screen with a zoom and slide-out
 * transition.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ralrano.app.BaseActivity;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.Preferences;

import java.util.List;

/**
 * 首页-知了页面
 */
public class MPSZhiLiaoPager extends BaseActivity {

    public static final String OPEN_DETAIL = "open_detail";
    public static final String OPEN_DETAIL_ID = "open_detail_id";
    public static final String OPEN_MINE_TAB = "open_mine_tab";
    public static final String OPEN_FIND_TAB = "open_find_tab";
    
    private MPSZhiliaoFragment mZhiliaoFragment = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.zhiliao_pager);
        
        // The bundle must be filled before Fragment.instantiate, which sets it as the fragment's
        // arguments. The tab flags travel under the same key strings as the intent extras.
        Bundle bundle = new Bundle();
        boolean openMineTab = getIntent().getBooleanExtra(OPEN_MINE_TAB, false);
        boolean openFindTab = getIntent().getBooleanExtra(OPEN_FIND_TAB, false);
        // An admin's Q&A has only the find list, which MPSZhiliaoFragment opens for it.
        boolean isAdmin = Preferences.getBoolean("is_admin", false);
        bundle.putBoolean(OPEN_MINE_TAB, openMineTab);
        bundle.putBoolean(OPEN_FIND_TAB, openFindTab);
        bundle.putBoolean("is_admin", isAdmin);
        
        mZhiliaoFragment = (MPSZhiliaoFragment) Fragment.instantiate(this, MPSZhiliaoFragment.class.getCanonicalName(), bundle);
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        // Removes fragments restored after recreation, so the container ends up holding only the
        // new fragment.
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                ft.remove(fragment);
            }
        }
        ft.add(R.id.tab_task_content_container, mZhiliaoFragment);
        ft.commitAllowingStateLoss();
        
        boolean openDetail = getIntent().getBooleanExtra(OPEN_DETAIL, false);
        if (openDetail && savedInstanceState == null) { // a recreated pager opened it already
            // The id defaults to 0 when the extra is missing, and the detail screen receives it
            // under the key "dataid".
            int id = this.getIntent().getIntExtra(OPEN_DETAIL_ID, 0);
            Intent intent = new Intent(this, MPSZhiLiaoDetailPager.class);
            intent.putExtra("dataid", id);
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
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
