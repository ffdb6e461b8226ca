/*
 * Searches questions by keyword and lists the matches. Tapping a result opens its detail screen by
 * numeric id, and the ask button opens the question form with the current keywords. A search
 * starts from the search button or the keyboard's search action and sends the trimmed, URL-encoded
 * text to social/plane/ with a page size of 20. Each response replaces the whole result list, then
 * either the list or the empty view is shown, never both.
 */
package com.ralrano.model.zhiliao;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.adapters.ZhiliaoSearchListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 知了-搜索问题：按关键字搜索，点结果打开问题详情；没找到可以用关键字作为标题去提问
 */
public class MPSZhiLiaoSearchPager extends BaseActivity implements View.OnClickListener {

	public static final String TAG = MPSZhiLiaoSearchPager.class.getSimpleName();

	private EditText mSearchEdit;
	private View mBackBtn;
	private View mSearchBtn;
	private View mAskBtn;
	private View mEmptyView;
	private ListView mListView;
	/**
	 * Passed to the adapter and refilled in place on each search, followed by
	 * notifyDataSetChanged.
	 */
	private List<JSONObject> mDatas = new ArrayList<JSONObject>();
	private ZhiliaoSearchListAdapter mAdapter;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_zhiliao_search_pager);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the pending search request.
		mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mSearchEdit = (EditText) findViewById(R.id.search_input_edit);
		mBackBtn = findViewById(R.id.search_back_btn);
		mSearchBtn = findViewById(R.id.search_btn);
		mAskBtn = findViewById(R.id.search_ask_btn);
		mEmptyView = findViewById(R.id.search_empty_view);
		mListView = (ListView) findViewById(R.id.search_list_view);
		mAdapter = new ZhiliaoSearchListAdapter(this, mDatas);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MPSZhiLiaoSearchPager.this, MPSZhiLiaoDetailPager.class);
				// The detail screen receives the result's id as an int under RECEIVE_ID.
				intent.putExtra(MPSZhiLiaoDetailPager.RECEIVE_ID, mDatas.get(position).optInt("id"));
				startActivity(intent);
				overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		});
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action is consumed; other editor actions get their default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		mBackBtn.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);
		mAskBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One double-tap guard covers all three buttons.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v == mBackBtn) {
			onBackPressed();
		} else if (v == mSearchBtn) {
			search();
		} else if (v == mAskBtn) {
			// 搜索的关键字带到提问页作为问题标题
			Intent intent = new Intent(this, MPSSendQuestionPager.class);
			// Empty text is passed too, so the form can open without a title.
			intent.putExtra("keywords", mSearchEdit.getText().toString().trim());
			startActivity(intent);
			overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
		}
	}

	private void search() {
		String words = mSearchEdit.getText().toString().trim();
		// Blank or whitespace-only input sends no request and leaves the previous results on
		// screen.
		if (GeneralTools.isEmpty(words)) {
			return;
		}
		mDialog.show();
		// The one-argument URLEncoder.encode uses the platform default charset.
		String url = AppConfig.getHostV2() + "social/plane/?count=20&search=" + URLEncoder.encode(words);
		mRequestHelper.getJSONObject4Get(url, 180000, true, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Results are replaced, not appended, and no further page is requested, so at most
				// the first 20 matches are shown.
				mDatas.clear();
				JSONArray results = response.optJSONArray("results");
				for (int i = 0; results != null && i < results.length(); i++) {
					mDatas.add(results.optJSONObject(i));
				}
				mAdapter.notifyDataSetChanged();
				mEmptyView.setVisibility(mDatas.isEmpty() ? View.VISIBLE : View.GONE);
				mListView.setVisibility(mDatas.isEmpty() ? View.GONE : View.VISIBLE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 401 or 403 means the login expired; other failures show a toast and keep the
				// previous results.
				if (error != null && error.networkResponse != null
						&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoSearchPager.this);
				} else {
					GeneralTools.showToast(MPSZhiLiaoSearchPager.this, R.string.zhiliao_http_error);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Closing animation runs the opening transitions in reverse: zoom back in, then slide out
		// to the right.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}
}
