/*
 * Pages through a plan task's configuration, one entry of the JSON "result" array from the
 * "net_conf" extra at a time. The prev and next buttons move within the page count given by the
 * "total_page" extra. Reaching the last page posts progress 100 for the user task once, and only
 * if the caller allowed ratio updates. A missing entry shows empty title and content.
 */
package com.ralrano.model.mobiletask;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.VolleyRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 计划任务预览：逐页查看配置(net_conf的result数组)，看到最后一页时进度记为100
 */
public class MPSMobileTaskPreviewPager extends BaseActivity implements View.OnClickListener {
	public static final String TAG = MPSMobileTaskPreviewPager.class.getSimpleName();

	private JSONArray mPages;
	/**
	 * The page count comes from the caller, not from mPages, and pages past the array's end show
	 * empty text.
	 */
	private int mTotalPage;
	private int mCurrentPage;
	/**
	 * Set to 100 after the first report, so later visits to the last page post nothing.
	 */
	private int mCurrentRatio;
	private boolean mUpdateRatioAble;
	private String mUserTaskId;
	private TextView mPageTitle;
	private TextView mPageContent;
	private TextView mPageIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_mobile_task_preview);
		mTotalPage = getIntent().getIntExtra("total_page", 0);
		mCurrentRatio = getIntent().getIntExtra("current_ratio", 0);
		mUpdateRatioAble = getIntent().getBooleanExtra("update_ratio_able", false);
		mUserTaskId = getIntent().getStringExtra("usertask_id");
		try {
			mPages = new JSONObject(getIntent().getStringExtra("net_conf")).optJSONArray("result");
		} catch (Exception e) {
			// A missing or unparseable net_conf ends here, and every page then shows empty text.
			mPages = new JSONArray();
		}
		((TextView) findViewById(R.id.preview_title)).setText(getIntent().getIntExtra("title_res_id", R.string.task_type_course));
		mPageTitle = (TextView) findViewById(R.id.preview_page_title);
		mPageContent = (TextView) findViewById(R.id.preview_page_content);
		mPageIndex = (TextView) findViewById(R.id.preview_page_index);
		findViewById(R.id.preview_back).setOnClickListener(this);
		findViewById(R.id.preview_prev).setOnClickListener(this);
		findViewById(R.id.preview_next).setOnClickListener(this);
		// With total_page 0, showPage returns at once and the page views keep their layout text.
		showPage(0);
	}

	private void showPage(int page) {
		// Out-of-range requests are ignored. For example, with 3 pages and page 2 showing, next
		// asks for 3 and nothing changes; prev on page 0 is ignored the same way.
		if (page < 0 || page >= mTotalPage) {
			return;
		}
		mCurrentPage = page;
		JSONObject json = mPages.optJSONObject(page);
		mPageTitle.setText(json == null ? "" : json.optString("title"));
		mPageContent.setText(json == null ? "" : json.optString("content"));
		// The index is shown one-based, so page 0 of 3 reads "1/3".
		mPageIndex.setText((page + 1) + "/" + mTotalPage);
		// A one-page task reports completion as soon as the screen opens.
		if (page == mTotalPage - 1) {
			updateRatio();
		}
	}

	private void updateRatio() {
		if (!mUpdateRatioAble || mCurrentRatio >= 100 || GeneralTools.isEmpty(mUserTaskId)) {
			return;
		}
		mCurrentRatio = 100;
		Map<String, Object> params = new HashMap<String, Object>();
		// The server receives the user task id as an integer parsed from the string extra.
		params.put("usertask", Integer.parseInt(mUserTaskId));
		params.put("ratio", 100);
		AppConfig.getRequestHelper(TAG).getJSONObject4PostWithJsonParam(AppConfig.getHostV2() + "notification/learner/usertask/ratio/",
				params, 180000, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Taps that isFastDoubleClick flags are dropped, so a quick double tap moves only one
		// page.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v.getId() == R.id.preview_back) {
			finish();
		} else if (v.getId() == R.id.preview_prev) {
			showPage(mCurrentPage - 1);
		} else if (v.getId() == R.id.preview_next) {
			showPage(mCurrentPage + 1);
		}
	}
}
