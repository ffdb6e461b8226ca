/*
 * Shows contact search results as a list of JSON rows, drawn either as members or as groups, and
 * in selection mode tracks which ids the user has ticked. Selection is kept in parallel lists: ids
 * in mSelectedItems, the matching JSON objects in mSelectedJsons, and ids ticked during this
 * search in mSearchDispSelectedItems. clickPosition is the one method that changes all three
 * together. getView reads the id list to draw each check box, and the overridden
 * notifyDataSetChanged counts how many shown rows are selected and hands that number to the
 * UpdateSelecteStatus listener before the list redraws. Items are cast to JSONObject, so T must be
 * JSONObject in use.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @Function: 通讯录搜索结果列表
 * 
 */
public class SuperUserSearchListAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Chooses which fields getView shows: MEMBER rows show name, organization and role, while
	 * GROUP rows show name, member count and creator.
	 */
	public static enum SearchType {
		MEMBER, GROUP
	}

	private Context mContext;
	private List<T> mAdapterData; // 适配器数据
	/**
	 * Defaults to MEMBER; a change made through setmSearchType only shows on rows drawn after it.
	 */
	private SearchType mSearchType = SearchType.MEMBER;
	/**
	 * getView checks these ids and notifyDataSetChanged counts them; getmSelectedItems returns
	 * this same list object, so callers see later toggles.
	 */
	private ArrayList<String> mSelectedItems = new ArrayList<String>();// 已选中的Id list
	private List<JSONObject> mSelectedJsons=new ArrayList<JSONObject>();//已选中的数据源集合
	private UpdateSelecteStatus mUpdateSelecteStatus;
	/**
	 * Ids selected during this search only; getSelectCount reports this list, not mSelectedItems,
	 * so preselected ids passed to the constructor are not counted, and deselecting one counts
	 * nothing.
	 */
	private ArrayList<String> mSearchDispSelectedItems = new ArrayList<String>();// 已选中的Id list
	private boolean isSelectedMode = false;

	/**
	 * 构造器
	 * 
	 * @param context
	 *            an instance of Context
	 * @param data
	 * @param isSeletedMode
	 */
	public SuperUserSearchListAdapter(Context context, List<T> data, boolean isSeletedMode) {
		super(context, 0, data);

		if (data == null) {
			throw new IllegalArgumentException();
		}
		// This is the same list handed to ArrayAdapter above, so the clear and addAll in update
		// change what getItem and getCount return.
		mAdapterData = data;
		mContext = context;
		this.isSelectedMode = isSeletedMode;
	}

	/**
	 * 构造器
	 * 
	 * @param context
	 * @param data
	 * @param isSeletedMode
	 * @param mHasSelectedIdList
	 *            已经选中的用户userId 列表
	 * @param mHasSelectedJsonList
	 *            已经选中的用户json数据列表
	 */
	public SuperUserSearchListAdapter(Context context, List<T> data, boolean isSeletedMode, ArrayList<String> mHasSelectedIdList,
			ArrayList<JSONObject> mHasSelectedJsonList) {
		super(context, 0, data);
		if (data == null) {
			throw new IllegalArgumentException();
		}
		mAdapterData = data;
		mContext = context;
		this.isSelectedMode = isSeletedMode;
		// Ids and JSON objects are added to this adapter's own lists, so later toggles do not
		// change the caller's lists.
		if (mHasSelectedIdList != null) {
			for (String userId : mHasSelectedIdList) {
				mSelectedItems.add(userId);
			}
		}
		if (mHasSelectedJsonList != null) {
			mSelectedJsons.clear();
			mSelectedJsons.addAll(mHasSelectedJsonList);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast is unchecked, so an item that is not a JSONObject throws ClassCastException
		// here.
		JSONObject jsonObj = (JSONObject) getItem(position);

		ViewHolder holder;
		// A row is inflated only when no recycled view is given; its child views are cached in a
		// ViewHolder tag so later calls skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_user_search_list_item, null);
			holder.mNameTv = (TextView) convertView.findViewById(R.id.super_user_member_name_tv);
			holder.mJobTv = (TextView) convertView.findViewById(R.id.super_user_member_job_tv);
			holder.mDepartmentTv = (TextView) convertView.findViewById(R.id.super_user_member_department_tv);
			holder.mGroupCreatorTv = (TextView) convertView.findViewById(R.id.super_user_group_creator_tv);
			holder.checkImg = (ImageView) convertView.findViewById(R.id.member_check_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 多选模式下显示选中状态
		if (isSelectedMode) {
			// Every branch sets both the image and the visibility, because a recycled row may
			// still show the previous item's check state.
			holder.checkImg.setVisibility(View.VISIBLE);
			String userId = jsonObj.optString("id");
			if (mSelectedItems.contains(userId)) {
				holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_selected);
			} else {
				holder.checkImg.setImageResource(R.drawable.ic_v4_super_cb_normal);
			}
		} else {
			holder.checkImg.setVisibility(View.GONE);
		}
		switch (mSearchType) {
		case MEMBER:
			holder.mGroupCreatorTv.setVisibility(View.INVISIBLE);
			holder.mNameTv.setText(GeneralTools.getMemberName(jsonObj));
			holder.mDepartmentTv.setText(GeneralTools.formatReturnValue(jsonObj.optString("organization")));
			String roleName = GeneralTools.formatReturnValue(jsonObj.optString("role_name"));
			// Members whose role name equals this fixed value get no job label; for any other role
			// the label is shown with the role name.
			if (roleName.equals("学员")) {
				holder.mJobTv.setVisibility(View.INVISIBLE);
			} else {
				holder.mJobTv.setVisibility(View.VISIBLE);
				holder.mJobTv.setText(roleName);
			}
			break;
		case GROUP:
			holder.mGroupCreatorTv.setVisibility(View.VISIBLE);
			holder.mNameTv.setText(GeneralTools.formatReturnValue(jsonObj.optString("name")));
			// For example, user_count 12 shows as "12" followed by the members string, and a
			// missing count shows 0.
			holder.mDepartmentTv.setText(jsonObj.optInt("user_count") + mContext.getString(ralrano.core.R.string.memebers_people));
			String creator = GeneralTools.formatReturnValue(jsonObj.optString("creator"));
			// A blank creator hides the label instead of showing the prefix with nothing after it.
			if (creator.equals("")) {
				holder.mGroupCreatorTv.setVisibility(View.INVISIBLE);
			} else {
				holder.mGroupCreatorTv.setVisibility(View.VISIBLE);
				holder.mGroupCreatorTv.setText(mContext.getString(ralrano.core.R.string.super_user_creator) + creator);
			}
			holder.mJobTv.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}

		return convertView;
	}

	static class ViewHolder {
		private TextView mNameTv;
		private TextView mJobTv;
		private TextView mDepartmentTv;
		private TextView mGroupCreatorTv;
		private ImageView checkImg;// 多选可用
	}

	/**
	 * @return the mSearchType
	 */
	public SearchType getmSearchType() {
		return mSearchType;
	}

	/**
	 * @param mSearchType
	 *            the mSearchType to set
	 */
	public void setmSearchType(SearchType mSearchType) {
		this.mSearchType = mSearchType;
	}

	/**
	 * 刷新数据.
	 * 
	 * @param data
	 *            新数据
	 * @param isReset
	 *            是否重新赋值
	 */
	public void update(List<T> data, boolean isReset) {
		if (mAdapterData == null) {
			return;
		}

		if (isReset) {
			mAdapterData.clear();
		}
		// data must not be null; when isReset is false the new rows are appended after the current
		// ones.
		mAdapterData.addAll(data);

		notifyDataSetChanged();
	}

	/**
	 * 刷新ui
	 */
	@Override
	public void notifyDataSetChanged() {
		// Only selected ids that appear in the current data are counted, so ids selected earlier
		// but absent from these results are left out; for example, three rows with two of them
		// selected report 2.
		int selectSize = 0;
		for (T t : mAdapterData) {
			String userId = ((JSONObject) t).optString("id");
			if (mSelectedItems.contains(userId)) {
				selectSize++;
			}
		}

		if (mUpdateSelecteStatus != null) {
			mUpdateSelecteStatus.updateSelecteSize(selectSize);
		}
		// The listener is told first, and then super redraws the list with the current selection.
		super.notifyDataSetChanged();
	}

	/**
	 * 切换该用户的选中状态
	 * 
	 * @param userId
	 * @param jsonObject
	 */
	public void clickPosition(String userId, JSONObject jsonObject) {

		try {
			// Toggle step: a selected id is removed from both the id list and the JSON list, and
			// an unselected one is added to both, which keeps the two lists paired.
			if (mSelectedItems.contains(userId)) {
				this.mSelectedItems.remove(userId);
				JSONObject moveJson = null;
				for (JSONObject json : mSelectedJsons) {
					String innerId = json.optString("id");
					if (innerId.equals(userId)) {
						moveJson = json;
						break;
					}
				}
				// If no JSON object has this id, moveJson stays null, and removing null from the
				// list leaves it unchanged.
				mSelectedJsons.remove(moveJson);
			} else {
				this.mSelectedItems.add(userId);
				this.mSelectedJsons.add(jsonObject);
			}
			// 重新 设置 已选数据
			if (mSearchDispSelectedItems.contains(userId)) {
				mSearchDispSelectedItems.remove(userId);
			} else if (mSelectedItems.contains(userId)) {
				mSearchDispSelectedItems.add(userId);
			}
			// Redraws the check boxes and reports the new selected-row count through the listener.
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 判断此用户是否应该被选中
	 * 
	 * @param userId
	 * @return
	 */
	public boolean isSelectedAtPosition(String userId) {
		return mSelectedItems.contains(userId);
	}

	/**
	 * 已经选择了的数量
	 * 
	 * @return
	 */
	public int getSelectCount() {
		return mSearchDispSelectedItems.size();
	}

	/**
	 * @return the mSelectedItems
	 */
	public ArrayList<String> getmSelectedItems() {
		return mSelectedItems;
	}

	/**
	 * @param mSelectedItems
	 *            the mSelectedItems to set
	 */
	public void setmSelectedItems(ArrayList<String> mSelectedItems) {
		// This replaces the list object itself; getView and notifyDataSetChanged read the new list
		// from then on, and mSelectedJsons is not changed to match.
		this.mSelectedItems = mSelectedItems;
	}

	/**
	 * 更新selectcount
	 * 
	 * @return the mUpdateSelecteStatus
	 */
	public UpdateSelecteStatus getmUpdateSelecteStatus() {
		return mUpdateSelecteStatus;
	}

	/**
	 * @param mUpdateSelecteStatus
	 *            the mUpdateSelecteStatus to set
	 */
	public void setmUpdateSelecteStatus(UpdateSelecteStatus mUpdateSelecteStatus) {
		this.mUpdateSelecteStatus = mUpdateSelecteStatus;
	}

	public interface UpdateSelecteStatus {
		public void updateSelecteSize(int selectSize);
	}

	/**
	 * @return the mSelectedJsons
	 */
	public List<JSONObject> getmSelectedJsons() {
		return mSelectedJsons;
	}

	/**
	 * @param mSelectedJsons
	 *            the mSelectedJsons to set
	 */
	public void setmSelectedJsons(List<JSONObject> mSelectedJsons) {
		this.mSelectedJsons = mSelectedJsons;
	}

}
