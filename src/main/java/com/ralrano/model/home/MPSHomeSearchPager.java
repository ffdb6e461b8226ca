/*
 * Searches by keyword and lists the mixed results, each opening a screen that depends on its
 * "type". search() stores the keyword, shows the wait dialog and sends a GET; on success it
 * replaces mResults and refreshes the adapter and the empty view. onTaskRefresh reruns the last
 * keyword, so results stay current after other screens change tasks. Notice results are fetched
 * first and then opened read-only; the dialog's cancel and onDestroy both cancel the helper's
 * pending requests.
 */
package com.ralrano.model.home;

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
import com.ralrano.adapters.HomeSearchListAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.model.zhiliao.MPSZhiLiaoDetailPager;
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
 * 主页搜索：按关键字查找问题、通知、新闻和课程，点击打开各自的页面
 */
public class MPSHomeSearchPager extends BaseActivity implements View.OnClickListener, OnTaskRefreshListener,
		AdapterView.OnItemClickListener {
	public static final String TAG = MPSHomeSearchPager.class.getSimpleName();
	/**
	 * Each instance adds itself in onCreate and removes itself in onDestroy, so task-change
	 * notices sent through this static proxy can reach open search screens.
	 */
	public static MPSMonitorProxy listeners = new MPSMonitorProxy(OnTaskRefreshListener.class);

	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private EditText mSearchEdit;
	private TextView mEmptyView;
	private HomeSearchListAdapter mAdapter;
	private List<JSONObject> mResults = new ArrayList<JSONObject>();
	/**
	 * The last keyword that was actually submitted; null until the first valid search, which keeps
	 * onTaskRefresh idle.
	 */
	private String mKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_home_search_pager);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				// Dismissing the dialog by hand also aborts the request that is in flight.
				mRequestHelper.cancelRequest();
			}
		});
		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false leaves other
				// actions to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(mSearchEdit.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		mEmptyView = (TextView) findViewById(R.id.search_empty);
		findViewById(R.id.search_btn).setOnClickListener(this);
		findViewById(R.id.search_back_btn).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.search_list);
		mAdapter = new HomeSearchListAdapter(this, mResults, mRequestHelper);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		listeners.addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		listeners.removeListener(this);
		// Cancelling here stops late responses from touching a screen that has been destroyed.
		mRequestHelper.cancelRequest();
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v.getId() == R.id.search_back_btn) {
			finish();
		} else if (v.getId() == R.id.search_btn) {
			search(mSearchEdit.getText().toString().trim());
		}
	}

	/**
	 * 报名等改变了任务后重新搜索，使课程进度保持最新
	 */
	@Override
	public void onTaskRefresh() {
		if (!GeneralTools.isEmpty(mKeyword)) {
			search(mKeyword);
		}
	}

	private void search(String keyword) {
		// Input arrives already trimmed, so a keyword of only spaces gets the toast and sends no
		// request.
		if (GeneralTools.isEmpty(keyword)) {
			GeneralTools.showToast(this, R.string.search_keyword_empty);
			return;
		}
		// Stored before the request, so a refresh repeats this keyword even when this request
		// fails.
		mKeyword = keyword;
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Results are replaced, not appended; a null response or a missing "results" array
				// leaves the list empty and shows the empty view.
				mResults.clear();
				JSONArray results = response == null ? null : response.optJSONArray("results");
				for (int i = 0; results != null && i < results.length(); i++) {
					mResults.add(results.optJSONObject(i));
				}
				mAdapter.notifyDataSetChanged();
				mEmptyView.setVisibility(mResults.isEmpty() ? View.VISIBLE : View.GONE);
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 401 and 403 are treated as an expired token; any other failure, including one
				// with no network response, gets the network-error toast.
				if (error != null && error.networkResponse != null
						&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHomeSearchPager.this);
				} else {
					GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.task_network_error);
				}
			}
		};
		String url;
		try {
			// The keyword is URL-encoded as UTF-8, so "a b" goes out as "keyword=a+b".
			url = AppConfig.getHost() + "search/mobile/?keyword=" + URLEncoder.encode(keyword, "UTF-8");
		} catch (Exception e) {
			return;
		}
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		JSONObject item = mResults.get(position);
		String type = item.optString("type");
		// "plane" opens the detail page by id, "news" opens with its id and comment count,
		// "notice" is loaded first; any other type does nothing.
		if ("plane".equals(type)) {
			Intent intent = new Intent(this, MPSZhiLiaoDetailPager.class);
			intent.putExtra(MPSZhiLiaoDetailPager.RECEIVE_ID, item.optInt("id"));
			startActivity(intent);
		} else if ("news".equals(type)) {
			Intent intent = new Intent(this, MPSNewsDetailPager.class);
			Bundle bundle = new Bundle();
			bundle.putInt("news_id", item.optInt("id"));
			bundle.putInt("news_comment_count", item.optInt("comment_num"));
			intent.putExtras(bundle);
			startActivity(intent);
		} else if ("notice".equals(type)) {
			openNotice(item.optString("id"), item.optString("task"));
		}
	}

	/**
	 * 读取通知后只读打开
	 */
	private void openNotice(final String noticeId, final String task) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					Intent intent = new Intent(MPSHomeSearchPager.this, ActionNoticePager.class);
					// The notice screen gets the raw response as a JSON string and is opened
					// read-only.
					intent.putExtra("notice_editable", false);
					intent.putExtra("notice_entity", response.toString());
					intent.putExtra("notice_id", noticeId);
					intent.putExtra("notice_task", task);
					startActivity(intent);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null
						&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(MPSHomeSearchPager.this);
				} else {
					GeneralTools.showToast(MPSHomeSearchPager.this, ralrano.core.R.string.get_data_fail);
				}
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "survey/notice/" + noticeId + "/?task=" + task, 180000, true, success, error);
	}
}
