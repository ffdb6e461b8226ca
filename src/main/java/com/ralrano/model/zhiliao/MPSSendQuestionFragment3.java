/*
 * Lets the user pick up to three experts from a paged list fetched from the server, then hands the
 * picks back to the hosting activity. The first page replaces the list contents, and it is loaded
 * on view creation and again on each pull-to-refresh. Later pages are appended when the list comes
 * to rest with its last row visible, following the "next" link saved from the previous response.
 * The mIsLoading flag and the footer view are shared by the scroll handler and both response
 * paths, so only one page request runs at a time. The chosen items are kept in mSelectedMavens and
 * are pushed to the activity only when the right title button is pressed.
 */
package com.ralrano.model.zhiliao;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.adapters.MPSMavenListAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSSendQuestionFragment3 extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener{
	
	
	public static final String TAG = MPSSendQuestionFragment3.class.getSimpleName();
	
	/**
	 * Set in onAttach from the host activity, which receives the selection and the request to
	 * return to step 0.
	 */
	private MPSSendQuestionFragment1.SendQuestionCallback mSendCallback;
	
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	private ImageView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	
	private PullToRefreshListView mMavenRefreshList;
	private ListView mMavenList;
	private MPSMavenListAdapter mListAdapter;
	private List<JSONObject> mListDatas = new ArrayList<JSONObject>();
	/**
	 * Written by onScroll on every scroll event and read by onScrollStateChanged once scrolling
	 * stops.
	 */
	private boolean mLastItemVisible;
	/**
	 * True from the moment a next-page request starts until either of its listeners runs, so that
	 * repeated idle events do not send the same page twice.
	 */
	private boolean mIsLoading;
	private View mMoreView;
	/**
	 * The "next" link from the latest response, which loadMoreDatas requests directly.
	 */
	private String mNextUrl;
	
	/**
	 * Holds the JSONObject of each chosen expert as it was listed when tapped. A refresh lists new
	 * instances, so one is removed by its id.
	 */
	private List<JSONObject> mSelectedMavens = new ArrayList<JSONObject>();
	
	
	@Override
	public void onAttach(Activity activity) {
		try {
			// The host must implement the callback; any other activity fails here with a clearer
			// message instead of failing later on use.
			mSendCallback = (MPSSendQuestionFragment1.SendQuestionCallback) activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement SendQuestionCallback");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_send_question_frg3, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views must exist before the first fetch, because its listeners use mDialog, the refresh
		// list and the footer.
		initViews();
		getMavenListDatas(true);
	}
	
	protected void initViews() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                // Cancelling the wait dialog drops the pending request, so its listeners do not
                // run.
                mRequestHelper.cancelRequest();
            }
        });
        mTitleLeftBtn = (ImageView) getView().findViewById(R.id.titlebar_left_btn);
        mTitleRightBtn = (TextView) getView().findViewById(R.id.titlebar_right_btn);
        mMavenRefreshList = (PullToRefreshListView) getView().findViewById(R.id.maven_list_view);
        mMavenList = mMavenRefreshList.getRefreshableView();
        mMavenRefreshList.setOnRefreshListener(this);
        mMavenRefreshList.setOnScrollListener(this);
        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        
        mMoreView = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        // The footer is added before setAdapter, as older ListView versions require, and it is not
        // selectable, so tapping the footer reaches no item click.
        mMavenList.addFooterView(mMoreView, null, false);
        
        mListAdapter = new MPSMavenListAdapter(getActivity(), mListDatas);
        mMavenList.setAdapter(mListAdapter);
        mMavenList.setFooterDividersEnabled(true);
        mMavenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mSendCallback != null) {
					JSONObject jsonObj = (JSONObject) parent.getItemAtPosition(position);
					if (jsonObj != null) {
						try {
							String mavenId = jsonObj.optString("id");
							// Tapping an unselected expert when three are already chosen only
							// shows a warning; a selected one can always be deselected. For
							// example, with three chosen, tapping a fourth changes nothing, but
							// tapping one of the three drops the count to two.
							if (!mListAdapter.isSelectedAtPosition(mavenId) && mSelectedMavens.size() >= 3) {
								GeneralTools.showToast(getActivity(), ralrano.core.R.string.mps_qa_selete_max_master);
							}else {
								mListAdapter.clickPosition(mavenId);
								// The adapter's state for this id is read back after the click,
								// and that decides whether the item joins or leaves
								// mSelectedMavens.
								boolean isSelected = mListAdapter.isSelectedAtPosition(mavenId);
								if (isSelected) {
									mSelectedMavens.add(jsonObj);
								}else {
									for (int i = mSelectedMavens.size() - 1; i >= 0; i--) {
										if (mavenId.equals(mSelectedMavens.get(i).optString("id"))) {
											mSelectedMavens.remove(i);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
        
	}
	
	@Override
	public void onClick(View v) {
		// Taps that come too fast after the previous one are ignored, so the callbacks cannot fire
		// twice.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mTitleLeftBtn) {
				if (mSendCallback != null) {
					// Going back passes no selection, so the activity keeps whatever it had
					// before.
					mSendCallback.onFragmentSwitch(0);
				}
			} else if (v == mTitleRightBtn) {
				if (mSendCallback != null) {
					mSendCallback.onMavenChanged(mSelectedMavens);
					mSendCallback.onFragmentSwitch(0);
				}
			}
		}
	}
	
	// 第一次获取数据
		private void getMavenListDatas(boolean showDialog) {
			if (showDialog) {
				mDialog.show();
			}
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					mMavenRefreshList.onRefreshComplete();
					if (response != null) {
						mNextUrl = response.optString("next");
						JSONArray jsonArr = response.optJSONArray("results");
						// A successful first-page response replaces the whole list. A null
						// response leaves the old rows in place but still ends the loading state
						// below.
						mListDatas.clear();
						if (jsonArr != null && jsonArr.length() > 0) {
							for (int i = 0; i < jsonArr.length(); i++) {
								mListDatas.add(jsonArr.optJSONObject(i));
							}
						}
						mListAdapter.notifyDataSetChanged();
					}
					mIsLoading = false;
					mMoreView.setVisibility(View.GONE);
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					mMavenRefreshList.onRefreshComplete();
					mIsLoading = false;
					mMoreView.setVisibility(View.GONE);
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						// A 401 or 403 response leads to the token-expired alert; any other error
						// is dropped without notice.
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						}
					}
				}
			};
			String url = AppConfig.getHostV2() + "social/plane/subject/?count=20";
			// The request goes to the first page with count=20 and passes 180000 as the timeout
			// argument.
			mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
		}
	    
	    
		// 加载更多数据
		private void loadMoreDatas () {
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						// Unlike the first load, this one appends to mListDatas and does not clear
						// it. The saved "next" link is replaced, so a response without more pages
						// stops any further loading.
						mNextUrl = response.optString("next");
						JSONArray jsonArr = response.optJSONArray("results");
						if (jsonArr != null && jsonArr.length() > 0) {
							for (int i = 0; i < jsonArr.length(); i++) {
								mListDatas.add(jsonArr.optJSONObject(i));
							}
						}
						mListAdapter.notifyDataSetChanged();
					}
					mIsLoading = false;
					mMoreView.setVisibility(View.GONE);
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mIsLoading = false;
					mMoreView.setVisibility(View.GONE);
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
						}
					}
				}
			};
			// Relies on onScrollStateChanged having checked that mNextUrl is non-empty and not
			// "null".
			mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
		}
	
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		String dateLabel = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        mMavenRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(dateLabel);
        // A refresh reloads the first page without the wait dialog, because the pull header
        // already shows progress.
        getMavenListDatas(false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if (mLastItemVisible) {
					// The check also rejects the text "null", which org.json's optString gives
					// when the "next" field is JSON null.
					boolean hasMore = !GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl);
					if (hasMore && !mIsLoading) {
						mIsLoading = true;
						mMoreView.setVisibility(View.VISIBLE);
						loadMoreDatas();
					} else if (!mIsLoading) {
						mMoreView.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True once the visible range reaches the final row. For example, firstVisibleItem 15 plus
		// 6 visible rows gives 21, which is at least a total of 21. An empty list never counts.
		mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
	}
}
