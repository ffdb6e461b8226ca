/*
 * Shows a news feed with a headline carousel above an all-news list, and a second list filtered by
 * a category picked from a title dropdown; only one of the two lists is visible at a time. On view
 * creation it paints cached headline and list responses, then fetches headlines and chains the
 * all-news request after them, so headline ids can be filtered out of the list. Both lists refresh
 * by pull, page through a server-given next URL when the last row shows, and open a detail screen
 * whose OK result reloads the visible list without a dialog. Raw responses and the category
 * entries are kept in fields, written to a per-user cache in onDestroy and read back on the next
 * creation.
 */
package com.ralrano.model.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.cache.ACache;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.main.MPSNewsPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.TaskCategoryView;
import com.nineoldandroids.animation.ObjectAnimator;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.viewpager.AutoScrollViewPager;
import ralrano.core.component.viewpager.NewsLinePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPSNewsFragment extends Fragment implements View.OnClickListener{

    /**
     * TAG names the request helper fetched in initViews, so every request issued here goes through
     * one helper, the one whose cancelRequest the wait dialog calls on cancel.
     */
    public static final String TAG = MPSNewsFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in openNewsDetailPager and matched in
     * onActivityResult.
     */
    public static final int NEWS_DETAIL_BACK = 0;

    /**
     * These keys are built when the fragment is created, from the "ue_id" preference of the user
     * signed in then, so each user reads and writes only their own cache.
     */
    private final String CACHE_HEAD_KEY = new StringBuilder("gk_news_head_cache_").append(Preferences.getString("ue_id", "")).toString();
    private final String CACHE_LIST_KEY = new StringBuilder("gk_news_list_cache_").append(Preferences.getString("ue_id", "")).toString();
    private final String CACHE_CATEGORY_KEY = new StringBuilder("gk_news_category_cache_").append(Preferences.getString("ue_id", "")).toString();

    /**
     * Wait dialog shown for explicit loads, such as a first load without cached rows or a category
     * switch; the list fetch callbacks dismiss it on success and on error.
     */
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    private ACache mCache = null;
    /**
     * Last raw headline and all-list responses, written to the cache by onDestroy. mHeadCacheObj
     * is set whenever headlines are processed, from cache or network, while mListCacheObj is set
     * only by a non-null network list response.
     */
    private JSONObject mHeadCacheObj;
    private JSONObject mListCacheObj;

    private View mSearchView;
    private ImageView mTitleBackBtn;
    private TextView mTitleDropDownBtn;
    private LinearLayout mNewsCategoryContainer;
    private TaskCategoryView mCategoryView;
    /**
     * Category entries as raw JSON objects with "id" and "name"; this same list instance is handed
     * to TaskCategoryView, so it is cleared and refilled in place, never replaced.
     */
    private List<JSONObject> mCategoryDatas = new ArrayList<JSONObject>();
    /**
     * True while the category dropdown is open; onClick toggles it, and selecting a category or
     * calling getCategoryViewMiss sets it back to false.
     */
    private boolean mIsShow;

    private LinearLayout mAllListHeader; //mAllListView头布局
    private TextView mHeaderTitle;
    private TextView mHeaderLabel;
    private TextView mHeaderBroswerCount;
    private ImageView mHeaderPraiseIcon;
    private TextView mHeaderPraiseCount;
    private ImageView mHeaderCommentIcon;
    private TextView mHeaderCommentCount;
    private ImageView mHeaderShareIcon;
    private TextView mHeaderShareCount;
    private AutoScrollViewPager mAutoScrollPager;
    private NewsHeaderAdapter mHeaderAdapter;
    private NewsLinePageIndicator mPagerIndicator;
    /**
     * Headlines backing the carousel adapter; buildNewsEntityDatas also reads it to drop headline
     * ids from the all-news list.
     */
    private List<NewsEntity> mHeaderDatas = new ArrayList<NewsEntity>();

    private View mAllListEmptyView;
    private ImageView mAllListEmptyIcon;
    private TextView mAllListEmptyDes;
    private PullToRefreshListView mAllListView;
    private NewsListAdapter mAllListAdapter;
    private LinearLayout mAllListFooter; //mAllListView尾布局
    private List<NewsEntity> mAllListDatas = new ArrayList<NewsEntity>();
    /**
     * Next page URL from the last all-list response's "next" field; an empty value or the text
     * "null" means no further page.
     */
    private String mAllListNextUrl;
    /**
     * Set when a load-more starts and cleared in both of its callbacks, so reaching the last row
     * again while a page is in flight sends no second request.
     */
    private boolean mIsAllListLoading;

    private View mCategoryListEmptyView;
    private ImageView mCategoryListEmptyIcon;
    private TextView mCategoryListEmptyDes;
    private PullToRefreshListView mCategoryListView;
    private NewsListAdapter mCategoryListAdapter;
    private LinearLayout mCategoryListFooter; //mCategoryListView尾布局
    private List<NewsEntity> mCategoryListDatas = new ArrayList<NewsEntity>();
    private String mCategoryListNextUrl;
    private boolean mIsCategoryListLoading;
    /**
     * Id of the chosen category, placed into the category list URL; "-999" is the id
     * resetCategoryDatas gives the "all" entry, and selecting it shows the all-news list instead.
     */
    private String mCurrentCategoryId = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here so onViewCreated can read cached responses before any request is made.
        mCache = ACache.get(getActivity());
        long new_join_time = System.currentTimeMillis(); // 记录页面打开时间
        // Overwritten on each creation, so the preference holds the latest open time only.
        Preferences.putLong("new_join_time", new_join_time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v4_news_frame, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initHeaderAndFooterView must run first: initViews attaches the footers it inflates, and
        // dealWithHeadResponse below writes into the header views.
        initHeaderAndFooterView();
        initViews();

        // Cached data is painted before any network call so content shows at once; the wait dialog
        // is skipped when cached list rows exist.
        JSONObject headCacheObj = mCache.getAsJSONObject(CACHE_HEAD_KEY);
        JSONObject listCacheObj = mCache.getAsJSONObject(CACHE_LIST_KEY);
        if(headCacheObj != null) {
            JSONArray jsonArr = headCacheObj.optJSONArray("results");
            if (jsonArr != null && jsonArr.length() > 0) {
                dealWithHeadResponse(headCacheObj);
            }
        }

        boolean showDialog = true;
        if(listCacheObj != null) {
            JSONArray jsonArr = listCacheObj.optJSONArray("results");
            if (jsonArr != null && jsonArr.length() > 0) {
                // Type 0 drops ids found in mHeaderDatas, which the head cache above has just
                // filled; that is why headlines are handled first.
                buildNewsEntityDatas(0, jsonArr);
                mAllListAdapter.notifyDataSetChanged();
                showDialog = false;
            }
        }

        // Fresh data is fetched in every case; the flag only decides whether the user waits behind
        // the dialog.
        getAllHeaderAndListDatas(showDialog);
    }

    /**
     * 初始化ui控件
     */
    private void initViews() {
        mRequestHelper = AppConfig.getRequestHelper(TAG);

        // Cancelling the dialog cancels the helper's requests, so a long load can be abandoned by
        // the user.
        mDialog = new MPSWaitDialog(getActivity(), ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mTitleBackBtn = (ImageView) getView().findViewById(R.id.news_title_back_btn);
        mTitleDropDownBtn = (TextView) getView().findViewById(R.id.news_title_dropdown_btn);
        mSearchView = getView().findViewById(R.id.tab_find_search_btn);
        mTitleBackBtn.setOnClickListener(this);
        mTitleDropDownBtn.setOnClickListener(this);
        mSearchView.setOnClickListener(this);

        // The CRTC package titles the screen tab_find_crtc, shows search and hides back; other
        // packages show back and no search, and HOMEINNS then hides back as well.
        if(AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())){
            mTitleDropDownBtn.setText(R.string.tab_find_crtc);
            mSearchView.setVisibility(View.VISIBLE);
            mTitleBackBtn.setVisibility(View.GONE);
        }else{
            mTitleDropDownBtn.setText(R.string.tab_news);
            mSearchView.setVisibility(View.GONE);
            mTitleBackBtn.setVisibility(View.VISIBLE);
        }

        if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            mTitleBackBtn.setVisibility(View.GONE);
        }

        mNewsCategoryContainer = (LinearLayout) getView().findViewById(R.id.news_category_container);
        // Restores categories saved by onDestroy, which already include the "all" entry; when the
        // cache is absent or empty, resetCategoryDatas inserts that entry alone so the dropdown
        // has at least one item.
        JSONArray categoryCacheArr  = mCache.getAsJSONArray(CACHE_CATEGORY_KEY);
        if(categoryCacheArr != null && categoryCacheArr.length() > 0) {
            for (int i = 0; i < categoryCacheArr.length(); i++) {
                JSONObject categoryObj = categoryCacheArr.optJSONObject(i);
                mCategoryDatas.add(categoryObj);
            }
        }

        if(mCategoryDatas.size() == 0) {
            resetCategoryDatas();
        }

        String categoryUrl = new StringBuilder(AppConfig.getHost()).append("course/category/?content_type=news&count=1000").toString();
        // The category view shares mCategoryDatas and the request helper; its selection callback
        // switches the visible list and reloads it behind the dialog.
        mCategoryView = new TaskCategoryView(getActivity(), categoryUrl, mCategoryDatas, mRequestHelper, new TaskCategoryView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String categoryId, String categoryName) {
                // The list visible before the switch is faded back in, since opening the dropdown
                // dimmed it to 0.03 alpha.
                View view;
                if(mAllListView.getVisibility() == View.VISIBLE){
                    view = mAllListView;
                }else{
                    view = mCategoryListView;
                }

                if (AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())) {
                    ObjectAnimator.ofFloat(mSearchView, "alpha", 0.03f, 1.0f).setDuration(200).start();
                }
                ObjectAnimator.ofFloat(view, "alpha", 0.03f, 1.0f).setDuration(200).start();

                // Arrow returns to pointing down and the title shows the chosen category name.
                Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
                mTitleDropDownBtn.setText(categoryName);

                mCurrentCategoryId = categoryId;
                // Selecting an item closes the dropdown, so the toggle state is reset to match.
                mIsShow = false;
                // The "-999" entry reloads headlines and the all list; any other id reloads the
                // category list for mCurrentCategoryId set just above.
                if("-999".equals(mCurrentCategoryId)){
                    mAllListView.setVisibility(View.VISIBLE);
                    mCategoryListView.setVisibility(View.GONE);
                    // Jumps to the top before the reload so the new rows are seen from the start.
                    mAllListView.getRefreshableView().setSelection(0);
                    getAllHeaderAndListDatas(true);
                }else{
                    mAllListView.setVisibility(View.GONE);
                    mCategoryListView.setVisibility(View.VISIBLE);
                    mCategoryListView.getRefreshableView().setSelection(0);
                    getCategoryListDatas(true);
                }
            }
        });
        mNewsCategoryContainer.addView(mCategoryView);
        // Categories load in the background; cached or default entries stay until the response
        // arrives.
        getCategoryItems();


        // Each list has its own inflated empty view, whose icon and text setEmptyViewStyle
        // changes.
        mAllListEmptyView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mAllListEmptyIcon = (ImageView) mAllListEmptyView.findViewById(R.id.emptyViewIcon);
        mAllListEmptyDes = (TextView) mAllListEmptyView.findViewById(R.id.emptyViewDes);
        mAllListView = (PullToRefreshListView) getView().findViewById(R.id.news_all_listview);
        // The footer made in initHeaderAndFooterView is attached before the adapter is set; it
        // starts hidden and shows only while a page is loading.
        mAllListView.getRefreshableView().addFooterView(mAllListFooter);
        mAllListView.setEmptyView(mAllListEmptyView);
        mAllListAdapter = new NewsListAdapter(getActivity(), mAllListDatas);
        mAllListView.setAdapter(mAllListAdapter);

        mAllListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pull header's label shows the current date and time in abbreviated form.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mAllListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pull-refresh reloads headlines and list without the dialog, since the pull
                // header already shows progress.
                getAllHeaderAndListDatas(false);
            }
        });

        mAllListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // optString turns a JSON null "next" into the text "null", so both that and an
                // empty string mean the last page is on screen and the footer is hidden.
                if(GeneralTools.isEmpty(mAllListNextUrl) || "null".equals(mAllListNextUrl)){
                    mAllListFooter.setVisibility(View.GONE);
                }else{
                    if(!mIsAllListLoading){
                        mIsAllListLoading = true;
                        mAllListFooter.setVisibility(View.VISIBLE);
                        loadMoreAllListDatas();
                    }
                }
            }
        });

        mAllListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Fast double taps are ignored so one tap opens one detail screen.
                if(!GKUtils.isFastDoubleClick()){
                    NewsEntity entity = (NewsEntity) parent.getItemAtPosition(position);
                    // The carousel header and the loading footer rows hold no item.
                    if (entity != null) {
                        openNewsDetailPager(entity);
                    }
                }
            }
        });


        // Mirrors the all-news setup, with its own empty view, footer and paging state, but this
        // list has no carousel header.
        mCategoryListEmptyView = getActivity().getLayoutInflater().inflate(R.layout.v4_empty_view, null);
        mCategoryListEmptyIcon = (ImageView) mCategoryListEmptyView.findViewById(R.id.emptyViewIcon);
        mCategoryListEmptyDes = (TextView) mCategoryListEmptyView.findViewById(R.id.emptyViewDes);
        mCategoryListView = (PullToRefreshListView) getView().findViewById(R.id.news_category_listview);
        mCategoryListView.getRefreshableView().addFooterView(mCategoryListFooter);
        mCategoryListView.setEmptyView(mCategoryListEmptyView);
        mCategoryListAdapter = new NewsListAdapter(getActivity(), mCategoryListDatas);
        mCategoryListView.setAdapter(mCategoryListAdapter);

        mCategoryListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                mCategoryListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getCategoryListDatas(false);
            }
        });

        mCategoryListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if(GeneralTools.isEmpty(mCategoryListNextUrl) || "null".equals(mCategoryListNextUrl)){
                    mCategoryListFooter.setVisibility(View.GONE);
                }else{
                    if(!mIsCategoryListLoading){
                        mIsCategoryListLoading = true;
                        mCategoryListFooter.setVisibility(View.VISIBLE);
                        loadMoreCategoryListDatas();
                    }
                }
            }
        });

        mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!GKUtils.isFastDoubleClick()) {
                    NewsEntity entity = (NewsEntity) parent.getItemAtPosition(position);
                    if (entity != null) {
                        openNewsDetailPager(entity);
                    }
                }
            }
        });
    }

    private void initHeaderAndFooterView(){
        // The header holds the carousel plus the title, label and counters of the current
        // headline; it is attached to the all list later, by dealWithHeadResponse, once headlines
        // exist.
        mAllListHeader = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.v4_news_list_header, null);
        mHeaderTitle = (TextView) mAllListHeader.findViewById(R.id.header_title);
        mHeaderLabel = (TextView) mAllListHeader.findViewById(R.id.header_label);
        mHeaderBroswerCount = (TextView) mAllListHeader.findViewById(R.id.header_broswer_count);
        mHeaderPraiseIcon = (ImageView) mAllListHeader.findViewById(R.id.header_praise_icon);
        mHeaderPraiseCount = (TextView) mAllListHeader.findViewById(R.id.header_praise_count);
        mHeaderCommentIcon = (ImageView) mAllListHeader.findViewById(R.id.header_comment_icon);
        mHeaderCommentCount = (TextView) mAllListHeader.findViewById(R.id.header_comment_count);
        mHeaderShareIcon = (ImageView) mAllListHeader.findViewById(R.id.header_share_icon);
        mHeaderShareCount= (TextView) mAllListHeader.findViewById(R.id.header_share_count);

        mAutoScrollPager = (AutoScrollViewPager) mAllListHeader.findViewById(R.id.header_view_pager);
        mAutoScrollPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);
        // Pages advance every 5000 ms once startAutoScroll is called.
        mAutoScrollPager.setInterval(5000);
        mPagerIndicator = (NewsLinePageIndicator) mAllListHeader.findViewById(R.id.header_indicator);
        // Tapping a carousel page opens the same detail screen as a list row, with the same
        // double-tap guard.
        mHeaderAdapter = new NewsHeaderAdapter(getActivity(), mHeaderDatas, new NewsHeaderAdapter.OnHeadItemClickListener() {
            @Override
            public void onHeadItemClick(NewsEntity entity) {
                if(!GKUtils.isFastDoubleClick()) {
                    openNewsDetailPager(entity);
                }
            }
        });
        mAutoScrollPager.setAdapter(mHeaderAdapter);
        // The page-change listener is set on the indicator bound to the pager; it refreshes the
        // header text for each page shown.
        mPagerIndicator.setViewPager(mAutoScrollPager);
        mPagerIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages can change after the fragment detaches; without an activity the header
                // views and resources are left alone.
                if(MPSNewsFragment.this.getActivity() == null || !MPSNewsFragment.this.isAdded()) {return;}
                // The try absorbs an index past the end if the headline list shrinks between a
                // refresh and this callback.
                try {
                    // Comment and praise counters show together only for commentable headlines;
                    // share counters follow isShareAble on their own.
                    if (mHeaderDatas.get(position).isComment()) {
                        mHeaderCommentIcon.setVisibility(View.VISIBLE);
                        mHeaderCommentCount.setVisibility(View.VISIBLE);
                        mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                        mHeaderPraiseCount.setVisibility(View.VISIBLE);
                    } else {
                        mHeaderCommentIcon.setVisibility(View.GONE);
                        mHeaderCommentCount.setVisibility(View.GONE);
                        mHeaderPraiseIcon.setVisibility(View.GONE);
                        mHeaderPraiseCount.setVisibility(View.GONE);
                    }

                    if(mHeaderDatas.get(position).isShareAble()){
                        mHeaderShareIcon.setVisibility(View.VISIBLE);
                        mHeaderShareCount.setVisibility(View.VISIBLE);
                    }else{
                        mHeaderShareIcon.setVisibility(View.GONE);
                        mHeaderShareCount.setVisibility(View.GONE);
                    }

                    mHeaderTitle.setText(mHeaderDatas.get(position).getName());
                    mHeaderLabel.setText(mHeaderDatas.get(position).getCategoryName());
                    mHeaderBroswerCount.setText(mHeaderDatas.get(position).getBrowseCount() + "");
                    mHeaderPraiseCount.setText(mHeaderDatas.get(position).getPraiseCount() + "");
                    mHeaderCommentCount.setText(mHeaderDatas.get(position).getCommentCount() + "");
                    mHeaderShareCount.setText(mHeaderDatas.get(position).getShareCount() + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Both footers use the same layout but are separate instances, since one view can sit in
        // only one list.
        mAllListFooter = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mAllListFooter.setVisibility(View.GONE);
        mCategoryListFooter = (LinearLayout) getActivity().getLayoutInflater().inflate(ralrano.core.R.layout.mps_list_footer, null);
        mCategoryListFooter.setVisibility(View.GONE);
    }

    /**
     * Clears the list and puts back only the "all" entry, id "-999" with the task_all label, so it
     * comes first; if a put throws, the partly filled object is still added.
     */
    private void resetCategoryDatas(){
        mCategoryDatas.clear();

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", "-999");
            jsonObj.put("name", getString(ralrano.core.R.string.task_all));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCategoryDatas.add(jsonObj);
    }

    /**
     * The detail screen receives the news id and its comment count; the request code lets
     * onActivityResult reload the visible list when it returns RESULT_OK.
     */
    private void openNewsDetailPager(NewsEntity entity){
        Intent intent = new Intent(getActivity(), MPSNewsDetailPager.class);
        Bundle bundle = new Bundle();
        bundle.putInt("news_id", entity.getId());
        bundle.putInt("news_comment_count",entity.getCommentCount());
        intent.putExtras(bundle);
        startActivityForResult(intent, NEWS_DETAIL_BACK);
    }


    /**
     * 获取分类项对应的条目
     */
    private void getCategoryItems(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // With a "results" array the entries become "all" followed by the server
                // categories in response order, and the view is redrawn; a null response or
                // missing array keeps the current entries.
                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null) {
                        resetCategoryDatas();
                        for(int i=0; i<jsonArr.length(); i++){
                            mCategoryDatas.add(jsonArr.optJSONObject(i));
                        }
                        mCategoryView.notifyDataSetChanged();
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 or 403 shows the token-expired alert; other failures keep the cached or
                // default categories.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        String categoryUrl = new StringBuilder(AppConfig.getHost()).append("course/category/?content_type=news&count=1000").toString();
        // Requests use a 180000 ms timeout.
        mRequestHelper.getJSONObject4Get(categoryUrl, 180000, true, success, error);
    }

    /**
     * 获取轮播图和所有列表
     */
    private void getAllHeaderAndListDatas(boolean showDialog) {
        // Dismissing before showing keeps a single dialog up when a load starts while another is
        // still showing.
        if(showDialog && mDialog != null) {
            mDialog.dismiss();
            mDialog.show();
        }

        // Headlines load first and both callbacks start the list fetch, so the list loads after
        // either outcome, with mHeaderDatas already updated for the headline filter.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    JSONArray jsonArr = response.optJSONArray("results");
                    if (jsonArr != null && jsonArr.length() >= 0) {
                        dealWithHeadResponse(response);
                    }
                }

                getAllListDatas();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed headline request still loads the list; the previous headlines stay in
                // the carousel.
                getAllListDatas();
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // Asks for up to 5 headliner items.
        String httpUrl = new StringBuilder(AppConfig.getHost()).append("news/mobile/?is_headliner=1&count=5").toString();
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
    }

    /**
     * 处理轮播图数据
     */
    private void dealWithHeadResponse(JSONObject response){
        if(response != null) {
            try {
                mHeadCacheObj = response;
                mHeaderDatas.clear();
                // The header is removed before refilling so it is never attached twice, and added
                // back only when at least one headline exists; with none, the all list has no
                // carousel.
                mAllListView.getRefreshableView().removeHeaderView(mAllListHeader);
                JSONArray jsonArr = response.optJSONArray("results");
                buildNewsEntityDatas(2, jsonArr);
                GeneralTools.dazhi("新闻头部数量---->" + mHeaderDatas.size());
                if(mHeaderDatas.size() > 0){
                    mAllListView.getRefreshableView().addHeaderView(mAllListHeader);

                    // Indicator segments split the screen width minus a 36 dp gap evenly; the int
                    // division truncates before the float, e.g. 1080 px wide, a 108 px gap and 5
                    // headlines give 972 / 5 = 194, not 194.4.
                    int screenWidth = GeneralTools.getScreenWidth(getActivity());
                    int gapWidth = (int) GKUtils.convertDpToPixel(getActivity(), 36.0f);
                    float lineWidth = (screenWidth - gapWidth) / mHeaderDatas.size();
                    mPagerIndicator.setLineWidth(lineWidth);

                    // The pager keeps its current position across refreshes, so when fewer
                    // headlines come back the index is held to the last one, where the pager goes.
                    int index = Math.min(mAutoScrollPager.getCurrentItem(), mHeaderDatas.size() - 1);
                    if(mHeaderDatas.get(index).isComment()){
                        mHeaderCommentIcon.setVisibility(View.VISIBLE);
                        mHeaderCommentCount.setVisibility(View.VISIBLE);
                        mHeaderPraiseIcon.setVisibility(View.VISIBLE);
                        mHeaderPraiseCount.setVisibility(View.VISIBLE);
                    }else{
                        mHeaderCommentIcon.setVisibility(View.GONE);
                        mHeaderCommentCount.setVisibility(View.GONE);
                        mHeaderPraiseIcon.setVisibility(View.GONE);
                        mHeaderPraiseCount.setVisibility(View.GONE);
                    }

                    if(mHeaderDatas.get(index).isShareAble()){
                        mHeaderShareIcon.setVisibility(View.VISIBLE);
                        mHeaderShareCount.setVisibility(View.VISIBLE);
                    }else{
                        mHeaderShareIcon.setVisibility(View.GONE);
                        mHeaderShareCount.setVisibility(View.GONE);
                    }

                    mHeaderTitle.setText(mHeaderDatas.get(index).getName());
                    mHeaderLabel.setText(mHeaderDatas.get(index).getCategoryName());
                    mHeaderBroswerCount.setText(mHeaderDatas.get(index).getBrowseCount() + "");
                    mHeaderPraiseCount.setText(mHeaderDatas.get(index).getPraiseCount() + "");
                    mHeaderCommentCount.setText(mHeaderDatas.get(index).getCommentCount() + "");
                    mHeaderShareCount.setText(mHeaderDatas.get(index).getShareCount() + "");

                    // Header text is set here for the current page because onPageSelected runs
                    // only when the page changes.
                    mAutoScrollPager.startAutoScroll();
                    mHeaderAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getAllListDatas(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both callbacks end the pull-refresh and dismiss the dialog, since either a pull
                // or a dialog load may have started this chain.
                mAllListView.onRefreshComplete();
                if(mDialog != null){ mDialog.dismiss(); }
                if(response != null){
                    // Only a non-null network response replaces the cached list, so a failed load
                    // keeps the last good one for onDestroy.
                    mListCacheObj = response;
                }
                dealWithAllListResponse(response, false, false);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mAllListView.onRefreshComplete();
                if(mDialog != null){ mDialog.dismiss(); }
                // An error clears the rows and, when there are no headlines, shows the
                // network-error empty view.
                dealWithAllListResponse(null, false, true);
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };

        // A refresh asks for as many rows as are on screen, headlines included because their ids
        // are filtered out of the list, with a floor of 10; e.g. 5 headlines and 17 rows ask for
        // 22, an empty first load asks for 10.
        int totalCount = mHeaderDatas.size() + mAllListDatas.size();
        if(totalCount < 10){ totalCount = 10; }
        String url = new StringBuilder(AppConfig.getHost()).append("news/mobile/?order=-create_time&category=&count=" + totalCount).toString();
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    private void loadMoreAllListDatas(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Clearing the flag and hiding the footer comes first, so another page can be
                // requested once this one has been handled.
                mIsAllListLoading = false;
                mAllListFooter.setVisibility(View.GONE);
                dealWithAllListResponse(response, true, false);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsAllListLoading = false;
                mAllListFooter.setVisibility(View.GONE);
                // A failed page keeps the rows already shown and sets no empty view.
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        mRequestHelper.getJSONObject4Get(mAllListNextUrl, 180000, true, success, error);
    }

    /**
     * A refresh (isLoadMore false) clears the rows first; a load-more appends to them.
     */
    private void dealWithAllListResponse(JSONObject response, boolean isLoadMore, boolean isNetError){
        try {
            if(!isLoadMore){
                mAllListDatas.clear();
            }

            JSONArray jsonArr = response != null ? response.optJSONArray("results") : null;
            // Without usable rows, headlines decide: with none, the empty view gets the error or
            // no-data text; with some, one blank NewsEntity is added so the list has a row under
            // the carousel. mAllListNextUrl is left unchanged here.
            if (response == null || isNetError || jsonArr == null || jsonArr.length() == 0) {
                if(mHeaderDatas.size() == 0){
                    setEmptyViewStyle(isNetError);
                }else{
                    mAllListDatas.add(new NewsEntity());
                }
            } else {
                // The next URL is replaced only when rows arrived, and headline ids in those rows
                // are skipped by type 0.
                mAllListNextUrl = response.optString("next");
                buildNewsEntityDatas(0, jsonArr);
            }
            mAllListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据当前选择的分类获取对应的分类条目
     */
    private void getCategoryListDatas(boolean showDialog){
        if(showDialog && mDialog != null) {
            mDialog.dismiss();
            mDialog.show();
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Same cleanup as the all list: end the pull-refresh and dismiss the dialog on
                // either outcome.
                mCategoryListView.onRefreshComplete();
                if(mDialog != null){ mDialog.dismiss(); }
                dealWithCategoryListResponse(response, false, false);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mCategoryListView.onRefreshComplete();
                if(mDialog != null){ mDialog.dismiss(); }
                // An error clears the category rows and shows the network-error text in the
                // category empty view.
                dealWithCategoryListResponse(null, false, true);
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // A refresh asks for as many rows as shown, at least 10; e.g. 25 rows ask for 25, 3 rows
        // ask for 10.
        int totalCount = mCategoryListDatas.size();
        if(totalCount < 10){ totalCount = 10; }
        // mCurrentCategoryId fills the category parameter, which the all-list URL sends empty.
        String url = new StringBuilder(AppConfig.getHost()).append("news/mobile/?order=-create_time&category=" + mCurrentCategoryId + "&count=" + totalCount).toString();
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
    }

    private void loadMoreCategoryListDatas(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIsCategoryListLoading = false;
                mCategoryListFooter.setVisibility(View.GONE);
                dealWithCategoryListResponse(response, true, false);
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsCategoryListLoading = false;
                mCategoryListFooter.setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    if (code == 401 || code == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(getActivity());
                    }
                }
            }
        };
        // Pages through the category list with its own next URL and loading flag; failures keep
        // existing rows.
        mRequestHelper.getJSONObject4Get(mCategoryListNextUrl, 180000, true, success, error);
    }

    private void dealWithCategoryListResponse(JSONObject response, boolean isLoadMore, boolean isNetError){
        try {
            if(!isLoadMore){
                mCategoryListDatas.clear();
            }

            // A null response, an error or an empty category sets the empty view text.
            if (response == null || isNetError) {
                setEmptyViewStyle(isNetError);
            } else {
                // Unlike the all list, the next URL is taken from any non-null response, even one
                // with no rows.
                mCategoryListNextUrl = response.optString("next");
                JSONArray jsonArr = response.optJSONArray("results");
                buildNewsEntityDatas(1, jsonArr);
                // An empty category shows the news_filter_empty text, not the network-error one.
                if (mCategoryListDatas.isEmpty()) { setEmptyViewStyle(false); }
            }
            mCategoryListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param type 0代表全部新闻列表，1代表分类条目列表，2代表头部数据
     */
    private void buildNewsEntityDatas(int type, JSONArray jsonArr){
        // Maps each JSON item to a NewsEntity and appends it to the list chosen by type; a null or
        // empty array adds nothing, and absent counts read as 0.
        if(jsonArr != null && jsonArr.length() != 0) {
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.optJSONObject(i);
                NewsEntity entity = new NewsEntity();
                entity.setId(obj.optInt("id"));
                entity.setShareAble(obj.optBoolean("share_able"));
                entity.setCategory(obj.optInt("category"));
                entity.setCategoryName(obj.optString("category_name"));
                entity.setNewsAbstract(obj.optString("abstract"));
                entity.setName(obj.optString("name"));
                entity.setBigCover(obj.optString("big_cover"));
                entity.setCreateTime(obj.optString("create_time"));
                entity.setLastUpdateTime(obj.optString("last_update_time"));
                boolean is_comment = obj.optBoolean("is_comment",false);
                entity.setComment(is_comment);
                entity.setCommentCount(obj.optInt("comment_num",0));
                entity.setBrowseCount(obj.optInt("click_times",0)); // 浏览次数
                entity.setPraiseCount(obj.optInt("praise_num",0)); // 点赞数
                entity.setShareCount(obj.optInt("share_num",0)); // 分享数
                // The share flag is set twice; the entity keeps this second value, true only when
                // "share_able" reads as the integer 1.
                int can_share = obj.optInt("share_able");
                entity.setShareAble(can_share == 1); // 能否分享

                // Type 0 skips items already in the carousel, e.g. headline ids 3 and 7 with list
                // ids 7, 8, 9 add only 8 and 9; types 1 and 2 add every item.
                if(type == 0){
                    if(!isSurroundInHeadNews(entity)){
                        mAllListDatas.add(entity);
                    }
                }else if(type == 1){
                    mCategoryListDatas.add(entity);
                }else if(type == 2){
                    mHeaderDatas.add(entity);
                }
            }
        }
    }

    /**
     * 判断是否是轮播图新闻
     */
    private boolean isSurroundInHeadNews(NewsEntity entity){
        // Matches by id with a linear scan over the headlines; a null entity gives false.
        boolean isExist = false;
        if(entity != null){
            for(NewsEntity e:mHeaderDatas){
                if(e.getId() == entity.getId()){
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * 当列表数据为空时，显示缺省图和提示信息
     * 根据当前停留页面是全部新闻列表还是与分类相关的
     * @param networkError 是否是网络等错误
     */
    private void setEmptyViewStyle(boolean networkError){
        // getString needs an attached fragment, so a callback arriving after detach returns early.
        if(!isAdded()){ return; }

        try {
            boolean isAllList = false;
            // The visible list decides which empty view is styled, so this reflects any visibility
            // switch made before the response arrived.
            if (mAllListView.getVisibility() == View.VISIBLE) {
                isAllList = true;
            }
            if (isAllList) {
                // Network errors show the sad icon with load_network_error; otherwise the icon is
                // hidden and the text is news_data_empty for the all list or news_filter_empty for
                // a category.
                if (networkError) {
                    mAllListEmptyIcon.setVisibility(View.VISIBLE);
                    mAllListEmptyIcon.setImageResource(R.drawable.ic_v4_task_sad);
                    mAllListEmptyDes.setText(getString(ralrano.core.R.string.load_network_error));
                } else {
                    mAllListEmptyIcon.setVisibility(View.GONE);
                    mAllListEmptyDes.setText(getString(ralrano.core.R.string.news_data_empty));
                }
            } else {
                if (networkError) {
                    mCategoryListEmptyIcon.setVisibility(View.VISIBLE);
                    mCategoryListEmptyIcon.setImageResource(R.drawable.ic_v4_task_sad);
                    mCategoryListEmptyDes.setText(getString(ralrano.core.R.string.load_network_error));
                } else {
                    mCategoryListEmptyIcon.setVisibility(View.GONE);
                    mCategoryListEmptyDes.setText(getString(ralrano.core.R.string.news_filter_empty));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last responses and categories are saved under the per-user keys for the next
        // onViewCreated; null fields are skipped, so an older cache entry is kept rather than
        // cleared.
        if(mDialog != null){ mDialog.dismiss(); }

        try {
            if(mHeadCacheObj != null) {
                mCache.put(CACHE_HEAD_KEY, mHeadCacheObj);
            }
            if(mListCacheObj != null) {
                mCache.put(CACHE_LIST_KEY, mListCacheObj);
            }
            // The saved array includes the "all" entry, so initViews can restore it without
            // resetCategoryDatas.
            if(mCategoryDatas != null && mCategoryDatas.size() > 0){
                JSONArray categoryCacheArr = new JSONArray();
                for(int i=0; i<mCategoryDatas.size(); i++) {
                    JSONObject categoryObj = mCategoryDatas.get(i);
                    categoryCacheArr.put(categoryObj);
                }
                mCache.put(CACHE_CATEGORY_KEY, categoryCacheArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // All three buttons ignore fast double taps.
        if(!GKUtils.isFastDoubleClick()) {
            if(v == mTitleBackBtn) {
                // Back finishes only when the host is MPSNewsPager; under any other activity it
                // does nothing.
                if(getActivity() instanceof  MPSNewsPager){
                    ((MPSNewsPager)getActivity()).finishActivity();
                }
            }else if(v == mTitleDropDownBtn) {
                // Opening dims the visible list, and the CRTC search button, to 0.03 alpha over
                // 400 ms and flips the arrow up; closing restores alpha over 200 ms and the down
                // arrow. The category view is toggled after either branch.
                if (!mIsShow) {
                    View view;
                    if(mAllListView.getVisibility() == View.VISIBLE){
                        view = mAllListView;
                    }else{
                        view = mCategoryListView;
                    }
                    ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.03f).setDuration(400).start();

                    if(AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())) {
                        ObjectAnimator.ofFloat(mSearchView, "alpha", 1.0f, 0.03f).setDuration(400).start();
                    }

                    Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_up_white);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);

                    mIsShow = true;
                } else {
                    PullToRefreshListView view;
                    if(mAllListView.getVisibility() == View.VISIBLE){
                        view = mAllListView;
                    }else{
                        view = mCategoryListView;
                    }
                    if(AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())) {
                        ObjectAnimator.ofFloat(mSearchView, "alpha", 0.03f, 1.0f).setDuration(200).start();
                    }
                    ObjectAnimator.ofFloat(view, "alpha", 0.03f, 1.0f).setDuration(200).start();

                    Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);

                    mIsShow = false;
                }
                mCategoryView.getViewShowOrMiss();
            }else if(v == mSearchView){
                // Search opens MPSHomeSearchPager with a right-in, zoom-out transition.
                Intent intent = new Intent(getActivity(), MPSHomeSearchPager.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
            }
        }
    }

    /**
     * 分类列表展开时将其收起，并恢复列表透明度和箭头图标
     */
    public void getCategoryViewMiss() {
        // Does nothing unless the dropdown is open; otherwise it runs the closing steps of
        // onClick, then hides the category list through setListviewGone.
        if (mIsShow) {
            PullToRefreshListView view;
            if(mAllListView.getVisibility() == View.VISIBLE){
                view = mAllListView;
            }else{
                view = mCategoryListView;
            }
            if(AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())) {
                ObjectAnimator.ofFloat(mSearchView, "alpha", 0.03f, 1.0f).setDuration(200).start();
            }
            ObjectAnimator.ofFloat(view, "alpha", 0.03f, 1.0f).setDuration(200).start();
            Drawable drawable = getResources().getDrawable(R.drawable.ic_v4_arrow_fill_down_white);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTitleDropDownBtn.setCompoundDrawables(null, null, drawable, null);
            mIsShow = false;
            mCategoryView.setListviewGone();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the detail screen reloads the visible list, without the dialog;
        // for the all list this refetches headlines too.
        switch (requestCode){
            case NEWS_DETAIL_BACK:
                if (resultCode == Activity.RESULT_OK) {
                    boolean isAllList;
                    if(mAllListView.getVisibility() == View.VISIBLE){
                        isAllList = true;
                    }else{
                        isAllList = false;
                    }
                    if(isAllList){
                        getAllHeaderAndListDatas(false);
                    }else{
                        getCategoryListDatas(false);
                    }
                }
                break;
        }
    }

}
