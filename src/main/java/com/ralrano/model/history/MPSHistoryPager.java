/*
 * Hosts the history list. It hides every fragment the manager already holds, then adds a fresh
 * MPSHistoryFragment with "switch_from_task" set to true, all in one transaction. Back closes the
 * whole screen.
 */
package com.ralrano.model.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralrano.app.BaseActivity;
import com.ralrano.phone.crtc.R;

import java.util.List;

public class MPSHistoryPager extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//隐藏已有的fragment, 再添加新的历史fragment
		getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_theme_default_main_bg);
		setContentView(R.layout.v4_history_pager);
		FragmentManager fManager = getSupportFragmentManager();  
        FragmentTransaction tr = fManager.beginTransaction();  
        
        List<Fragment> fragments= fManager.getFragments();
        // The null check covers a manager that returns no fragment list.
        if(fragments != null){
        for (int i=0;i<fragments.size();i++) {
        	Fragment fragment=fragments.get(i);
            tr.hide(fragment);
        }
        }
        MPSHistoryFragment newhistoryFragment = new MPSHistoryFragment();
        
        Bundle args = new Bundle();
	    args.putBoolean("switch_from_task", true);
	    newhistoryFragment.setArguments(args);
        
		tr.add(R.id.mps_history_content, newhistoryFragment);  
        // Unlike commit, this does not throw if state was already saved, but the change can then
        // be lost on restore.
        tr.commitAllowingStateLoss();
	}




	@Override
	public void onBackPressed() {
		// The transaction above is not added to the back stack, so back leaves the activity.
		this.finish();
	}
}
