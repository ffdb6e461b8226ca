/*
 * Switches between tab fragments in a FragmentActivity when the user checks a button in a
 * RadioGroup, where child i of the group stands for fragment i of the list. The constructor shows
 * fragment 0 and only then registers itself as the group's listener. onCheckedChanged checks
 * permission flags from Preferences before switching; when access is denied it rolls the check
 * back to the current tab and shows a toast. Otherwise it hides and shows fragments with a slide
 * whose direction depends on whether the new index is higher. mCurrentTabIndex is the shared state
 * used for animation direction, rollbacks and getCurrentFragment.
 */
package com.ralrano.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ralrano.utils.Preferences;

import ralrano.core.R;

import java.util.List;

public class TabhostFragmentAdapter implements RadioGroup.OnCheckedChangeListener {

	private FragmentActivity mFragmentAct;
	private List<Fragment> mFragments;
	private int mFragmentContentId;
	/**
	 * Starts at 0, matching the fragment the constructor adds; only showTabFragment changes it.
	 */
	private int mCurrentTabIndex;
	private RadioGroup mRadioGroup;
	private OnTabCheckChangedListener mTabCheckChangedListener;
	private OnExtraTabCheckedListener mExtraTabCheckedListener;

	/**
	 * Set listener to listen tab check changed
	 * 
	 * @param listener
	 *            a listener
	 */
	public void setTabCheckChangedListener(OnTabCheckChangedListener listener) {
		this.mTabCheckChangedListener = listener;
	}

	/**
	 * Set listener to listen when the extra tab is checked
	 * 
	 * @param listener
	 */
	public void setExtraTabCheckedListener(OnExtraTabCheckedListener listener) {
		this.mExtraTabCheckedListener = listener;
	}

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            instance of FragmentActivity
	 * @param fragments
	 *            fragments list
	 * @param fragmentContentId
	 *            fragment container id
	 * @param radioGroup
	 *            RadioGroup to manage all the tabs
	 */
	public TabhostFragmentAdapter(FragmentActivity activity,
			List<Fragment> fragments, int fragmentContentId,
			RadioGroup radioGroup) {
		this.mFragments = fragments;
		this.mRadioGroup = radioGroup;
		this.mFragmentAct = activity;
		this.mFragmentContentId = fragmentContentId;
		((RadioButton) mRadioGroup.getChildAt(0)).setChecked(true);

		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(fragmentContentId, fragments.get(0));
		ft.commit();

		mRadioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * @Title: setSelectFragmentIndex @Description: 设置选中的radio
	 */
	public void setSelectFragmentIndex(int index) {
		((RadioButton) mRadioGroup.getChildAt(index)).setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
			// Child 2 is handled before the index match. With the create permission it only
			// notifies both listeners with index 2 and never swaps fragments; without it the
			// previous tab is checked again. Either way the loop stops here, so the listener call
			// at the end of the loop is never reached for this tab.
			if (mRadioGroup.getChildAt(2).getId() == checkedId) {
				// 创建菜单,需判断是否有权限
				if (Preferences.getBoolean("creat_permisson", false)) {
					if (mTabCheckChangedListener != null)
						mTabCheckChangedListener.onTabCheckChanged(group,
								checkedId, 2);
					if (mExtraTabCheckedListener != null)
						mExtraTabCheckedListener.onExtraTabChecked(group,
								checkedId, 2);
				} else {
					((RadioButton) mRadioGroup.getChildAt(mCurrentTabIndex))
							.setChecked(true);

					Toast.makeText(mFragmentAct, R.string.record_not_permisson,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Tabs 1, 3 and 4 each need a permission flag, and tab 3 is allowed if either the
			// member flag or the group flag is set. A denied tab is unchecked, the current tab is
			// checked again, and the method returns before any fragment changes.
			if (mRadioGroup.getChildAt(i).getId() == checkedId) {

				// 报告菜单
				if (1 == i
						&& !Preferences.getBoolean(
								"check_repord_permisson", false)) {
					((RadioButton) mRadioGroup.getChildAt(i)).setChecked(false);
					((RadioButton) mRadioGroup.getChildAt(mCurrentTabIndex))
							.setChecked(true);

					Toast.makeText(mFragmentAct, R.string.record_not_permisson,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// 成员菜单
				if (3 == i
						&& !Preferences.getBoolean(
								"check_member_permisson", false)
						&& !Preferences.getBoolean(
								"check_group_permisson", false)) {
					((RadioButton) mRadioGroup.getChildAt(i)).setChecked(false);
					((RadioButton) mRadioGroup.getChildAt(mCurrentTabIndex))
							.setChecked(true);

					Toast.makeText(mFragmentAct, R.string.record_not_permisson,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// 资料菜单
				if (4 == i
						&& !Preferences.getBoolean(
								"check_material_permisson", false)) {
					((RadioButton) mRadioGroup.getChildAt(i)).setChecked(false);
					((RadioButton) mRadioGroup.getChildAt(mCurrentTabIndex))
							.setChecked(true);

					Toast.makeText(mFragmentAct, R.string.record_not_permisson,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// The animation direction is read before showTabFragment updates mCurrentTabIndex;
				// for example, going from tab 0 to tab 3 slides right-in and left-out.
				if (i != mCurrentTabIndex) {
					Fragment fragment = mFragments.get(i);
					FragmentTransaction ft = obtainFragmentTransaction(i);

					// onPause and onResume are called directly on the fragments. A fragment that
					// is already added is only resumed; any other is added to the container in
					// this transaction.
					getCurrentFragment().onPause(); // 暂停当前tab

					if (fragment.isAdded()) {
						fragment.onResume(); // 启动目标tab的onResume()
					} else {
						ft.add(mFragmentContentId, fragment);
					}
					// showTabFragment commits its own show and hide transactions before this one,
					// which carries the add, is committed.
					showTabFragment(i);
					ft.commit();
				}
			}

			// Only the checked tab's pass tells the listener, with that tab's index.
			if (mTabCheckChangedListener != null && mRadioGroup.getChildAt(i).getId() == checkedId) {
				mTabCheckChangedListener.onTabCheckChanged(group, checkedId, i);
			}
		}
	}

	/**
	 * 切换tab
	 * 
	 * @param idx
	 */
	private void showTabFragment(int idx) {
		// Each fragment gets its own transaction, and mCurrentTabIndex is updated only after the
		// loop, so every transaction here uses the same animation direction.
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			FragmentTransaction ft = obtainFragmentTransaction(idx);

			if (idx == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commit();
		}
		mCurrentTabIndex = idx;
	}

	/**
	 * 获取一个带动画的FragmentTransaction
	 * 
	 * @param index
	 * @return
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		// An index above the current tab slides the new fragment in from the right; an equal or
		// lower index uses the left-in, right-out pair.
		FragmentTransaction ft = mFragmentAct.getSupportFragmentManager()
				.beginTransaction();
		// 设置切换动画
		if (index > mCurrentTabIndex) {
			ft.setCustomAnimations(com.ralrano.phone.crtc.R.anim.v4_anim_right_in_3s,
					com.ralrano.phone.crtc.R.anim.v4_anim_left_out_3s);
		} else {
			ft.setCustomAnimations(com.ralrano.phone.crtc.R.anim.v4_anim_left_in_3s,
					com.ralrano.phone.crtc.R.anim.v4_anim_right_out_3s);
		}
		return ft;
	}

	public int getCurrentTab() {
		return mCurrentTabIndex;
	}

	public Fragment getCurrentFragment() {
		return mFragments.get(mCurrentTabIndex);
	}

	/**
	 * Tab check changed event listener
	 */
	public interface OnTabCheckChangedListener {
		public void onTabCheckChanged(RadioGroup group, int checkedId, int tabIdx);
	}

	/**
	 * When the extra tab is checked
	 */
	public interface OnExtraTabCheckedListener {
		public void onExtraTabChecked(RadioGroup group, int checkedId,
				int extraTabIdx);
	}

}
