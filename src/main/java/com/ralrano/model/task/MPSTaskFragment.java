/*
 * Shows the learner's ongoing plans as an expandable list, with one group per plan and one child
 * per task item, loaded page by page from the ongoing-plan endpoint. The first page is fetched
 * when the view is first built and again on pull-to-refresh, and later pages are appended when the
 * last row becomes visible and a next link exists. Each load updates mTaskDatas and mCount and
 * reports the count to a TabActionListener host. The static notifyTaskChanged reaches a registered
 * instance through the listeners proxy, which re-fetches one plan and replaces it in place or
 * removes it.
 */
package com.ralrano.model.task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.model.main.TabActionListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前任务列表：进行中的计划及其下的各项任务
 */
public class MPSTaskFragment extends Fragment implements View.OnClickListener, OnSingleTaskChangedListener,
		PullToRefreshBase.OnRefreshListener<ExpandableListView>, PullToRefreshBase.OnLastItemVisibleListener {
	public static final String TAG = MPSTaskFragment.class.getSimpleName();
	/** 正在刷新数据的计划id，刷新期间不打开其中的考试 */
	public static String mRefreshingTaskId;
	/**
	 * Shared by all instances: each fragment adds itself in onCreate and removes itself in
	 * onDestroy, and notifyTaskChanged dispatches through it.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnSingleTaskChangedListener.class);

	/**
	 * Relative to AppConfig.getHostV2(); the list query appends status=1, a page size of 8 and
	 * newest-update-first order, while a single plan is fetched by appending its id and a trailing
	 * slash.
	 */
	private static final String LIST_URL = "notification/learner/usertask/ongoing-plan/";

	/**
	 * Inflated once and reused, so the list, adapter and loaded data survive when the fragment's
	 * view is detached and reattached.
	 */
	private View mRootView;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private PullToRefreshExpandableListView mRefreshListView;
	private ExpandableListView mExpandableList;
	private TaskListAdapter mAdapter;
	private TextView mEmptyViewDes;
	/**
	 * Raw plan objects in display order; an index here is the group position the adapter uses.
	 */
	private List<JSONObject> mTaskDatas = new ArrayList<JSONObject>();
	/**
	 * Next-page link from the last response; onLastItemVisible treats an empty value or the text
	 * "null" as no more pages.
	 */
	private String mNextUrl;
	/**
	 * Total plan count from the server, lowered locally when a plan leaves the list.
	 */
	private int mCount;
	/**
	 * Set when a list request starts and cleared in onLoaded, so reaching the end of the list
	 * doesn't start a second page request while one is pending.
	 */
	private boolean mIsLoading;
	/**
	 * Chooses which title-bar button is shown: back for the standalone page, history for the tab.
	 */
	private boolean mFromHomeAll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments count as false, which gives the tab layout.
		mFromHomeAll = getArguments() != null && getArguments().getBoolean("from_home_all");
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelable wait dialog; backing out of it cancels whatever request the helper has
		// pending.
		mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		// Registered here rather than in onCreateView, so change notifications keep arriving while
		// the view is detached.
		listeners.addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call builds the view and starts the first load; later calls reuse the
		// cached root, detaching it from its old parent first because a View can have only one
		// parent.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.v4_task_frame, container, false);
			View back = mRootView.findViewById(R.id.titlebar_back_btn);
			View history = mRootView.findViewById(R.id.title_right_btn);
			back.setOnClickListener(this);
			history.setOnClickListener(this);
			// 独立的"全部任务"页面有返回键，主界面的任务tab可切换到学习记录
			back.setVisibility(mFromHomeAll ? View.VISIBLE : View.GONE);
			history.setVisibility(mFromHomeAll ? View.GONE : View.VISIBLE);
			mRefreshListView = (PullToRefreshExpandableListView) mRootView.findViewById(R.id.refreshExpandList);
			mRefreshListView.setOnRefreshListener(this);
			mRefreshListView.setOnLastItemVisibleListener(this);
			mExpandableList = mRefreshListView.getRefreshableView();
			// Removes the default expand indicator; group rows draw their own arrow in
			// getGroupView.
			mExpandableList.setGroupIndicator(null);
			View emptyView = inflater.inflate(R.layout.v4_empty_view, null);
			mEmptyViewDes = (TextView) emptyView.findViewById(R.id.emptyViewDes);
			// Shown when the adapter has no groups; its text is switched between the empty and
			// network-error messages after each load.
			mRefreshListView.setEmptyView(emptyView);
			mAdapter = new TaskListAdapter();
			mExpandableList.setAdapter(mAdapter);
			// Dismissed in onLoaded whichever way the request ends.
			mDialog.show();
			// null selects the first page.
			loadTaskList(null);
		} else if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listeners.removeListener(this);
		// Cancels any request the helper still has pending.
		mRequestHelper.cancelRequest();
	}

	@Override
	public void onClick(View v) {
		// A second tap that follows too quickly is ignored.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		// Back is visible only on the standalone page; history switches pages only when the host
		// activity implements TabActionListener.
		if (v.getId() == R.id.titlebar_back_btn) {
			getActivity().onBackPressed();
		} else if (v.getId() == R.id.title_right_btn && getActivity() instanceof TabActionListener) {
			((TabActionListener) getActivity()).changePageFragment("history");
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		// Pull-to-refresh always restarts from the first page, and the list is cleared when that
		// response arrives.
		loadTaskList(null);
	}

	@Override
	public void onLastItemVisible() {
		// Android's optString returns a JSON null as the text "null", so both it and an empty
		// string mean the last page is already loaded.
		if (!mIsLoading && !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
			loadTaskList(mNextUrl);
		}
	}

	/**
	 * 读取进行中的计划；nextUrl为null时从第一页重新读取
	 */
	private void loadTaskList(final String nextUrl) {
		// Cleared again by onLoaded in both callbacks.
		mIsLoading = true;
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Cleanup runs before parsing, so the spinner stops even when the conversion below
				// returns null.
				onLoaded();
				JSONObject data = JSONDataConverter.convertTaskAndHistoryJson(response);
				// A null conversion result leaves the current list and count unchanged.
				if (data == null) {
					return;
				}
				// Only a first-page load clears, and it does so after the response arrives, so the
				// old rows stay visible until new data replaces them.
				if (nextUrl == null) {
					mTaskDatas.clear();
				}
				mNextUrl = data.optString("next");
				JSONArray results = data.optJSONArray("results");
				// Appends this page; for example, 8 rows shown plus a page of 8 gives 16.
				for (int i = 0; results != null && i < results.length(); i++) {
					mTaskDatas.add(results.optJSONObject(i));
				}
				// setCount also calls notifyDataSetChanged, which redraws the new rows.
				setCount(data.optInt("count"));
				// Resets the text, because an earlier failure may have left the network-error
				// message.
				mEmptyViewDes.setText(ralrano.core.R.string.task_empty);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onLoaded();
				// 401 and 403 are treated as an expired login: the alert is shown and the
				// empty-view text is left as it was.
				if (error != null && error.networkResponse != null
						&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					return;
				}
				mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
			}
		};
		// A next link is used as given, because it already carries the host and query; otherwise
		// the first-page URL is built.
		String url = nextUrl != null ? nextUrl
				: AppConfig.getHostV2() + LIST_URL + "?status=1&count=8&order=-last_update_time";
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}

	/**
	 * Shared cleanup for both outcomes; onRefreshComplete ends the pull-to-refresh state even when
	 * the load did not come from a pull.
	 */
	private void onLoaded() {
		mIsLoading = false;
		mDialog.dismiss();
		mRefreshListView.onRefreshComplete();
	}

	/**
	 * 任务数报给主界面任务tab的角标
	 */
	private void setCount(int count) {
		// Kept so that onSingleTaskChanged can decrement it when a plan is removed.
		mCount = count;
		mAdapter.notifyDataSetChanged();
		// A host that doesn't implement TabActionListener gets only the list redraw.
		if (getActivity() instanceof TabActionListener) {
			((TabActionListener) getActivity()).onTabTaskCountChanged(count);
		}
	}

	@Override
	public void onSingleTaskChanged(final String taskRootId) {
		// Cleared on both success and error, so it marks this plan only while its request is
		// pending.
		mRefreshingTaskId = taskRootId;
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mRefreshingTaskId = null;
				// The single-plan response is wrapped as a one-item results page so that the
				// converter used for list pages can normalize it.
				JSONObject page = new JSONObject();
				try {
					page.put("results", new JSONArray().put(response));
				} catch (Exception e) {
					return;
				}
				JSONObject group = JSONDataConverter.convertTaskAndHistoryJson(page).optJSONArray("results").optJSONObject(0);
				// Linear search by id string; if the plan isn't among the loaded pages, the
				// response is ignored.
				for (int i = 0; i < mTaskDatas.size(); i++) {
					if (taskRootId.equals(mTaskDatas.get(i).optString("id"))) {
						// 已完成的计划转入学习记录
						if (group.optInt("status") == 1) {
							// Status 1 matches the filter in the list query, so the plan stays and
							// is replaced in place.
							mTaskDatas.set(i, group);
							mAdapter.notifyDataSetChanged();
						} else {
							// Any other status removes the plan and lowers the reported count by
							// one, for example from 5 to 4.
							mTaskDatas.remove(i);
							setCount(mCount - 1);
						}
						// Only the first matching entry is updated.
						return;
					}
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mRefreshingTaskId = null;
			}
		};
		// Fetches one plan by appending its root id to the ongoing-plan path.
		mRequestHelper.getJSONObject4Get(AppConfig.getHostV2() + LIST_URL + taskRootId + "/", 180000, true, success, error);
	}

	@Override
	public void onSingleTaskConfigChanged(boolean refreshAll, boolean finished, int progress, String taskRootId) {
		// A full reload happens when it is requested or when there is no id to target; finished
		// and progress are not read here.
		if (refreshAll || GeneralTools.isEmpty(taskRootId)) {
			loadTaskList(null);
		} else {
			onSingleTaskChanged(taskRootId);
		}
	}

	/**
	 * 其他页面改变了计划中某项的状态后通知任务列表
	 */
	public static void notifyTaskChanged(String taskRootId, boolean isFireTask) {
		// Does nothing when the proxy returns no listener or the id is empty.
		OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) listeners.getListener();
		if (listener != null && !GeneralTools.isEmpty(taskRootId)) {
			// Fire tasks take the config-change path with refreshAll false, which in this fragment
			// still ends in the single-plan refresh.
			if (isFireTask) {
				listener.onSingleTaskConfigChanged(false, false, 100, taskRootId);
			} else {
				listener.onSingleTaskChanged(taskRootId);
			}
		}
	}

	/**
	 * Groups are the plans in mTaskDatas and children are the entries of each plan's content
	 * array; positions double as ids, so hasStableIds returns false.
	 */
	private class TaskListAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return mTaskDatas.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mTaskDatas.get(groupPosition).optJSONArray("content").length();
		}

		@Override
		public JSONObject getGroup(int groupPosition) {
			return mTaskDatas.get(groupPosition);
		}

		@Override
		public JSONObject getChild(int groupPosition, int childPosition) {
			return getGroup(groupPosition).optJSONArray("content").optJSONObject(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_task_group_item, parent, false);
			}
			// Group info is formatted from the plan's completion ratio and its expired_time.
			JSONObject group = getGroup(groupPosition);
			((TextView) convertView.findViewById(R.id.task_group_name)).setText(group.optString("name"));
			((TextView) convertView.findViewById(R.id.task_group_info)).setText(getString(R.string.task_group_info,
					group.optInt("ratio"), group.optString("expired_time")));
			((ImageView) convertView.findViewById(R.id.task_group_arrow)).setImageResource(
					isExpanded ? R.drawable.ic_v4_arrow_fill_up_white : R.drawable.ic_v4_arrow_fill_down_white);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.v4_task_child_item, parent, false);
			}
			// The whole group and the child position go to the click listener, so it can find the
			// item within its plan.
			JSONObject group = getGroup(groupPosition);
			JSONObject item = getChild(groupPosition, childPosition);
			// Title, type label and status all come from this item; status 3 reads as done, and
			// any other status shows the item's ratio.
			String type = item.optString("type");
			JSONObject content = item.optJSONObject("content");
			// Course items keep their title one level deeper, under content.content.title; other
			// types use content.name.
			String title = "course".equals(type) ? content.optJSONObject("content").optString("title") : content.optString("name");
			((TextView) convertView.findViewById(R.id.task_child_title)).setText(title);
			((TextView) convertView.findViewById(R.id.task_child_type)).setText(typeName(type));
			((TextView) convertView.findViewById(R.id.task_child_status)).setText(item.optInt("status") == 3
					? getString(R.string.task_item_done) : getString(R.string.task_item_ratio, item.optInt("ratio")));
			// A new listener is attached on every bind because rows are recycled across groups.
			convertView.setOnClickListener(new TaskItemClickListener(getActivity(), group.optString("id"),
					group.optBoolean("is_fire"), group, childPosition, mRequestHelper));
			return convertView;
		}

		/**
		 * Any type not listed here falls back to the course label, including course itself.
		 */
		private int typeName(String type) {
			if ("exam".equals(type)) {
				return R.string.task_type_exam;
			} else if ("survey".equals(type)) {
				return R.string.task_type_survey;
			} else if ("notice".equals(type)) {
				return R.string.task_type_notice;
			} else if ("applysystem".equals(type)) {
				return R.string.task_type_applysystem;
			} else if ("livecourse".equals(type)) {
				return R.string.task_type_livecourse;
			}
			return R.string.task_type_course;
		}
	}
}
