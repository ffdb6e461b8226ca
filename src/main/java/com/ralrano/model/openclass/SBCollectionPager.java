/*
 * Shows the user's collected courses as a pull-to-refresh list that is paged from the server, with
 * an edit mode for removing several at once. onCreate builds the views, restores any cached rows,
 * then asks for the first page. Reaching the last row follows the stored next-page URL, and each
 * answer is appended. mList (parsed entries) and mJsonObjects (raw JSON rows) are parallel lists
 * that share an index, so a row's detail data and its selection both come from the same position.
 * onDestroy writes both lists back to the per-user cache for the next start.
 */
package com.ralrano.model.openclass;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.cache.ACache;
import com.ralrano.modules.SBCollectEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also handles clicks for the back image, the edit toggle, select-all and remove labels; onClick
 * tells them apart by comparing view identity.
 */
public class SBCollectionPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = SBCollectionPager.class.getSimpleName();

    /**
     * Both keys are built when the screen is created, from the user id stored at that moment. The
     * object key holds the raw JSON rows and the list key holds the parsed entity, so the two stay
     * paired per user.
     */
    private final String CACHE_KEY_OBJECT = "course_collection_" + Preferences.getString("ue_id", "");
    private final String CACHE_KEY_LIST = "course_collenction_list_" + Preferences.getString("ue_id", "");


    private View mEmptyRootView;
    private ImageView mBackImg;
    private LinearLayout mBottomLayout;
    private TextView mEdit;
    private TextView mAll;
    private TextView mCheck;

    /**
     * Shown when a loaded page has no results; this is separate from mEmptyRootView, the list's
     * own empty view, which setFailedEmptyView changes after a failed load.
     */
    private LinearLayout mEmptyLaout;
    /**
     * Index i here must match index i in mJsonObjects; every load clears or appends both lists
     * together to keep that pairing.
     */
    private List<SBCollectEntity.CollectResults> mList;

    private RelativeLayout mRootView;
    private PullToRefreshListView pullToRefreshListView;
    private MPSWaitDialog mDialog;
    private LinearLayout mFooterView;
    private ImageView mEmptyViewIcon;
    private TextView mEmptyViewDes;

    private SBCollectListAdapter mAdapter;
    /**
     * Holds the most recently parsed page. After a load-more it is the last page, so its next URL
     * matches mNextUrl, and cacheCurrentData stores that URL.
     */
    private SBCollectEntity sbCollectEntity;
    private List<JSONObject> mJsonObjects = new ArrayList<>();
    /**
     * Maps a 0-based row index in mList to that row's course id; its size is the selected count
     * shown on the remove label.
     */
    private SparseArray<Integer> mDeleteId = new SparseArray<>();
    private ACache mCache;

    private VolleyRequestHelper mRequestHelper;
    /**
     * URL of the next page, or empty or the text "null" when there is no further page.
     */
    private String mNextUrl;
    private ListView mCourseList;

    private boolean mIsEdit = false;
    private boolean mIsSlectAll = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sb_collection);
        initViews();
        // Must follow initViews, because dataFormat fills mList and notifies mAdapter, and both
        // are created there.
        getCacheData();
    }

    private void getCacheData() {
        // The cached rows are used only when both entries exist, since a parsed list without its
        // raw JSON rows could not open detail pages.
        SBCollectEntity sb = (SBCollectEntity) mCache.getAsObject(CACHE_KEY_LIST);
        JSONArray json = mCache.getAsJSONArray(CACHE_KEY_OBJECT);
        if (sb != null && json != null) {
            dataFormat(sb, json);
            // Cached rows are already on screen, so the refresh runs without the wait dialog; with
            // no cache the dialog covers the first load.
            getListDatas(false);
        } else {
            getListDatas(true);
        }
    }

    private void dataFormat(SBCollectEntity sb, JSONArray json) {
        sbCollectEntity = sb;
        mNextUrl = sbCollectEntity.getNext();
        // Treats an empty value and the literal text "null" the same way: there is no next page,
        // so the footer stays hidden.
        if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
            mFooterView.setVisibility(View.GONE);
        }
        // Called only from onCreate, so mList is still empty and this fills it rather than
        // appending to older rows.
        mList.addAll(sbCollectEntity.getResults());
        if (sbCollectEntity.getResults().size() > 0) {
            mEmptyLaout.setVisibility(View.GONE);
            mEdit.setVisibility(View.VISIBLE);
        } else {
            mEmptyLaout.setVisibility(View.VISIBLE);
            mEdit.setVisibility(View.GONE);
        }
        mIsEdit = false;
        mBottomLayout.setVisibility(View.GONE);
        mEdit.setText("编辑");
        mDeleteId = new SparseArray<Integer>();
        mAdapter.notifyDataSetChanged(false);
        // Raw rows are appended in cache order, which keeps them aligned with the entries just
        // added to mList.
        if (json.length() > 0) {
            for (int i = 0; i < json.length(); i++) {
                mJsonObjects.add(json.optJSONObject(i));
            }
        }
    }


    private void initViews() {

        // Requests made through this helper are tagged with TAG, so cancelRequest in onPause and
        // in the dialog's cancel callback stops this screen's pending loads.
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mCache = ACache.get(this);

        mDialog = new MPSWaitDialog(SBCollectionPager.this,
                ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });

        // Inflated without a parent and added as a list footer; it stays hidden until a next page
        // is being fetched.
        mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sb_list_footer, null);

        mRootView = (RelativeLayout) findViewById(R.id.collection_pager_root_view);
        mRootView.setBackgroundResource(R.drawable.ic_v4_theme_default_main_bg);

        mFooterView.setVisibility(View.GONE);

        mEmptyRootView = getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mEmptyViewIcon = (ImageView) mEmptyRootView.findViewById(R.id.emptyViewIcon);
        mEmptyViewDes = (TextView) mEmptyRootView.findViewById(R.id.emptyViewDes);

        mBackImg = (ImageView) findViewById(R.id.img_back_img);
        mEdit = (TextView) findViewById(R.id.tv_edit);
        mAll = (TextView) findViewById(R.id.tv_all);
        mCheck = (TextView) findViewById(R.id.tv_check);
        mBackImg.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mAll.setOnClickListener(this);
        mCheck.setOnClickListener(this);

        pullToRefreshListView = ((PullToRefreshListView) findViewById(R.id.refresh_listview));
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Shows the time of this pull in the header, with date and time in abbreviated
                // form.
                String label = DateUtils.formatDateTime(SBCollectionPager.this, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A pull reloads page 1 without the wait dialog; the pull header's own spinner
                // shows progress until onRefreshComplete.
                getListDatas(false);

            }
        });

        pullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                    mFooterView.setVisibility(View.GONE);
                } else {
                    mFooterView.setVisibility(View.VISIBLE);
                    // Can run again while a page is still loading; loadMoreDatas drops a duplicate
                    // answer by checking its URL.
                    loadMoreDatas();
                }
            }
        });

        mCourseList = pullToRefreshListView.getRefreshableView();
        mCourseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the pull-to-refresh header row, so data rows start at 1 and map to
                // index position - 1; the footer after them is no row. For example, a tap on
                // position 3 acts on mList.get(2) and mJsonObjects.get(2).
                if (position > 0 && position <= mList.size()) {
                    if (mIsEdit) {
                        if (mList.get(position - 1).getIsCheck()) {
                            mList.get(position - 1).setIsCheck(false);
                            // Removal uses the same row-index key that was used for put, so
                            // unchecking row index 2 removes key 2 and its id.
                            mDeleteId.remove(position - 1);
                            if (mIsSlectAll) {
                                mIsSlectAll = false;
                                mAll.setText("选择全部");
                            }
                            if (mDeleteId.size() == 0) {
                                mCheck.setText("取消收藏");
                            } else {
                                mCheck.setText("取消收藏" + "(" + mDeleteId.size() + ")");
                            }
                        } else {
                            mList.get(position - 1).setIsCheck(true);
                            // For example, checking positions 2 and 4 stores keys 1 and 3 with
                            // those rows' course ids, and the label shows a count of 2.
                            mDeleteId.put(position - 1, mList.get(position - 1).getId());
                            // Checking the last unchecked row by hand also switches the select-all
                            // label, so the two ways of selecting stay consistent.
                            if (mDeleteId.size() == mList.size()) {
                                mIsSlectAll = true;
                                mAll.setText("取消选择");
                            }
                            mCheck.setText("取消收藏" + "(" + mDeleteId.size() + ")");
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        Intent intent = new Intent(SBCollectionPager.this, SBCourseDetailPager.class);
                        // The detail screen receives the whole raw JSON row as a string extra
                        // under "data".
                        intent.putExtra("data", mJsonObjects.get(position - 1).toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
                    }
                }
            }
        });

        mBottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        mEmptyLaout = (LinearLayout) findViewById(R.id.ll_empty);
        mList = new ArrayList<SBCollectEntity.CollectResults>();

        // 列表第0行为下拉刷新的头部，课程从第1行起
        mCourseList.addHeaderView(new View(this), null, false);
        // Added after the header view, so row positions are header 0, data rows 1 to mList.size(),
        // then the footer.
        mCourseList.addFooterView(mFooterView);
        mCourseList.setEmptyView(mEmptyRootView);
        // The adapter keeps this same mList instance, so clearing and appending to mList shows on
        // screen after a notify.
        mAdapter = new SBCollectListAdapter(SBCollectionPager.this, mList);
        mCourseList.setAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        // Cancels this screen's pending requests whenever it leaves the foreground, so no callback
        // updates a hidden screen.
        mRequestHelper.cancelRequest();
        super.onPause();
    }

    private void setFailedEmptyView() {
        // Replaces the empty view's icon and text with the network-error state; a later successful
        // load does not reset them here.
        mEmptyViewIcon.setImageResource(R.drawable.ic_v4_task_sad);
        mEmptyViewDes.setText(ralrano.core.R.string.task_network_error);
    }

    /**
     * 获取网络数据
     */
    private void getListDatas(boolean isShow) {
        // Dismissing first means a second call never stacks dialogs; the dialog is shown again
        // only when isShow asks for it.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (isShow) {
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                pullToRefreshListView.onRefreshComplete();
                if (response != null) {
                    mNextUrl = response.optString("next");
                    mList.clear();
                    mJsonObjects.clear();
                    // A fresh first page replaces everything: both lists are cleared above, and
                    // the next URL is read again from the parsed entity.
                    sbCollectEntity = GeneralTools.convertJsonToObject(response.toString(), SBCollectEntity.class);

                    mNextUrl = sbCollectEntity.getNext();
                    if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
                        mFooterView.setVisibility(View.GONE);
                    }

                    mList.addAll(sbCollectEntity.getResults());
                    if (sbCollectEntity.getResults().size() > 0) {
                        mEmptyLaout.setVisibility(View.GONE);
                        mEdit.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyLaout.setVisibility(View.VISIBLE);
                        mEdit.setVisibility(View.GONE);
                    }
                    mIsEdit = false;
                    mBottomLayout.setVisibility(View.GONE);
                    mEdit.setText("编辑");
                    // The selection, select-all state and both labels are reset because the old
                    // row indices no longer match the reloaded rows.
                    mDeleteId = new SparseArray<Integer>();
                    mIsSlectAll = false;
                    mAll.setText("选择全部");
                    mCheck.setText("取消收藏");
                    // The false flag is passed wherever edit mode is being left or reset; true is
                    // passed only in onClick when entering edit mode.
                    mAdapter.notifyDataSetChanged(false);
                    // Raw rows come from the same "results" array that was parsed into the entity,
                    // so order matches mList.
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr.length() > 0) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            mJsonObjects.add(jsonArr.optJSONObject(i));
                        }
                    }
                } else {
                    setFailedEmptyView();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                setFailedEmptyView();
                pullToRefreshListView.onRefreshComplete();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // Only 401 and 403 trigger the token-expired alert; other failures just stop
                    // the dialog and the refresh and show the error empty view.
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBCollectionPager.this);
                    }
                }
            }
        };
        // Always asks for page 1 with 8 entries; later pages come only from the server's next URL.
        String url = AppConfig.getCustomHost() + "course/starbucks/class/box/?page=1&count=8";
        // The timeout is 3 * 60 * 1000 = 180000 ms.
        mRequestHelper.getJSONObject4Get(url, 3 * 60
                * 1000, true, success, error);
    }

    /**
     * 加载更多
     */
    private void loadMoreDatas() {
        // Appends the next page to both parallel lists, once: an answer for a page already
        // appended (asked again while it loaded) is dropped. Unlike a first-page load, it keeps
        // edit mode and the existing selection.
        final String url = mNextUrl;
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response != null && url.equals(mNextUrl)) {
                    sbCollectEntity = GeneralTools.convertJsonToObject(response.toString(), SBCollectEntity.class);
                    mNextUrl = sbCollectEntity.getNext();
                    // Hidden after each appended page; onLastItemVisible shows it again if the new
                    // next URL leads to another page.
                    mFooterView.setVisibility(View.GONE);
                    // The plain notify keeps the adapter in its current mode, so rows added during
                    // editing are shown in edit mode too.
                    mList.addAll(sbCollectEntity.getResults());
                    mAdapter.notifyDataSetChanged();
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr.length() > 0) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            mJsonObjects.add(jsonArr.optJSONObject(i));
                        }
                    }
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The footer is not hidden on failure, and mNextUrl is unchanged, so reaching the
                // last row again retries the same page.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBCollectionPager.this);
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(url, 3 * 60
                * 1000, true, success, error);
    }

    /**
     * 取消收藏
     */
    private void deleteCollect() {
        // Shown before the request starts and dismissed in both callbacks, so the user cannot
        // change the selection while the delete is in flight.
        mDialog.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                mIsSlectAll = false;
                mAll.setText("选择全部");
                mCheck.setText("取消收藏");
                // Clears the selection before reloading; getListDatas then resets edit mode and
                // shows the list without the removed courses.
                mDeleteId.clear();
                getListDatas(true);
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(SBCollectionPager.this);
                    }
                }
            }
        };
        String url = AppConfig.getCustomHost() + "course/starbucks/class/record/";
        JSONArray ids = new JSONArray();
        // SparseArray keys are kept in ascending order, so ids are sent in row order; for example,
        // rows 1 and 3 with ids 7 and 9 send [7, 9].
        for (int i = 0; i < mDeleteId.size(); i++) {
            int key = mDeleteId.keyAt(i);
            ids.put(mDeleteId.get(key));
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // A value of 0 asks the server to unmark every listed course as collected.
        params.put("is_collect", 0);
        params.put("course_ids", ids);
        mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 3 * 60
                * 1000, true, success, error);

    }

    @Override
    public void onClick(View v) {
        if (v == mBackImg) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mEdit) {
            if (mIsEdit) {
                // Leaving edit mode unchecks every row and clears the selection, so the next edit
                // session starts with nothing chosen.
                mAdapter.notifyDataSetChanged(false);
                mIsEdit = false;
                mBottomLayout.setVisibility(View.GONE);
                mEdit.setText("编辑");
                mDeleteId = new SparseArray<Integer>();
                for (int i = 0; i < mList.size(); i++) {
                    mList.get(i).setIsCheck(false);
                }
                mIsSlectAll = false;
                mAll.setText("选择全部");
                mCheck.setText("取消收藏");
            } else {
                // Entering edit mode starts with an empty selection; no row is checked at this
                // point.
                mAdapter.notifyDataSetChanged(true);
                mIsEdit = true;
                mBottomLayout.setVisibility(View.VISIBLE);
                mEdit.setText("完成");
                mDeleteId = new SparseArray<Integer>();
            }
        } else if (v == mAll) {
            if (mIsSlectAll) {
                // Deselecting all unchecks every row and replaces the selection with a new, empty
                // SparseArray.
                mDeleteId = new SparseArray<Integer>();
                for (int i = 0; i < mList.size(); i++) {
                    mList.get(i).setIsCheck(false);
                    mDeleteId.remove(i);
                }
                mAdapter.notifyDataSetChanged();
                mIsSlectAll = false;
                mAll.setText("选择全部");
                mCheck.setText("取消收藏");
            } else {
                // Selects every loaded row, so the count equals mList.size(); for example, 8 rows
                // show a count of 8 on the remove label.
                for (int i = 0; i < mList.size(); i++) {
                    mList.get(i).setIsCheck(true);
                    mDeleteId.put(i, mList.get(i).getId());
                }
                mAdapter.notifyDataSetChanged();
                mIsSlectAll = true;
                mAll.setText("取消选择");
                mCheck.setText("取消收藏" + "(" + mDeleteId.size() + ")");

            }
        } else if (v == mCheck) {
            // A delete request goes out only when at least one row is selected; otherwise a short
            // toast is shown.
            if (mDeleteId.size() > 0) {
                deleteCollect();
            } else {
                Toast.makeText(SBCollectionPager.this, "您还未选中任何课程!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate as well as on every return to this screen, so the first page is
        // requested again with the wait dialog each time.
        getListDatas(true);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Plays the same exit transition as the back image.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onDestroy() {
        // Saves the loaded pages before the activity is destroyed so the next onCreate can show
        // them at once.
        cacheCurrentData();
        super.onDestroy();
    }

    private void cacheCurrentData() {
        // Writes only when both lists have rows, so an empty or failed load never replaces a cache
        // that already has rows.
        if (sbCollectEntity != null && mList != null &&
                mJsonObjects != null && mJsonObjects.size() > 0 &&
                mList.size() > 0) {
            // The entity's results list is separate from mList, because mList was filled with
            // addAll, so clearing it does not empty mList; every loaded page then replaces it.
            sbCollectEntity.getResults().clear();
            sbCollectEntity.setResults(mList);
            mCache.put(CACHE_KEY_LIST, sbCollectEntity);

            // Rebuilds the raw rows as one array in the same order as mList, matching how
            // getCacheData reads them back.
            JSONArray array = new JSONArray();
            for (int i = 0; i < mJsonObjects.size(); i++) {
                array.put(mJsonObjects.get(i));
            }
            mCache.put(CACHE_KEY_OBJECT, array);
        }
    }
}
