package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.adapters.ZhiliaoFindListAdapter;
import com.ralrano.adapters.ZhiliaoMineListAdapter;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.model.main.MPSZhiLiaoPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.BadgeView;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPSZhiliaoFragment extends Fragment implements View.OnClickListener , OnCountChangeListener{
	public static final String TAG = MPSZhiliaoFragment.class.getSimpleName();
	public static MPSMonitorProxy listeners = 
    		new MPSMonitorProxy(OnCountChangeListener.class) ;
	private BadgeView mBadgeView;
	
	
	private ImageView mTitleBackBtn;
	private RelativeLayout mTitleLeftBtn ;
	private TextView mTitleRightBtn;
	private RelativeLayout mTitle_bar;
	
	private	ToggleButton mMineSwitchBtn;
	private ToggleButton mFindSwitchBtn;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private boolean mDisplayMineTab;
	private boolean mDisplayFindTab;
	
	private boolean mIsAdmin;
	private PullToRefreshListView mMineRefreshList;
	private PullToRefreshListView mFindRefreshList;
	private ListView mMineListView;
	private ListView mFindListView;
	private LinearLayout mMineFooterView;
	private LinearLayout mFindFooterView;
	private View mMineEmptyRootView;
	private View mFindEmptyRootView;
	private ImageView mMineEmptyViewIcon;
	private TextView mMineEmptyViewDes;
	private ImageView mFindEmptyViewIcon;
	private TextView mFindEmptyViewDes;
	private ZhiliaoMineListAdapter mMineListAdapter;
	private ZhiliaoFindListAdapter mFindListAdapter;
	private List<JSONObject> mMineListDatas;
	private List<JSONObject> mFindListDatas;
	private boolean mIsMineLoading;
	private boolean mIsFindLoading;
	private String mMineNextUrl;
	private String mFindNextUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mIsAdmin = args.getBoolean("is_admin" , false);
			mDisplayMineTab = args.getBoolean("open_mine_tab" , false);
			mDisplayFindTab = args.getBoolean("open_find_tab" , false);
		}
		
		// This package always opens on the find tab, whatever the arguments asked for.
		if(AppConfig.ITVALUE_PACKAGE.equals(AppConfig.getPackage())){
			mDisplayMineTab = false;
			mDisplayFindTab = true;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_zhiliao_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view , Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initComponents();
	}
	
	private void initComponents() {
		listeners.addListener(this);
		mBadgeView = new BadgeView(getActivity());
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(getActivity(),ralrano.core.R.string.aq_wait_msg, true , 
				new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				// Cancelling the dialog cancels the requests through the helper created for this
				// fragment's tag, a page load with them.
				mRequestHelper.cancelRequest();
				mIsMineLoading = false;
				mIsFindLoading = false;
			}
		});
		
		mTitle_bar = (RelativeLayout)getView().findViewById(R.id.title_bar);
		mTitleBackBtn = (ImageView) getView().findViewById(R.id.task_title_left_back_btn);
		mTitleLeftBtn = (RelativeLayout)getView().findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView)getView().findViewById(R.id.titlebar_right_btn);
		mMineSwitchBtn = (ToggleButton) getView().findViewById(R.id.mine_switch_btn);
		mFindSwitchBtn = (ToggleButton) getView().findViewById(R.id.find_switch_btn);
		mMineRefreshList = (PullToRefreshListView)getView().findViewById(R.id.mine_refresh_listview);
		mFindRefreshList = (PullToRefreshListView)getView().findViewById(R.id.find_refresh_listview);
		
		
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mTitleBackBtn.setOnClickListener(this);
		// Admin view shows only the find list with no title bar; the mine list and its listeners
		// are never set up, so every mine field stays null for admins.
		if (mIsAdmin) {
			mTitle_bar.setVisibility(View.GONE);
			mMineRefreshList.setVisibility(View.GONE);
			mFindRefreshList.setBackgroundColor(Color.WHITE);
		}else{
			mFindRefreshList.setVisibility(View.GONE);
			initMineRefreshListeners();
		}
		initFindRefreshListeners();
		
		mMineSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mFindSwitchBtn.setChecked(false);
					mMineSwitchBtn.setChecked(true);
					mMineRefreshList.setVisibility(View.VISIBLE);
					mFindRefreshList.setVisibility(View.GONE);
					// mMineListDatas is created only in initMineRefreshListeners, which runs only
					// for non-admins. For an admin this toggle must not become checked, or this
					// line throws.
					if (mMineListDatas.size() == 0) {
						getMineDatas(true);
					}else{
						// Refetching with count set to the number of rows already held reloads the
						// same depth in one request, so the reload keeps what had been paged in.
						// For example, 40 rows held gives ?count=40.
						String url = AppConfig.getHostV2() + "social/plane/relation/?count=" + mMineListDatas.size();
						getMineDatas(url , false);
					}
				}else{
					// Unchecking the only checked tab rechecks it, so one of the two toggles is
					// always on. Calling setChecked inside this listener fires it again; the
					// isChecked branch sets both buttons explicitly so the nested call settles.
					if (!mFindSwitchBtn.isChecked()) {
						mMineSwitchBtn.setChecked(true);
					}
				}
			}
		});
		
		mFindSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mFindSwitchBtn.setChecked(true);
					mMineSwitchBtn.setChecked(false);
					mMineRefreshList.setVisibility(View.GONE);
					mFindRefreshList.setVisibility(View.VISIBLE);
					if (mFindListDatas.size() == 0) {
						getFindDatas(true);
					}else{
						// Same rule as the mine tab: count equals the rows already held, so 25
						// loaded rows ask for ?count=25 and the list keeps its depth. The order
						// keeps the newest update first.
						String url = AppConfig.getHostV2() + "social/plane/?count="+mFindListDatas.size() + "&order=-last_update_time";
						getFindDatas(url , false);
					}
				}else{
					// Mirror of the mine listener: the find tab cannot be turned off unless the
					// mine tab is already on.
					if (!mMineSwitchBtn.isChecked()) {
						mFindSwitchBtn.setChecked(true);
					}
				}
			}
		});
		
		// Mine wins when both flags are set; with neither flag the mine tab is the default. An admin,
		// who has no mine list, always gets the find tab.
		if (mDisplayMineTab && !mIsAdmin) {
			mMineSwitchBtn.setChecked(true);
			mFindSwitchBtn.setChecked(false);
		}else if(mDisplayFindTab || mIsAdmin){
			mMineSwitchBtn.setChecked(false);
			mFindSwitchBtn.setChecked(true);
		}else{
			mMineSwitchBtn.setChecked(true);
			mFindSwitchBtn.setChecked(false);
		}
	}
	private void initMineRefreshListeners() {
		mMineFooterView = (LinearLayout)getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mMineFooterView.setVisibility(View.GONE);
		mMineEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
		mMineEmptyViewIcon = (ImageView) mMineEmptyRootView.findViewById(R.id.emptyViewIcon);
		mMineEmptyViewDes = (TextView) mMineEmptyRootView.findViewById(R.id.emptyViewDes);
		mMineListDatas = new ArrayList<JSONObject>();
		mMineListAdapter = new ZhiliaoMineListAdapter(getActivity(), mMineListDatas);
		mMineListView = mMineRefreshList.getRefreshableView();
		mMineListView.addFooterView(mMineFooterView);
		mMineListView.setEmptyView(mMineEmptyRootView);
		mMineListView.setAdapter(mMineListAdapter);
		
		mMineRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a page load is running, a pull only closes the refresh header, so a reload
				// cannot clear the list under an append.
				if(mIsMineLoading){
					mMineRefreshList.onRefreshComplete();
				}else{
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mMineRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					getMineDatas(false);
				}

			}
		});

		mMineRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// optString returns the text "null" when the server sends a JSON null for next, so
				// that text is treated like an empty URL, meaning no further page.
				if(GeneralTools.isEmpty(mMineNextUrl) || "null".equals(mMineNextUrl)){
					mMineFooterView.setVisibility(View.GONE);
				}else{
					// The flag is set before the request starts so repeated last-item events
					// cannot start a second page load. Both callbacks of loadMoreMineDatas clear
					// it again.
					if(!mIsMineLoading){
						mIsMineLoading = true;
						mMineFooterView.setVisibility(View.VISIBLE);
						loadMoreMineDatas();
					}
				}

			}
		});
		mMineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jsonObj = (JSONObject)parent.getItemAtPosition(position);
				if(jsonObj != null){
					Intent intent = new Intent(getActivity() , MPSZhiLiaoDetailPager.class);
					// Mine rows are relation records, so the detail page gets their plane field;
					// find rows pass their own id instead.
					intent.putExtra("dataid", jsonObj.optInt("plane"));
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}
				
			}
		});
	}
	
	
	private void initFindRefreshListeners() {
		mFindFooterView = (LinearLayout)getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
		mFindFooterView.setVisibility(View.GONE);
		if (mIsAdmin) {
			// The admin empty layout is looked up for the description only. mFindEmptyViewIcon
			// stays null for admins, and the empty view setters check mIsAdmin before using it.
			mFindEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_record_empty_view, null);
			mFindEmptyViewDes = (TextView) mFindEmptyRootView.findViewById(R.id.emptyViewDes);
		}else{
			mFindEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
			mFindEmptyViewIcon = (ImageView) mFindEmptyRootView.findViewById(R.id.emptyViewIcon);
			mFindEmptyViewDes = (TextView) mFindEmptyRootView.findViewById(R.id.emptyViewDes);
		}
		
		mFindListDatas = new ArrayList<JSONObject>();
		mFindListAdapter = new ZhiliaoFindListAdapter(getActivity(), mFindListDatas);
		mFindListView = mFindRefreshList.getRefreshableView();
		mFindListView.addFooterView(mFindFooterView);
		mFindListView.setEmptyView(mFindEmptyRootView);
		mFindListView.setAdapter(mFindListAdapter);
		
		mFindRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(mIsFindLoading){
					mFindRefreshList.onRefreshComplete();
				}else{
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					mFindRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					getFindDatas(false);
				}

			}
		});

		mFindRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if(GeneralTools.isEmpty(mFindNextUrl) || "null".equals(mFindNextUrl)){
					mFindFooterView.setVisibility(View.GONE);
				}else{
					if(!mIsFindLoading){
						mIsFindLoading = true;
						mFindFooterView.setVisibility(View.VISIBLE);
						loadMoreFindDatas();
					}
				}

			}
		});
		mFindListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jsonObj = (JSONObject)parent.getItemAtPosition(position);
				if(jsonObj != null){
					Intent intent = new Intent(getActivity() , MPSZhiLiaoDetailPager.class);
					intent.putExtra("dataid", jsonObj.optInt("id"));
					if (mIsAdmin) {
						intent.putExtra("isAdmin", true);
					}
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
				}

			}
		});
	}
	
	
	private void getMineDatas(boolean showDialog){
		getMineDatas(null , showDialog);
	}
	
	private void getMineDatas(String httpUrl , boolean showDialog){
		// Only one wait dialog is shared by both lists, so an open one is closed before a new
		// request decides whether to show it again.
		if(mDialog.isShowing()){
			mDialog.dismiss();
		}
		if(showDialog){
			mDialog.show();
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mMineRefreshList.onRefreshComplete();
				if(response != null){
					int count = response.optInt("count");
					mMineNextUrl = response.optString("next");
					// With count 0 the old rows are cleared, so the empty view shows its text.
					if(count == 0){
						mMineListDatas.clear();
						mMineListAdapter.notifyDataSetChanged();
						setMineSuccessEmptyView();
					}else{
						// A full reload replaces the list instead of appending, and next is reset
						// from this response so paging starts again from this depth.
						mMineListDatas.clear();
						JSONArray jsonArr = response.optJSONArray("results");
						// optJSONArray returns null when results is absent, so a nonzero count
						// without results throws here.
						for(int i = 0 ; i < jsonArr.length() ; i ++){
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mMineListDatas.add(jsonObj);
						}
						mMineListAdapter.notifyDataSetChanged();
					}
					// The answers not yet read in the followed questions show as the badge.
					int unread = 0;
					for (JSONObject row : mMineListDatas) {
						unread += row.optInt("new_messages_num");
					}
					if (listeners.getListener() != null) {
						((OnCountChangeListener) listeners.getListener()).onCountChanged(unread);
					}

				}else{
					setMineFailedEmptyView();
				}

			}

		};


		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mMineRefreshList.onRefreshComplete();
				setMineFailedEmptyView();
				// A 401 or 403 shows the token expired alert; other failures only show the network
				// error empty view.
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}

			}

		};
		
		String url = AppConfig.getHostV2() + "social/plane/relation/";
		// An empty or null URL falls back to the first page of the relation list.
		if(!GeneralTools.isEmpty(httpUrl)){
			url = httpUrl;
		}
		// Every request here uses a timeout of 3 * 60 * 1000 = 180000 ms.
		mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);
	}
	
	private void getFindDatas(boolean showDialog){
		getFindDatas(null , showDialog);
	}
	
	private void getFindDatas(String httpUrl , boolean showDialog){
		if(mDialog.isShowing()){
			mDialog.dismiss();
		}
		if(showDialog){
			mDialog.show();
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mFindRefreshList.onRefreshComplete();

				if(response != null){
					int count = response.optInt("count");
					// The find list uses the same reload rules as the mine list above.
					mFindNextUrl = response.optString("next");
					if(count == 0){
						mFindListDatas.clear();
						mFindListAdapter.notifyDataSetChanged();
						setFindSuccessEmptyView();
					}else{
						mFindListDatas.clear();
						JSONArray jsonArr = response.optJSONArray("results");
						for(int i = 0 ; i < jsonArr.length() ; i ++){
							JSONObject jsonObj = jsonArr.optJSONObject(i);
							mFindListDatas.add(jsonObj);
						}
						mFindListAdapter.notifyDataSetChanged();
					}

				}else{
					setFindFailedEmptyView();
				}

			}

		};


		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				mFindRefreshList.onRefreshComplete();
				setFindFailedEmptyView();
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}

			}

		};
		
		String url = AppConfig.getHostV2() + "social/plane/?order=-last_update_time";
		if(!GeneralTools.isEmpty(httpUrl)){
			url = httpUrl;
		}
		mRequestHelper.getJSONObject4Get(url, 3 * 60 * 1000, true, success, error);
	}
	
	private void loadMoreMineDatas(){
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The flag is cleared before the response is checked so a null response cannot
				// leave paging locked.
				mIsMineLoading = false;
				if(response != null){
					// Appended rows are added after the existing ones; next moves to the following
					// page, or to "null" at the end.
					mMineNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					for(int i = 0 ; i < jsonArr.length() ; i ++){
						JSONObject jsonObj = jsonArr.optJSONObject(i);
						mMineListDatas.add(jsonObj);
					}
					mMineListAdapter.notifyDataSetChanged();
				}

			}

		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mIsMineLoading = false;
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}

			}
		};
		mRequestHelper.getJSONObject4Get(mMineNextUrl, 3 * 60 * 1000, true, success, error);
	}
	
	private void loadMoreFindDatas(){
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mIsFindLoading = false;
				if(response != null){
					mFindNextUrl = response.optString("next");
					JSONArray jsonArr = response.optJSONArray("results");
					for(int i = 0 ; i < jsonArr.length() ; i ++){
						JSONObject jsonObj = jsonArr.optJSONObject(i);
						mFindListDatas.add(jsonObj);
					}
					mFindListAdapter.notifyDataSetChanged();
				}

			}

		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mIsFindLoading = false;
				if(error != null && error.networkResponse != null){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
					}
				}

			}
		};
		mRequestHelper.getJSONObject4Get(mFindNextUrl, 3 * 60 * 1000, true, success, error);
	}
	
	private void setMineSuccessEmptyView(){
		mMineEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
		mMineEmptyViewDes.setText(ralrano.core.R.string.zhiliao_mine_empty);
	}
	private void setMineFailedEmptyView(){
		mMineEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
		mMineEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
	}
	private void setFindSuccessEmptyView(){
		if (mIsAdmin) {
			mFindEmptyViewDes.setText(ralrano.core.R.string.zhiliao_find_success_empty);
		}else{
			mFindEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_smile);
			mFindEmptyViewDes.setText(ralrano.core.R.string.zhiliao_find_empty);
		}
	}
	private void setFindFailedEmptyView(){
		if (mIsAdmin) {
			mFindEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
		}else{
			mFindEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
			mFindEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Pending requests are cancelled when the fragment leaves the screen, a page load with them,
		// so paging is free again; onResume fetches again.
		mRequestHelper.cancelRequest();
		mIsMineLoading = false;
		mIsFindLoading = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!mIsAdmin){
			if (mMineListDatas == null || mMineListDatas.size() == 0) {
				getMineDatas(true);
			}else{
				// On resume the mine list reloads to its current depth (count = rows held) so
				// paged-in rows stay. Unlike a tab switch, this path always shows the wait dialog.
				String url = AppConfig.getHostV2() + "social/plane/relation/?count=" + mMineListDatas.size();
				getMineDatas(url , true);
			}
		}
		
		// The null check matters here: when the fragment is admin, initMineRefreshListeners never
		// runs and mMineListDatas stays null, which is why the mine refresh above is skipped for
		// admins.
		if (mFindListDatas == null || mFindListDatas.size() == 0) {
			getFindDatas(true);
		}else{
			String url = AppConfig.getHostV2() + "social/plane/?count="+mFindListDatas.size() + "&order=-last_update_time";
			getFindDatas(url , true);
		}
	}
	
	@Override
	public void onDestroy() {
		// listeners is static and shared (the tool tab listens too), so only this fragment leaves it.
		listeners.removeListener(this);
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		// Fast repeated taps are dropped so the search page cannot open twice.
		if(GKUtils.isFastDoubleClick()) return;
		if (v == mTitleLeftBtn) {
			// the left title button does nothing on click
		}else if (v == mTitleBackBtn) {
			if(getActivity() instanceof MPSZhiLiaoPager){
				((MPSZhiLiaoPager)getActivity()).finishActivity();
			}
		}else if(v == mTitleRightBtn){
			Intent intent = new Intent(getActivity(), MPSZhiLiaoSearchPager.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}

	@Override
	public void onCountChanged(int count) {
		setCountLabel(count);
	}
	
	private void setCountLabel(int totalCount){
		// A count of zero or less hides the badge. The badge is attached to the left title button
		// only when there is a count to show.
		if(totalCount <= 0){
			mBadgeView.setVisibility(View.GONE);
		}else{
			mBadgeView.setVisibility(View.VISIBLE);
			mBadgeView.setBadgeCount(totalCount);
			mBadgeView.setTargetView(mTitleLeftBtn);
			mBadgeView.setTextColor(Color.parseColor("#ff0000"));
			mBadgeView.setBackground(9, Color.parseColor("#ffffff"));
		}
	}
}
