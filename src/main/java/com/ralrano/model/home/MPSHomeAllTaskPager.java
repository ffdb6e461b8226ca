/*
 * Shows one MPSTaskFragment in urgent_content_frame, reusing the instance the fragment manager
 * restored or creating a new one, and passes it a from_home_all flag. Pressing back closes the
 * activity with a custom exit animation.
 */
package com.ralrano.model.home;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ralrano.app.BaseActivity;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.phone.crtc.R;

public class MPSHomeAllTaskPager extends BaseActivity {
	private MPSTaskFragment	mTaskFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainpager_home_all_frame);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// After recreation (a rotation, for example) the restored fragment is taken and shown, not
		// a second one added.
		mTaskFragment = (MPSTaskFragment) getSupportFragmentManager().findFragmentById(R.id.urgent_content_frame);
		if (mTaskFragment == null) {
			mTaskFragment = new MPSTaskFragment();
		}

		// A fresh bundle replaces any earlier arguments, so this flag is the only argument passed.
		Bundle args = new Bundle();
		args.putBoolean("from_home_all", true);
		mTaskFragment.setArguments(args);

		if (mTaskFragment.isAdded()) {
			transaction.show(mTaskFragment);
		} else {
			transaction.add(R.id.urgent_content_frame, mTaskFragment);
		}

		// commitAllowingStateLoss commits even after state was saved, though the change may then
		// be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called right after finish so these animations replace the default closing transition.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
