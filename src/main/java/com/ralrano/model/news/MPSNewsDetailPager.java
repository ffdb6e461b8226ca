/*
 * Loads one news item by the "news_id" extra and shows its title, category and time, HTML content
 * and counters. One request method handles both the first fetch and the praise post. Both
 * responses go through showNews, which also decides whether the praise, comment and share controls
 * are visible. A successful praise sets RESULT_OK for the opening screen. The cancellable wait
 * dialog covers only the first load, and cancelling it cancels the helper's requests.
 */
package com.ralrano.model.news;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

import ralrano.core.component.MPSWaitDialog;

/**
 * 新闻详情：标题、正文和浏览、点赞、评论、分享数；点赞后返回时通知列表刷新
 */
public class MPSNewsDetailPager extends BaseActivity implements View.OnClickListener {

    public static final String TAG = MPSNewsDetailPager.class.getSimpleName();

    /**
     * A single helper tagged with TAG; its cancelRequest is called both on dialog cancel and in
     * onDestroy.
     */
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    private int mNewsId;
    /**
     * Mirrors the server's is_praise value; once it is true, taps on the praise button send
     * nothing.
     */
    private boolean mIsPraised;

    private TextView mTitle;
    private TextView mInfo;
    private TextView mContent;
    private TextView mBrowseCount;
    private TextView mPraiseBtn;
    private TextView mCommentCount;
    private TextView mShareCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_news_detail_pager);

        mNewsId = getIntent().getIntExtra("news_id", 0);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });

        mTitle = (TextView) findViewById(R.id.news_detail_title);
        mInfo = (TextView) findViewById(R.id.news_detail_info);
        mContent = (TextView) findViewById(R.id.news_detail_content);
        mBrowseCount = (TextView) findViewById(R.id.news_detail_browse_count);
        mPraiseBtn = (TextView) findViewById(R.id.news_detail_praise_btn);
        mCommentCount = (TextView) findViewById(R.id.news_detail_comment_count);
        mShareCount = (TextView) findViewById(R.id.news_detail_share_count);
        // Seeded from the count passed by the list so a number shows during loading; showNews
        // later replaces it with comment_num.
        mCommentCount.setText(String.valueOf(getIntent().getIntExtra("news_comment_count", 0)));
        findViewById(R.id.news_detail_back_btn).setOnClickListener(this);
        mPraiseBtn.setOnClickListener(this);

        // Only the first load shows the dialog; praise requests run without it.
        mDialog.show();
        request(false);
    }

    /**
     * 获取新闻详情，或点赞（praise为true）；两者都返回新闻的最新内容
     */
    private void request(final boolean praise) {
        // Both kinds of request expect the full news object back; a null response leaves the
        // screen unchanged and sets no result.
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    if (praise) {
                        // RESULT_OK is set only after a successful praise, telling the caller that
                        // its list counts may be out of date.
                        setResult(RESULT_OK);
                    }
                    showNews(response);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // A 401 or 403 status triggers the expired-token alert instead of any error text.
                if (error != null && error.networkResponse != null
                        && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    LogicUtils.getInstance().showAlertAfterTokenExpired(MPSNewsDetailPager.this);
                } else if (!praise) {
                    mContent.setText(ralrano.core.R.string.load_network_error);
                }
            }
        };
        // For example, news_id 42 gives host + "news/mobile/42/", and a praise posts to
        // ".../42/praise/" with a null body.
        String url = AppConfig.getHost() + "news/mobile/" + mNewsId + "/";
        if (praise) {
            mRequestHelper.getJSONObject4PostWithJsonParam(url + "praise/", null, 180000, true, success, error);
        } else {
            mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
        }
    }

    private void showNews(JSONObject news) {
        mTitle.setText(news.optString("name"));
        mInfo.setText(news.optString("category_name") + "  " + news.optString("create_time"));
        // The content field is HTML and is rendered through Html.fromHtml; every other field is
        // plain text.
        mContent.setText(Html.fromHtml(news.optString("content")));
        mBrowseCount.setText(String.valueOf(news.optInt("click_times")));
        mPraiseBtn.setText(String.valueOf(news.optInt("praise_num")));
        mCommentCount.setText(String.valueOf(news.optInt("comment_num")));
        mShareCount.setText(String.valueOf(news.optInt("share_num")));
        mIsPraised = news.optBoolean("is_praise");
        // The selected state gives the button its praised look.
        mPraiseBtn.setSelected(mIsPraised);

        // is_comment controls both the praise button and the comment count; the share count shows
        // only when share_able is exactly 1.
        int commentVisibility = news.optBoolean("is_comment") ? View.VISIBLE : View.GONE;
        mPraiseBtn.setVisibility(commentVisibility);
        mCommentCount.setVisibility(commentVisibility);
        mShareCount.setVisibility(news.optInt("share_able") == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.news_detail_back_btn) {
            onBackPressed();
        } else if (v == mPraiseBtn && !mIsPraised) {
            request(true);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // The custom exit animation is set right after finish() so it replaces the default
        // transition.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed with the activity, and the helper's requests are cancelled.
        mDialog.dismiss();
        mRequestHelper.cancelRequest();
    }
}
