/*
 * Shows one answer that arrives as a serialized reply under the "data" intent extra: the author's
 * name, an avatar or a text header, the time, the approve count and the answer body rendered as
 * HTML in a WebView. onCreate first binds the views, then init fills them from the reply and
 * builds the HTML, then loadDataToWebView renders it. Tapping the approve area sends a PUT
 * request. On success the reply object, the count and the icon are updated locally, and RESULT_OK
 * is set for the screen that started this one. Links in the body open in an outside app instead of
 * the WebView.
 */
package com.ralrano.model.zhiliao;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MPSAnswerDetailPager extends BaseActivity implements View.OnClickListener {

    private ImageView mBackImv;
    private TextView mAnswerName, mAnswerNum, mHeadDefault, mTime, mImg_zan;
    private RoundedImageView mHeadPhoto;
    private WebView mWebview;
    /**
     * HTML built by init from the reply content; it stays null when the reply or its content is
     * null.
     */
    private String mHtmlContent;
    private LinearLayout mAnswer_zan;
    /**
     * Reply shown on this screen, read from the intent. addApprove changes its approved flag and
     * count in place, so later taps in onClick see the new state.
     */
    private ZhiliaoReplyEntity.ReplyResults replay;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_activity_airplane_answer_detail);
        // Order matters: init writes into the views found by initViews, and loadDataToWebView
        // needs the HTML that init builds.
        initViews();
        init();
        loadDataToWebView();
    }

    @Override
    public boolean isUseGestureView() {
        return true;
    }

    private void initViews() {
        mBackImv = (ImageView) findViewById(R.id.titlebar_left_btn);
        mAnswerName = (TextView) findViewById(R.id.tv_answer_owner_name);
        mAnswerNum = (TextView) findViewById(R.id.tv_answer_owner_count);
        mHeadDefault = (TextView) findViewById(R.id.tv_answer_owner_img_default);
        mTime = (TextView) findViewById(R.id.tv_answer_owner_time);
        mImg_zan = (TextView) findViewById(R.id.img_answer_zan);
        mHeadPhoto = (RoundedImageView) findViewById(R.id.answer_owner_img);
        mAnswer_zan = (LinearLayout) findViewById(R.id.ll_answer_zan);
        mBackImv.setOnClickListener(this);
        mAnswer_zan.setOnClickListener(this);
        mWebview = (WebView) findViewById(ralrano.core.R.id.webview);
        mWebview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebview.invalidate();
            }
        });
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAppCacheEnabled(false);
        mWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebview.invalidate();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();// 没有能打开该链接的应用
                }
                return true;
            }
        });
        // Consuming the long click stops the WebView's own long-press handling, such as text
        // selection.
        mWebview.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    private void loadDataToWebView() {
        mWebview.setVisibility(View.GONE);
        // Loads the string directly with no base URL. The img tags kept by init carry absolute
        // http or https URLs, so they need no base to resolve.
        mWebview.loadDataWithBaseURL(null, mHtmlContent, "text/html", "utf-8", null);
        mWebview.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("ResourceType")
    private void init() {
        replay = (ZhiliaoReplyEntity.ReplyResults) this.getIntent().getExtras().getSerializable("data");
        // For example, content "1<2\n<p>ok</p>" becomes "1&lt;2</br><p>ok</p>": the bare less-than
        // stays escaped, while the paragraph tags are restored and the newline becomes a break.
        if (replay != null && replay.getContent() != null) {
            // The user's text is escaped; only the picture tags that sending an answer puts in, and bare
            // paragraph tags, stay tags.
            mHtmlContent = TextUtils.htmlEncode(replay.getContent()).replaceAll(
                    "&lt;img src=&quot;(https?://\\S*?)&quot; width=&quot;100%&quot;/&gt;", "<img src=\"$1\" width=\"100%\"/>")
                    .replaceAll("&lt;(/?p)&gt;", "<$1>").replace("\n", "</br>");
        }
        mAnswerNum.setText(replay.getUp_number() + "");

        String real_name = replay.getUser_info().getReal_name();
        String nickname = replay.getUser_info().getAccount_name();
        String imgUrl = replay.getUser_info().getIcon();
        String name;
        // A real name that is empty or the literal string "null" falls back to the account name.
        // The same check on the icon URL chooses between loading the avatar and drawing a text
        // header from the chosen name.
        if (GeneralTools.isEmpty(real_name) || "null".equals(real_name)) {
            name = nickname;
        } else {
            name = real_name;
        }
        mAnswerName.setText(name);
        if (GeneralTools.isEmpty(imgUrl) || "null".equals(imgUrl)) {
            mHeadPhoto.setVisibility(View.GONE);
            mHeadDefault.setVisibility(View.VISIBLE);
            GeneralTools.showDefaultHeader(mHeadDefault, name, true);
        } else {
            mHeadPhoto.setVisibility(View.VISIBLE);
            mHeadDefault.setVisibility(View.GONE);
            MPSImageLoader.showHttpImageNotAnim(imgUrl, mHeadPhoto);
        }
        mTime.setText(GKUtils.getFormatDate(this, replay.getCreate_time()));
        // The icon is red when the current user has already approved this answer and grey
        // otherwise.
        if (replay.getHas_approved()) {
            mImg_zan.setBackgroundResource(R.drawable.ic_v4_airplane_good_red);
        } else {
            mImg_zan.setBackgroundResource(R.drawable.ic_v4_airplane_good_grey);
        }

    }

    // 点赞
    public void addApprove() {
        // Takes the request helper under the detail pager's tag and creates a fresh wait dialog on
        // each call. Cancelling the dialog cancels the pending request.
        mRequestHelper = AppConfig.getRequestHelper(MPSZhiLiaoDetailPager.TAG);
        mDialog = new MPSWaitDialog(MPSAnswerDetailPager.this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mDialog.show();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("approve", true);

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                if (response != null) {
                    // Local update only: the count goes up by one without being read from the
                    // response, and RESULT_OK tells the starting screen that the data changed.
                    setResult(RESULT_OK);
                    replay.setHas_approved(true);
                    replay.setUp_number(replay.getUp_number() + 1);
                    mImg_zan.setBackgroundResource(R.drawable.ic_v4_airplane_good_red);
                    mAnswerNum.setText(replay.getUp_number() + "");

                } else {
                    Toast.makeText(MPSAnswerDetailPager.this, ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // A 401 or 403 status means the login token is no longer accepted, so the
                // token-expired alert is shown instead of the generic error toast.
                if (error != null && error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                    if (status == 401 || status == 403) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(MPSAnswerDetailPager.this);
                        return;
                    }
                }
                Toast.makeText(MPSAnswerDetailPager.this, ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT).show();
            }
        };

        String url = AppConfig.getHostV2() + "social/plane/discuss/" + replay.getId() + "/";
        // PUT with {"approve": true} and a 180000 ms (three-minute) timeout.
        mRequestHelper.getJSONObject4Put(url, params, 180000, true, success, error);
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are ignored, which keeps a double tap
        // from sending the approve request twice.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (v == mBackImv) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
        } else if (v == mAnswer_zan) {
            // Approval is stopped on the client in two cases: the answer is already approved, or
            // the stored "ue_id" equals the author's id as a string. An empty ue_id never matches.
            if (replay.getHas_approved()) {
                Toast.makeText(this, ralrano.core.R.string.zhiliao_answer_zan, Toast.LENGTH_SHORT).show();
            } else {
                String ue_id = Preferences.getString("ue_id", "");
                if (!TextUtils.isEmpty(ue_id) && ue_id.equals(replay.getUser_info().getId() + "")) {
                    Toast.makeText(this, ralrano.core.R.string.zhiliao_not_able, Toast.LENGTH_SHORT).show();
                } else {
                    addApprove();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Plays the same exit animation as the title-bar back button.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }
}
