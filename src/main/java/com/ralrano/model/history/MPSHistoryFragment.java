/*
 * Shows the signed-in user's task history as a pull-to-refresh expandable list. Records come from
 * paged JSON requests, a per-user disk cache, and a local favorites table. The root layout is
 * inflated once in onCreate and handed back on every onCreateView, so setup and the first load run
 * only on the first onViewCreated, and later resumes reload. getHistoryDatas replaces the list
 * with the first page and remembers the next-page URL; scrolling to the end calls loadMoreDatas,
 * which appends. The title-bar right button switches the same list between server records and
 * favorites, and isMyFavorite decides how refresh, paging and long-press behave.
 */
package com.ralrano.model.history;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.cache.ACache;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnCountChangeListener;
import com.ralrano.listeners.OnFavoriteCountChangeListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.mobiletask.MPSMobileTaskDetailPager;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshExpandableListView;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the listener for title clicks, list scrolling, group clicks,
 * pull-to-refresh and long presses. Through the static proxy it also receives count and
 * favorite-count changes.
 */
@SuppressLint("NewApi")
public class MPSHistoryFragment extends Fragment implements View.OnClickListener, OnCountChangeListener, AbsListView.OnScrollListener, ExpandableListView.OnGroupClickListener,OnFavoriteCountChangeListener,PullToRefreshBase.OnRefreshListener<ExpandableListView>, AdapterView.OnItemLongClickListener{
    /**
     * Also used as the tag passed to AppConfig.getRequestHelper, so the requests made here share
     * one helper that the wait dialog's cancel can stop.
     */
    public static final String TAG = MPSHistoryFragment.class
            .getSimpleName();
    private ImageView mTitleLeftBtn,mTitleBackBtn;
    private TextView mTitleLeftCount;
    private TextView mTitleRightBtn;
    private TextView mTitleDropDownBtn;
    private RelativeLayout mTitleLeftLayout;
    private LinearLayout mContain_layout;

    private RelativeLayout mRootLayout;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    private View mEmptyRootView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;
    private PullToRefreshExpandableListView mRefreshExpandListView;
    private ExpandableListView mExpandableList;
    private MPSHistoryExpandableListAdapter mListAdapter;
    private View mMoreView;
    /**
     * The "next" field of the last page response. onScrollStateChanged treats an empty value or
     * the literal "null" as no further page; org.json's optString returns "null" for a JSON null.
     */
    private String mNextUrl;
    /**
     * Recomputed on every onScroll; read at idle to decide whether to page.
     */
    private boolean mLastItemVisible;
    /**
     * Set before loadMoreDatas starts and cleared by both of its callbacks, so one scroll stop
     * cannot start a second page request while one is pending.
     */
    private boolean mIsLoading;
    /**
     * Group toggled by the last ordinary group click, used to collapse the previously expanded
     * group. It starts at 0, which is only compared, never expanded on its own.
     */
    private int mLastClickGroupPos;
    private TaskCategoryView mCategoryView;
    /**
     * True while the category panel is open; the dropdown click, the item selection callback,
     * getCategoryViewMiss and getCategoryViewShow all keep it in step with the arrow icon and list
     * alpha.
     */
    private boolean mIsShow;
    /**
     * Set at the end of the first onViewCreated; until then the views built in initViews do not
     * exist, which getCategoryViewShow checks.
     */
    private boolean mHasStart;
	/**
	 * The key is built when the fragment is created, from the "ue_id" preference of the user
	 * signed in at that moment, so each user keeps a cache of their own.
	 */
	private final String CACHE_KEY = "gk_record_cache_"+ Preferences.getString("ue_id", "");
	/**
	 * Disk cache holding the last history list under CACHE_KEY, read on first view creation and
	 * when leaving favorites, written in onDestroy.
	 */
	private ACache mCache = null;
	/**
	 * Sent as the cat_id query value. The empty string is the id of the seeded "all" category
	 * entry, so it asks for records of every category.
	 */
	private String mCurrentCategoryId="";
    /**
     * Static, so it outlives any one fragment instance. initViews adds this fragment, and
     * onDestroy calls removeAllListeners on it.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnCountChangeListener.class,OnFavoriteCountChangeListener.class);
    /**
     * Shared with TaskCategoryView, which is notified after getCategoryDatas appends to it; index
     * 0 is the synthetic "all" entry built in initViews.
     */
    private List<JSONObject> mCategoryDatas;
    /**
     * One list object for the fragment's life. The adapter is built around it, so every load
     * clears and refills it rather than assigning a new list.
     */
    private List<JSONObject> mHistoryDatas = new ArrayList<JSONObject>();
    /**
     * True while favorites from the local database are shown instead of server records. Paging,
     * pull-to-refresh reloads, resume reloads and long-press deletion are skipped in that mode.
     */
    private boolean isMyFavorite = false;
    /**
     * Assigned only for one package constant in initViews, the same case that enables long-press
     * deletion, so only onItemLongClick and its dialog use it.
     */
    private CacheDBManager mDbManager;
    /**
     * Task ids stored as favorites, reread at each long press so the delete confirmation can also
     * drop the favorite.
     */
    private List<String> mFavorites;
    /**
     * Counts onResume calls; only calls after the first trigger a reload.
     */
    private int mResumeCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating here, with no parent, instead of in onCreateView keeps one view tree and the
        // list state in it across view recreation.
        mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.v4_history_frame, null);
		mCache = ACache.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A View can have only one parent, so the reused root is detached from any previous
        // container before it is returned; adding it again while attached would throw.
        ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (parent != null) {
            parent.removeView(mRootLayout);
        }
        return mRootLayout;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The first onResume follows onViewCreated, which has already loaded data, so the counter
        // skips that call and only later resumes (returning from a detail screen, for example)
        // reload the list. Favorites are local and stay as shown (onFavoriteCountChanged
        // rebuilds them).
        if(mResumeCount>0 && !isMyFavorite){
            // Groups are collapsed first because expanded positions would otherwise point into the
            // records that the reload replaces.
            for (int i=0; i<mHistoryDatas.size(); i++) {
                mExpandableList.collapseGroup(i);
            }
            getHistoryDatas(mCurrentCategoryId,true);
        }
        mResumeCount++;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view is reused (see onCreate): its views, listeners and records are set up on
        // the first creation only, and a later one keeps them; onResume reloads the list.
        if (mHasStart)
            return;
        initViews();
		// Cached records are shown at once, followed by a request without the wait dialog that
		// replaces them. With no cache, the request shows the dialog because the screen has
		// nothing yet.
		JSONArray jsonArr =getCacheTaskDatas();
		if (jsonArr == null)
			getHistoryDatas(mCurrentCategoryId,true);
		else{
			for (int i = 0; i < jsonArr.length(); i++) {
				mHistoryDatas.add(jsonArr.optJSONObject(i));
			}
			invalidateListView();
			getHistoryDatas(mCurrentCategoryId,false);
		}
        mHasStart = true;
    }
    /**
     * Must run after the view exists, since it looks everything up through getView(). It registers
     * with the proxy and builds the wait dialog, whose cancel stops pending requests on the shared
     * helper. It also wires the title bar, category panel, list listeners and the paging footer.
     */
    private void initViews(){
        listeners.addListener(this);

        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mTitleLeftLayout = (RelativeLayout) getView().findViewById(R.id.titlebar_left_layout);
        mTitleLeftBtn = (ImageView) getView().findViewById(R.id.titlebar_left_btn);
        mTitleBackBtn = (ImageView) getView().findViewById(R.id.titlebar_back_btn);
        mTitleRightBtn = (TextView) getView().findViewById(R.id.title_right_btn);
        mTitleLeftCount = (TextView) getView().findViewById(R.id.titlebar_left_count);
        mTitleDropDownBtn = (TextView) getView().findViewById(R.id.task_title_dropdown_btn);

        mContain_layout = (LinearLayout) getView().findViewById(R.id.contain_layout);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleBackBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);
        // The back button is shown and the left layout, which contains the count label, is hidden.
        mTitleBackBtn.setVisibility(View.VISIBLE);
        mTitleLeftLayout.setVisibility(View.GONE);
		mFavorites = new ArrayList<String>();

        // The dropdown's initial title depends on which package constant matches the running
        // package.
        if (AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())) {
            mTitleDropDownBtn.setText(R.string.tab_task_record_crtc);
        } else {
            mTitleDropDownBtn.setText(ralrano.core.R.string.menu_record);
        }

        // The category list is seeded with an "all" entry whose id is the empty string; choosing
        // it sends an empty cat_id. Server categories are appended after it by getCategoryDatas.
        mCategoryDatas = new ArrayList<JSONObject>();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", "");
            jsonObj.put("name", getString(ralrano.core.R.string.task_all));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCategoryDatas.add(jsonObj);
        // The panel loads categories from the same URL as getCategoryDatas and draws from
        // mCategoryDatas. On selection it shows the chosen name, fades the list back in, flips the
        // arrow down, closes the panel, leaves favorites mode and reloads that category with the
        // wait dialog.
        mCategoryView = new TaskCategoryView(getActivity(),AppConfig.getHost()+"course/category/?content_type=plan&count=1000", mCategoryDatas, mRequestHelper, new TaskCategoryView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(String categoryId, String categoryName) {
				mTitleDropDownBtn.setText(categoryName);
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f,
                        1.0f).setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = false;
                mTitleRightBtn.setText(ralrano.core.R.string.my_favorite);
                isMyFavorite = false;
                // Expanded groups are collapsed before the list is replaced, for the same reason
                // as in onResume.
                for(int i = 0;i<mHistoryDatas.size();i++){
                    if(mExpandableList.isGroupExpanded(i)){
                        mExpandableList.collapseGroup(i);
                    }
                }
                mCurrentCategoryId=categoryId;
                getHistoryDatas(categoryId, true);
			}
		});
        // Fills mCategoryDatas asynchronously; the panel is added to the layout right away and
        // refreshed when the answer arrives.
        getCategoryDatas();
        mContain_layout.addView(mCategoryView);
        mEmptyRootView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);
        mRefreshExpandListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.refreshExpandList);
        mExpandableList = mRefreshExpandListView.getRefreshableView();
        // The empty view's icon and text are switched by setSuccessEmptyView and
        // setFailedEmptyView to tell "no records" from a failed load.
        mExpandableList.setEmptyView(mEmptyRootView);
        mRefreshExpandListView.setOnRefreshListener(this);
        mExpandableList.setOnScrollListener(this);
        mExpandableList.setOnGroupClickListener(this);
        // Long-press deletion is wired only when the package matches this one constant, which is
        // also the only case that assigns mDbManager.
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            mDbManager = AppConfig.getDBManager();
            mExpandableList.setOnItemLongClickListener(this);
        }


        // The footer is added here, before invalidateListView ever sets an adapter. It is
        // registered as not selectable and stays hidden until a page load starts.
        mMoreView = LayoutInflater.from(getActivity()).inflate(ralrano.core.R.layout.mps_list_footer, null);
        mMoreView.setVisibility(View.GONE);
        mExpandableList.addFooterView(mMoreView, null, false);
    }
    /**
     * Replaces mHistoryDatas with the first page of records for categoryId. Any open dialog is
     * dismissed first, so a repeated call never stacks dialogs; showDialog is false for background
     * refreshes that should not block the screen.
     */
    private void getHistoryDatas(String categoryId,boolean showDialog){
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mDialog != null && showDialog) {
            mDialog.show();
        }
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mRefreshExpandListView.onRefreshComplete();
                    if (!isAdded())
                        return;

                    // A null result shows the network-error text. A count of 0 shows the "no
                    // history" text. mHistoryDatas is cleared in both the empty and the normal
                    // case, so stale records never remain. For example, count 20 with 8 results
                    // leaves 8 rows, and "next" holds the URL for the following 8.
                    JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
                    if (jsonObj != null) {
                        mNextUrl = jsonObj.optString("next");
                        mHistoryDatas.clear();
                        if (jsonObj.optInt("count") == 0) {
                            setSuccessEmptyView();
                        } else {
                            JSONArray jsonArr = jsonObj.optJSONArray("results");
                            if (jsonArr != null) {
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    mHistoryDatas.add(jsonArr.optJSONObject(i));
                                }
                            }

                        }
                    } else {
                        setFailedEmptyView(false);
                    }
                    invalidateListView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                mRefreshExpandListView.onRefreshComplete();
                if (!isAdded())
                    return;
                // A 401 or 403 shows the expired-token alert and returns without touching the list
                // or empty view. Any other failure, or one with no network response, shows the
                // error text.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(
                                getActivity());
                        return;
                    }
                }
                setFailedEmptyView(false);
                invalidateListView();
            }
        };
        // The URL depends on the package. Two package constants use the custom host with their own
        // path segment plus is_delete=1; every other package uses the v2 host. All variants ask
        // for status=2, 8 records per page, newest last_update_time first, with a timeout of 3 *
        // 60 * 1000 = 180000 ms.
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            mRequestHelper.getJSONObject4Get(AppConfig
                            .getCustomHost()
                            + "notification/homeinns/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&is_delete=1&cat_id=" + categoryId, 3 * 60 * 1000,
                    true, success, error);
        } else if (AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
            mRequestHelper.getJSONObject4Get(AppConfig
                            .getCustomHost()
                            + "notification/muzhishu/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&is_delete=1&cat_id=" + categoryId, 3 * 60 * 1000,
                    true, success, error);
        } else {
            mRequestHelper.getJSONObject4Get(AppConfig
                            .getHostV2()
                            + "notification/learner/usertask/ongoing-plan/?status=2&count=8&order=-last_update_time&cat_id=" + categoryId, 3 * 60 * 1000,
                    true, success, error);
        }
    }
    /**
     * The adapter is created the first time there is something to show, around the shared list;
     * later calls only notify it of the changed contents.
     */
    private void invalidateListView() {
        if (mListAdapter == null) {
            mListAdapter = new MPSHistoryExpandableListAdapter(getActivity(), mHistoryDatas, mRequestHelper);
            mExpandableList.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        }

    }
    /**
     * Fetches the page at mNextUrl and appends its results, then stores the new "next" so the
     * following scroll stop asks for the page after it. Both callbacks clear mIsLoading and hide
     * the footer, so a failed page can be retried by scrolling again. The caller sets mIsLoading
     * and shows the footer.
     */
    private void loadMoreDatas() {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
                if (jsonObj != null) {
                    mNextUrl = jsonObj.optString("next");
                    JSONArray jsonArr = jsonObj.optJSONArray("results");
                    if (jsonArr != null) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            mHistoryDatas.add(jsonArr.optJSONObject(i));
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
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
        mRequestHelper.getJSONObject4Get(mNextUrl, 3 * 60 * 1000, true, success, error);
    }
    private void getCategoryDatas(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // getString below needs the activity, so an answer that comes after the fragment
                // left it is dropped.
                if (!isAdded())
                    return;
                if(response!=null){
                    // Each category with a "children" array gets a synthetic first child named
                    // "all" that copies the parent's id, type, parent and content_type, so picking
                    // it selects the whole parent. For example, parent 5 with children [A, B]
                    // becomes [{id 5, "all"}, A, B]. Categories without children are appended
                    // unchanged.
                    JSONArray jsonArr = response.optJSONArray("results");
                    if(jsonArr!=null){
                        for(int i=0;i<jsonArr.length();i++){
                            JSONObject jsonObj=jsonArr.optJSONObject(i);
                            if(jsonObj!=null){
                                JSONArray array=jsonObj.optJSONArray("children");
                                if(array!=null){
                                    JSONObject jo=new JSONObject();
                                    try {
                                        jo.put("id", jsonObj.optInt("id"));
                                        jo.put("type", jsonObj.optInt("type"));
                                        jo.put("parent", jsonObj.optInt("parent"));
                                        jo.put("content_type", jsonObj.optInt("content_type"));
                                        jo.put("name",getString(ralrano.core.R.string.task_all));
                                        JSONArray newArray = new JSONArray();
                                        newArray.put(jo);
                                        for(int j=0;j<array.length();j++){
                                            newArray.put(array.get(j));
                                        }
                                        jsonObj.put("children", newArray);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            mCategoryDatas.add(jsonObj);
                        }
                        mCategoryView.notifyDataSetChanged();
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(AppConfig.getHost()+"course/category/?content_type=plan&count=1000", 3 * 60 * 1000, true, success, error);

    }

    /**
     * Used when the server reports zero records.
     */
    private void setSuccessEmptyView() {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.history_task_empty);
    }

    /**
     * true is passed when the favorites table is empty, false after a failed or unreadable history
     * response.
     */
    private void setFailedEmptyView(boolean isFavorite) {
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        if(isFavorite){
            mEmptyViewDes.setText(ralrano.core.R.string.history_favorite_empty);
        }else{
            mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging starts only when scrolling stops with the last row visible and history, not
        // favorites, is shown. hasMore is false when mNextUrl is empty or the literal "null".
        switch (scrollState) {
            case SCROLL_STATE_IDLE: //空闲状态
                if (mLastItemVisible && !isMyFavorite) {
                    boolean hasMore = !(GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl));
                    if (hasMore && !mIsLoading) {
                        mIsLoading = true;
                        mMoreView.setVisibility(View.VISIBLE);
                        loadMoreDatas();
                    } else {
                        mIsLoading = false;
                        mMoreView.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The counts include the hidden footer. For example, first 3, visible 5, total 8 gives 3 +
        // 5 = 8 >= 8, so the end is reached; a total of 0 never counts as the end.
        mLastItemVisible = totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount;
    }


    /**
     * Always returns true so the list does not expand groups itself; expansion, collapse and
     * navigation are decided here. Exceptions, such as a record with no "content" array, are
     * caught and logged, and the click then does nothing.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        try {
            // invalid为true表示任务已失效
            boolean invalid = mHistoryDatas.get(groupPosition).optBoolean("invalid");
            if (invalid) {
                MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(getActivity());
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage(ralrano.core.R.string.task_has_invalid);
                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);

                builder.create().show();

            } else {
                // The task type comes from the first element of the record's "content" array.
                String taskType = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optString("type");
                JSONObject json = mHistoryDatas.get(groupPosition);
                String depends = json.optString("depends");
                // A "depends" value that reads as "null" is replaced by an empty array in the
                // stored record, so Gson receives an array when it builds
                // LearnRecordEntity.Results.
                if (depends.equals("null")) {
                    json.put("depends", new JSONArray());
                }
                LearnRecordEntity.Results results = new Gson().fromJson(json.toString(), LearnRecordEntity.Results.class);
                // Mobile tasks open their detail screen with editing turned off. Light apps open
                // the HTML viewer with the name, url, description, icon, share flag and id taken
                // from content[0].content. Any other type toggles its group in place.
                if ("mobiletask".equals(taskType)) {
                    Intent intent = new Intent(getActivity(),
                            MPSMobileTaskDetailPager.class);
                    intent.putExtra("mCanEdit", false);
                    intent.putExtra("results", results);
                    startActivity(intent);
                } else if ("lightapp".equals(taskType)) {
                    GeneralTools.dazhi("轻应用的详情--->" + mHistoryDatas.get(groupPosition).toString());
                    String name = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("name");
                    String htmlUrl = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("url");
                    String htmlDescription = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("description");
                    String htmlIcon = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("icon");
                    boolean shareable = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optBoolean("share_able");
                    String shareReportId = mHistoryDatas.get(groupPosition).optJSONArray("content").optJSONObject(0).optJSONObject("content").optString("id");
                    Intent intent = new Intent(getActivity(),
                            SuperCreateHtmlSeePager.class);
                    intent.putExtra("html_title", name);
                    intent.putExtra("html_url", htmlUrl);
                    intent.putExtra("html_description", htmlDescription);
                    intent.putExtra("html_icon", htmlIcon);
                    intent.putExtra("html_shareable", shareable);
                    intent.putExtra("html_share_report_id", shareReportId);
                    startActivity(intent);
                } else {
                    // Clicking an expanded group collapses it. Opening a different group first
                    // collapses the one opened by the previous click, so clicks keep at most one
                    // such group expanded.
                    boolean selfGroupExpanded = mExpandableList.isGroupExpanded(groupPosition);
                    if (selfGroupExpanded) {
                        mExpandableList.collapseGroup(groupPosition);
                    } else {
                        if (mLastClickGroupPos != groupPosition) {
                            boolean otherGroupExpanded = mExpandableList.isGroupExpanded(mLastClickGroupPos);
                            if (otherGroupExpanded) {
                                mExpandableList.collapseGroup(mLastClickGroupPos);
                            }
                        }

                        // expandGroup with an animate flag exists from API 14. Above
                        // ICE_CREAM_SANDWICH (API 14) it animates; otherwise the group expands
                        // plainly and the list scrolls to it.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            mExpandableList.expandGroup(groupPosition, true);
                        } else {
                            mExpandableList.expandGroup(groupPosition);
                            mExpandableList.setSelection(groupPosition);
                        }
                    }
                    mLastClickGroupPos = groupPosition;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped before any branch runs; the left button branch does
        // nothing.
        if (GKUtils.isFastDoubleClick())
            return;

        if (v == mTitleLeftBtn) {

        } else if (v == mTitleBackBtn) {
            // Back asks the hosting main pager to show its "task" page; in any other activity the
            // click has no effect.
            if (getActivity() != null && getActivity() instanceof MPSMainPager) {
                ((MPSMainPager) getActivity()).changePageFragment("task");
            }
        } else if (v == mTitleDropDownBtn) {
            // Opening the panel fades the list to 0.03 alpha over 400 ms and flips the arrow up.
            // Closing fades it back to 1.0 over 200 ms and flips it down. setBounds is needed
            // because setCompoundDrawables draws with the drawable's existing bounds.
            if (!mIsShow) {
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1.0f,
                        0.03f).setDuration(400).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = true;
            } else {
                ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f,
                        1.0f).setDuration(200).start();
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mIsShow = false;
            }
            mCategoryView.getViewShowOrMiss();
        } else if (v == mTitleRightBtn) {
            // Entering favorites fills the list from the database and shows the favorites-empty
            // text if there are none. Leaving resets the category to "all", restores cached
            // history at once if present, and reloads it from the server.
            if (!isMyFavorite) {
                mHistoryDatas.clear();
                List<JSONObject> list = AppConfig.getDBManager().getAllJsonObjFromFavorite();
                mHistoryDatas.addAll(list);
                if(((list == null || list.size() == 0))){
                    setFailedEmptyView(true);
                }
                if(mListAdapter!=null){
                    mListAdapter.notifyDataSetChanged();
                }
                mTitleDropDownBtn.setText(ralrano.core.R.string.title_bar_all);
            } else {
                mTitleDropDownBtn.setText(ralrano.core.R.string.title_bar_all);
                mCurrentCategoryId = "";
                JSONArray jsonArr = getCacheTaskDatas();
                if (jsonArr == null)
                    getHistoryDatas(mCurrentCategoryId,true);
                else{
                    mHistoryDatas.clear();
                    for (int i = 0; i < jsonArr.length(); i++) {
                        mHistoryDatas.add(jsonArr.optJSONObject(i));
                    }
                    invalidateListView();
                    getHistoryDatas(mCurrentCategoryId,false);
                }
            }

            // The label is chosen from the state before the flip: entering favorites shows the
            // "all" text, and leaving shows "my favorite".
            mTitleRightBtn.setText(isMyFavorite?ralrano.core.R.string.my_favorite:ralrano.core.R.string.title_bar_all);
            isMyFavorite = !isMyFavorite;
        }
    }

    @Override
    public void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        listeners.removeAllListeners();
		// The history list shown is cached on destroy; favorites are not, so the earlier history
		// cache stays while they are showing.
		cacheTaskDatas();
        super.onDestroy();
    }

	/**
	 * Copies the records into a JSONArray for storage under the per-user key.
	 */
	private void cacheTaskDatas() {
		// An empty list or the favorites are never written, so the previous cache stays instead of
		// being replaced by nothing or by other records.
		if (isMyFavorite || mHistoryDatas == null || mHistoryDatas.size() <= 0)
			return;
		JSONArray jsonArr = new JSONArray();
		for (JSONObject jsonObj : mHistoryDatas) {
			jsonArr.put(jsonObj);
		}
		mCache.put(CACHE_KEY, jsonArr);
	}

	/**
	 * Returns null when nothing is cached for the key, which callers take as a reason to fetch
	 * with the wait dialog.
	 */
	private JSONArray getCacheTaskDatas() {
		return mCache.getAsJSONArray(CACHE_KEY);
	}

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        // The pull header shows the current date and time in abbreviated form as its last-updated
        // label.
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        mRefreshExpandListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        for (int i=0; i<mHistoryDatas.size(); i++) {
            mExpandableList.collapseGroup(i);
        }
        // Favorites come from the local table, so a pull in that mode only ends the refresh
        // animation. Otherwise the current category reloads without the wait dialog.
        if(isMyFavorite){
            mRefreshExpandListView.onRefreshComplete();
        }else{
            getHistoryDatas(mCurrentCategoryId,false);
        }
    }
    @Override
    public void onCountChanged(int count) {
        setCountLabel(count);
    }

    private void setCountLabel(int totalCount) {
        // Zero or negative counts hide the label; for example 3 shows "3".
        if (totalCount <= 0) {
            mTitleLeftCount.setVisibility(View.GONE);
        } else {
            mTitleLeftCount.setText(totalCount + "");
            mTitleLeftCount.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onFavoriteCountChanged(int count) {
        if (isMyFavorite){
            mHistoryDatas.clear();
            List<JSONObject> list = AppConfig.getDBManager().getAllJsonObjFromFavorite();
            mHistoryDatas.addAll(list);
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Public so the host can close the category panel; it runs the same fade-in and arrow change
     * as closing from the dropdown, then hides the panel's list.
     */
    public void getCategoryViewMiss(){
        if(mIsShow){
            ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 0.03f,
                    1.0f).setDuration(200).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = false;
            //过渡动画
            mCategoryView.setListviewGone();
        }
    }
    /**
     * Opens the panel only when it is closed and the first onViewCreated has finished, because the
     * list and panel views are created in initViews.
     */
    public void getCategoryViewShow(){
        if(!mIsShow&&mHasStart){
            ObjectAnimator.ofFloat(mRefreshExpandListView, "alpha", 1.0f,
                    0.03f).setDuration(400).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = true;
            //过渡动画
            mCategoryView.setListViewShow();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Group and child positions come from tags on the pressed row view, not from the position
        // argument. A child position of -1 leads to no dialog.
        int childPos = (Integer) view.getTag(R.id.tag_child);
        final int groupPos = (Integer) view.getTag(R.id.tag_group);
        GeneralTools.dazhi("childPos--->" + childPos);
        GeneralTools.dazhi("groupPos--->" + groupPos);
        // In favorites mode the press is consumed without any action. Returning true in every case
        // keeps a click from following the long press.
        if(!isMyFavorite){
            if (childPos != -1) {
                final JSONObject jsonObject = mHistoryDatas.get(groupPos);
                mFavorites.clear();
                // The favorites snapshot is taken at press time. On confirm, a favorite matching
                // the record's "task" value is removed from the database before the server delete
                // is sent for the record's "id".
                mFavorites.addAll(mDbManager.getAllTaskFromFavorite());
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(getActivity());
                builder.setTitle(ralrano.core.R.string.dialog_general_title);
                builder.setMessage("您确定要删除该条记录吗？");
                builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                    if (mFavorites.contains(jsonObject.optString("task"))) {
                        mDbManager.removeFavorite(jsonObject.optString("task"));
                    }
                    deleteOneRecord(jsonObject.optInt("id"), groupPos);
                    }
                });
                builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
        return true;
    }

    /**
     * POSTs usertask_id to the delete endpoint on the custom host. The row index is captured when
     * the dialog was confirmed, and the row at that index is removed only when the response's code
     * is 0.
     */
    private void deleteOneRecord(int taskID, final int position) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("usertask_id", taskID);
        GeneralTools.dazhi("删除的id--->" + taskID);
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    int code = response.optInt("code");
                    // Any other code, or a null response, leaves the list unchanged and shows the
                    // failure toast.
                    if (code == 0) {
                        mHistoryDatas.remove(position);
                        mListAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), ralrano.core.R.string.video_delete_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), ralrano.core.R.string.video_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), ralrano.core.R.string.video_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure always shows the failure toast; 401 or 403 also shows the
                // expired-token alert.
                Toast.makeText(getActivity(), ralrano.core.R.string.video_delete_fail, Toast.LENGTH_SHORT).show();

                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getCustomHost() + "notification/delete/", params, 3 * 60 * 1000, true, success, error);
    }

}
