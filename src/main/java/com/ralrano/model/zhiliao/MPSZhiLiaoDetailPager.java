/*
 * Shows one question and its paged answers: onCreate reads the question id and admin flag from the
 * intent, builds the list with its header view, and calls getQuestionDatas. On success that call
 * fills the header and then always chains into getAnswerDatas. Answers live in mList, which the
 * adapter shares, so each network handler edits mList and then notifies or rebinds the adapter.
 * More pages come from the next link the server returns, kept in mNextUrl, while mIsLoadingMore
 * holds back a second page request until the pending one ends. The top-right image either deletes
 * the whole question (admins) or toggles following it, and the bottom bar opens a reply screen
 * whose result reloads the answers.
 */
package com.ralrano.model.zhiliao;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.adapters.MPSZhiliaoDetailAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.modules.ZhiliaoReplyEntity.ReplyResults;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pulltorefresh.library.PullToRefreshBase;
import gikoomlp.core.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPSZhiLiaoDetailPager extends BaseActivity implements OnClickListener {

	public static final String TAG = MPSZhiLiaoDetailPager.class.getSimpleName();

	/**
	 * Intent key for the question id; onCreate reads it as an int extra and gets -1 when it is
	 * absent.
	 */
	public static final String RECEIVE_ID = "dataid";

	private ImageView mBackImg;
	private TextView mTitle;

	private PullToRefreshListView pullToRefreshListView;
	private ListView mAnswerList;

	private View mHeadView;
	private TextView mAnswerTitle;
	private TextView mAnswerTime;
	private TextView mAnswerAuthor;
	private TextView mAnswerGaoshou1;
	private TextView mAnswerGaoshou2;
	private TextView mAnswerGaoshou3;
	private TextView mOwnerImage;
	private RoundedImageView mRoundedView;
	private TextView mImg_head_arrow;
	private ImageView mImg_qus;// 问号图片
	private LinearLayout mContent_gaoshou;// 高手
	private LinearLayout mWebview_container;
	private LinearLayout mFooterView;
	private WebView mWebview;

	/**
	 * Question id taken from the intent; it goes into every question, answer and follow URL and is
	 * passed on as reply_id.
	 */
	private int mId;

	private LinearLayout mBottomLayout;
	/**
	 * The adapter holds this same list, so it is only changed in place; when there are no answers
	 * it holds a single placeholder whose id is -2.
	 */
	private List<ReplyResults> mList = new ArrayList<ZhiliaoReplyEntity.ReplyResults>();// 问答列表
	private MPSZhiliaoDetailAdapter mAdapter;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	/**
	 * Follow state, set from the question's relation field or by the follow calls; onClick uses it
	 * to choose between addAttention and cancelAttention.
	 */
	private boolean mIsAttention = false;
	private ImageView mAttentionImg;

	private ZhiliaoReplyEntity replyListEntity = null;
	/**
	 * Next-page link from the last answer response; an empty value or the literal text "null"
	 * means there are no more pages.
	 */
	private String mNextUrl;
	private final int ANSWER_CALLBACK_CODE = 100;
	private final int ANSWER_DETAIL_CALLBACK_CODE = 101;
	private boolean mIsAdmin = false;
	/**
	 * Set when the question has no HTML content, so expanding the header leaves the web view
	 * container hidden.
	 */
	private boolean mIsContentNull = false;
	/**
	 * Whether the header is expanded; the arrow's click flips it and sets the title's line limit
	 * to 50 or 3.
	 */
	private boolean mIsOpen = false;
	private boolean mIsHasGaoShou=false;// 是否有高手回答
	private boolean mIsLoadingMore = false;// 正在加载下一页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhiliao_detail);
		// -1 stands for a missing id; no check is made before it goes into the URLs.
		mId = getIntent().getIntExtra(RECEIVE_ID, -1);
		mIsAdmin = getIntent().getBooleanExtra("isAdmin", false);
		initViews();
		// The first load shows the wait dialog, while pull-to-refresh later loads with false.
		getQuestionDatas(true);
	}

	private void initViews() {
		// The wait dialog's cancel handler calls cancelRequest on this helper and clears
		// mIsLoadingMore, so scrolling to the end can ask for a page again.
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
				mIsLoadingMore = false;
			}
		});
		mHeadView = LayoutInflater.from(this).inflate(R.layout.zhiliao_detail_header, null);
		mFooterView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.mps_list_footer, null);
		// The footer stays hidden until onLastItemVisible finds a next page.
		mFooterView.setVisibility(View.GONE);

		mBackImg = (ImageView) findViewById(R.id.img_back_img);
		mTitle = (TextView) findViewById(R.id.tv_title_txt);

		mAnswerTitle = (TextView) mHeadView.findViewById(R.id.tv_header_title);
		mAnswerTime = (TextView) mHeadView.findViewById(R.id.tv_header_owner_time);
		mAnswerAuthor = (TextView) mHeadView.findViewById(R.id.tv_header_owner_name);
		mAnswerGaoshou1 = (TextView) mHeadView.findViewById(R.id.tv_header_gaoshou1);
		mAnswerGaoshou2 = (TextView) mHeadView.findViewById(R.id.tv_header_gaoshou2);
		mAnswerGaoshou3 = (TextView) mHeadView.findViewById(R.id.tv_header_gaoshou3);
		mOwnerImage = (TextView) mHeadView.findViewById(R.id.tv_header_owner_img_default);
		mRoundedView = (RoundedImageView) mHeadView.findViewById(R.id.header_owner_img);
		mImg_head_arrow = (TextView) mHeadView.findViewById(R.id.img_head_arrow);
		mImg_qus = (ImageView) mHeadView.findViewById(R.id.img_head_wen);
		mContent_gaoshou = (LinearLayout) mHeadView.findViewById(R.id.ll_content_gaoshou);
		// Outside a Chinese locale the question-mark image is swapped for the English one.
		if (!GeneralTools.isZh(this)) {
			mImg_qus.setImageResource(R.drawable.ic_v4_airplane_qus_en);// 更改图片
		}
		mWebview_container = (LinearLayout) mHeadView.findViewById(R.id.ll_webview_container);
		mWebview = (WebView) mHeadView.findViewById(R.id.webview);
		mWebview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebview.invalidate();// 刷新webview
			}
		});
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setAppCacheEnabled(false);
		mWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebview.setHorizontalScrollBarEnabled(false);
		mWebview.setBackgroundColor(Color.TRANSPARENT);
		mWebview.getBackground().setAlpha(0);
		// Links tapped in the question's HTML go to another app through ACTION_VIEW, and returning
		// true keeps this WebView from loading them; if no app can open the link the exception is
		// only printed.
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebview.invalidate();// 刷新webview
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

		// Returning true consumes every long press, so the WebView's own long-press handling never
		// runs.
		mWebview.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		mAttentionImg = (ImageView) findViewById(R.id.airplane_attention_img);
		// For admins the image becomes a "more" icon that deletes the question; for other users
		// setHeadViewContent decides whether it shows as a follow button.
		if (mIsAdmin) {
			mAttentionImg.setVisibility(View.VISIBLE);
			mAttentionImg.setImageResource(R.drawable.ic_v4_member_detail_more);
		}

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.refresh_listview);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(MPSZhiLiaoDetailPager.this, System.currentTimeMillis(),
				        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// A pull reloads the question and its answers without the wait dialog; the answer
				// or error handler closes the pull indicator.
				getQuestionDatas(false);
			}
		});
		pullToRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// The server can send the literal text "null" as the next link, so it counts as no
				// next page.
				if (!GeneralTools.isEmpty(mNextUrl) && !"null".equals(mNextUrl)) {
					mFooterView.setVisibility(View.VISIBLE);
					// Only the first scroll to the end starts a page; later ones wait until
					// loadMoreDatas clears the flag in either of its handlers.
					if (!mIsLoadingMore) {
						mIsLoadingMore = true;
						loadMoreDatas();
					}
				} else {
					mFooterView.setVisibility(View.GONE);
				}
			}
		});

		mAnswerList = pullToRefreshListView.getRefreshableView();
		mAnswerList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Positions 0 and 1 are header rows, and the id check skips the -2 placeholder
				// shown when there are no answers.
				if (pos > 1) {
					ReplyResults entity = (ReplyResults) parent.getItemAtPosition(pos);
					if (entity.getId() > 0) {
						Intent intent = new Intent(MPSZhiLiaoDetailPager.this, MPSAnswerDetailPager.class);
						intent.putExtra("data", entity);
						// Returning with RESULT_OK reloads the answers in onActivityResult.
						startActivityForResult(intent, ANSWER_DETAIL_CALLBACK_CODE);
						overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
					}
				}
			}
		});
		mAnswerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only admins can delete answers, and only from answer rows; the method returns
				// true even for other users, so a long press never turns into a click.
				if (mIsAdmin && position > 1) {
					final ReplyResults deleteReplyResults = (ReplyResults) parent.getItemAtPosition(position);
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSZhiLiaoDetailPager.this);
					builder.setTitle(R.string.dialog_general_title);
					builder.setMessage(R.string.zhiliao_delete_answer);
					builder.setOnPositiveClickListener(R.string.dialog_btn_confirm,
					        new MPSAlertInterface.PositiveClickListener() {

						        @Override
						        public void onPositiveClick(Dialog dialog) {
							        dialog.dismiss();
							        deleteOneReplay(deleteReplyResults);
						        }
					        });
					builder.setOnNegativeClickListener(R.string.dialog_btn_cancel,
					        new MPSAlertInterface.NegativeClickListener() {

						        @Override
						        public void onNegativeClick(Dialog dialog) {
							        dialog.dismiss();
						        }
					        });
					builder.create().show();
				}
				return true;
			}
		});

		mBottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);

		mAttentionImg.setOnClickListener(this);
		mBottomLayout.setOnClickListener(this);
		mBackImg.setOnClickListener(this);
		mImg_head_arrow.setOnClickListener(this);
		// 列表第0行为下拉刷新的头部，问题头部在第1行，回答从第2行起
		mAnswerList.addHeaderView(new View(this), null, false);
		mAnswerList.addHeaderView(mHeadView);
		mAnswerList.addFooterView(mFooterView);
		// The adapter gets the same list, wait dialog and request helper this screen uses.
		mAdapter = new MPSZhiliaoDetailAdapter(this, mList, mDialog, mRequestHelper);
		mAnswerList.setAdapter(mAdapter);
	}

	@Override
	public boolean isUseGestureView() {
		return true;
	}

	/**
	 * Posts the answer's id inside a JSON array to the admin delete endpoint; on success it
	 * removes that same object from mList, sets the title from the new list size and refreshes the
	 * rows without asking the server again.
	 */
	private void deleteOneReplay(final ReplyResults results) {

		mDialog.show();

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override 
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				mList.remove(results);
				mTitle.setText(getString(R.string.zhiliao_replycount_single, mList.size()));
				mAdapter.notifyDataSetChanged();
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 shows the expired-login alert; any other failure only closes
					// the dialog.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
					}
				}
			}
		};

		String url = AppConfig.getHost() + "social/admin/del/discuss/";
		JSONArray params = new JSONArray();
		params.put(results.getId());

		mRequestHelper.getJSONObject4PostWithBodyArray(url, params, 180000, true, success,
		        error);
	}

	/**
	 * With no network it shows a toast and closes the pull indicator; otherwise it fetches the
	 * question, and the success handler leaves the wait dialog open because getAnswerDatas closes
	 * it after the answers arrive.
	 */
	private void getQuestionDatas(boolean showDialog) {
		if (!GeneralTools.isNetworkConnected()) {
			Toast.makeText(this, R.string.common_network_disable, Toast.LENGTH_SHORT).show();
			pullToRefreshListView.onRefreshComplete();
		} else {
			if (showDialog) {
				mDialog.show();
			}
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if (response != null) {
						setHeadViewContent(response);
					}

					// The answers load even when the question body came back null.
					getAnswerDatas(false);
				}

			};

			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					pullToRefreshListView.onRefreshComplete();

					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
						}
					}
				}
			};

			String url = AppConfig.getHostV2() + "social/plane/" + mId;
			mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
		}
	}

	/**
	 * Fetches the first answer page and replaces the whole list with it; this is used for the
	 * first load, pull-to-refresh and after returning from the reply or answer screens.
	 */
	private void getAnswerDatas(boolean showDialog) {
		if (showDialog) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				pullToRefreshListView.onRefreshComplete();
				if (response != null) {
					replyListEntity = GeneralTools.convertJsonToObject(response.toString(), ZhiliaoReplyEntity.class);
					mNextUrl = replyListEntity.getNext();
					if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
						mFooterView.setVisibility(View.GONE);
					}

					// The count picks the title string: 0 or 1 use the single form, and 5 uses the
					// plural form.
					if (replyListEntity.getCount() <= 1) {
						mTitle.setText(getString(R.string.zhiliao_replycount_single, replyListEntity.getCount()));
					} else {
						mTitle.setText(getString(R.string.zhiliao_replycount_mult, replyListEntity.getCount()));
					}
					List<ReplyResults> results = replyListEntity.getResults();
					if (results != null && results.size() > 0) {
						mList.clear();
						mList.addAll(results);
						// Setting the adapter again rebinds the list and brings it back to the
						// top, instead of only notifying it of new rows.
						mAnswerList.setAdapter(mAdapter);
					} else {
						// With no answers the list holds one placeholder whose id is -2; the click
						// handler skips it because its id is not above 0.
						mList.clear();
						ZhiliaoReplyEntity replyEntity = new ZhiliaoReplyEntity();
						ReplyResults replayReplyResults = replyEntity.new ReplyResults();
						replayReplyResults.setId(-2);
						mList.add(replayReplyResults);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				pullToRefreshListView.onRefreshComplete();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
					}
				}
			}
		};

		String url = AppConfig.getHostV2() + "social/plane/discuss/?plane=" + mId;
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);

	}

	/**
	 * Fetches the stored next link and appends its answers; it touches neither the wait dialog nor
	 * the title, and both handlers clear mIsLoadingMore so the next scroll to the end can fetch
	 * the page after.
	 */
	private void loadMoreDatas() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mIsLoadingMore = false;
				if (response != null) {
					replyListEntity = GeneralTools.convertJsonToObject(response.toString(), ZhiliaoReplyEntity.class);
					mNextUrl = replyListEntity.getNext();
					if (GeneralTools.isEmpty(mNextUrl) || "null".equals(mNextUrl)) {
						mFooterView.setVisibility(View.GONE);
					}

					List<ReplyResults> results = replyListEntity.getResults();
					if (results != null && results.size() > 0) {
						mList.addAll(results);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mIsLoadingMore = false;
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
					}
				}
			}
		};

		mRequestHelper.getJSONObject4Get(mNextUrl, 180000, true, success, error);
	}

	/**
	 * Posts {"plane": id} to the relation endpoint; a non-null response marks the question
	 * followed, and a null one shows an error toast with the state unchanged.
	 */
	private void addAttention() {
		if (!GeneralTools.isNetworkConnected()) {
			Toast.makeText(this, R.string.common_network_disable, Toast.LENGTH_SHORT).show();
		} else {
			mDialog.show();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("plane", mId);

			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					if (response != null) {
						mIsAttention = true;
						mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
					} else {
						GeneralTools.showToast(MPSZhiLiaoDetailPager.this, R.string.zhiliao_http_error);
					}

				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
						}
					}
				}
			};

			String url = AppConfig.getHostV2() + "social/plane/relation/";

			mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true,
			        success, error);
		}
	}

	/**
	 * Sends a DELETE for this question's relation and takes a plain string reply; any success
	 * marks it unfollowed. There is no network check here, so failures arrive through the error
	 * handler.
	 */
	private void cancelAttention() {
		mDialog.show();

		Response.Listener<String> success = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mDialog.dismiss();
				mIsAttention = false;
				mAttentionImg.setImageResource(R.drawable.airplane_cancel_attention);
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
					}
				}
			}
		};

		String url = AppConfig.getHostV2() + "social/plane/relation/" + mId + "/";
		mRequestHelper.getString4Delete(url, 180000, true, success, error);
	}

	private void setHeadViewContent(JSONObject response) {
		// optString gives an empty string for a missing title, so the trim below cannot fail and
		// the "no title" text is shown.
		String titleString = response.optString("title").trim();
		if (!TextUtils.isEmpty(titleString) && !"null".equals(titleString)) {
			mAnswerTitle.setText(titleString);
		} else {
			mAnswerTitle.setText(R.string.zhiliao_no_title);
		}
		GeneralTools.dazhi("问答的title-->" + titleString);

		// The loop estimates whether the title is longer than three lines by summing each
		// character's drawn width. Example: a 1080px screen with 60dp coming to 180px gives a
		// budget of (1080 - 180) * 3 = 2700px; with 30px characters the total passes 2700 at index
		// 90, so count becomes 89 and the arrow shows.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float screenWidth = dm.widthPixels;

		float pading = GeneralTools.dip2px(this, 60);
		float textWidth = (screenWidth - pading) * 3;// 问题标题最多显示3行，乘以3，得出最多显示的像素
		float[] charWidths = new float[titleString.length()];
		mAnswerTitle.getPaint().getTextWidths(titleString, charWidths);
		int count = 0;
		float titleResult = 0;
		for (int i = 0; i < charWidths.length; i++) {
			titleResult += charWidths[i];
			if (titleResult > textWidth) {
				count = i - 1;
				break;
			}
		}

		boolean isShow = false;
		if (count > 0) {
			isShow = true;
		} else {
			// A short title still counts as long when it has three or more newline-separated
			// parts.
			String[] tempStrings = titleString.split("\n");
			if (tempStrings.length > 2) {
				isShow = true;
			}
		}

		// The user's text is escaped; only the picture tags that sending a question puts in, and
		// bare paragraph tags, stay tags.
		String conString = TextUtils.htmlEncode(response.optString("content")).replaceAll(
		        "&lt;img src=&quot;(https?://\\S*?)&quot; width=&quot;100%&quot;/&gt;", "<img src=\"$1\" width=\"100%\"/>")
		        .replaceAll("&lt;(/?p)&gt;", "<$1>");
		// Each image URL is HTML-encoded and added after the content as a full-width img tag.
		JSONArray images = response.optJSONArray("images");
		try {
			if (images != null && images.length() > 0) {
				for (int i = 0; i < images.length(); i++) {
					conString = conString + "\n<img src=" + "\"" + TextUtils.htmlEncode(images.getJSONObject(i).optString("image")) + "\""
					        + " width=\"100%\"/>";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any content or image makes the header expandable; only when both are missing does
		// mIsContentNull keep the web view container hidden.
		if (!TextUtils.isEmpty(conString) && !"null".equals(conString)) {
			// With a null base URL the HTML is shown as UTF-8 text/html from the string itself.
			mWebview.loadDataWithBaseURL(null, conString, "text/html", "utf-8", null);
			isShow = true;
		} else {
			mIsContentNull = true;
		}

		String timeString = response.optString("create_time");
		mAnswerTime.setText(GKUtils.getFormatDate(MPSZhiLiaoDetailPager.this, timeString));

		try {
			// getJSONObject throws when owner_info is missing, which skips the whole rest of this
			// block: name, avatar, follow state, subjects and arrow visibility.
			JSONObject owner = response.getJSONObject("owner_info");
			String realname = owner.optString("real_name");
			String accountname = owner.optString("account_name");
			String showname = "";
			// The shown name falls back from real_name to account_name, then to "#" when both are
			// empty or "null".
			if (!GeneralTools.isEmpty(realname) && !"null".equals(realname)) {
				showname = realname;
			} else {
				showname = accountname;
			}
			if (GeneralTools.isEmpty(showname) || "null".equals(showname)) {
				showname = "#";
			}
			mAnswerAuthor.setText(showname);

			String icon_url = owner.optString("icon");
			// With an icon URL the round image loads it; otherwise a text header built from the
			// shown name takes its place.
			if (!TextUtils.isEmpty(icon_url) && !icon_url.equals("null")) {
				mRoundedView.setVisibility(View.VISIBLE);
				mOwnerImage.setVisibility(View.GONE);
				MPSImageLoader.showHttpImage(icon_url, mRoundedView, 100, 100);
			} else {
				mOwnerImage.setVisibility(View.VISIBLE);
				mRoundedView.setVisibility(View.GONE);
				GeneralTools.showDefaultHeader(mOwnerImage, showname, true);
			}

			if (!mIsAdmin) { // 管理员的按钮用于删除问题，不显示关注状态
				// The stored "ue_id" is compared with the owner id so owners cannot follow their
				// own question; an empty stored id leaves the image as it was.
				String account_id = Preferences.getString("ue_id", "");
				if (!TextUtils.isEmpty(account_id)) {
					if (account_id.equals(owner.optString("id"))) {
						mAttentionImg.setVisibility(View.GONE);
					} else {
						mAttentionImg.setVisibility(View.VISIBLE);
						String relation = response.optString("relation");

						// An empty or "null" relation means the user does not follow this
						// question.
						if (relation.equals("null") || TextUtils.isEmpty(relation)) {
							mIsAttention = false;

							mAttentionImg.setImageResource(R.drawable.airplane_cancel_attention);
						} else {
							mIsAttention = true;
							mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
						}
					}
				}
			}

			// At most three subject names are shown and any after the third are ignored; unused
			// slots turn INVISIBLE, which keeps their space in the row.
			JSONArray jsonArray = response.optJSONArray("subjects");
			if (jsonArray == null || jsonArray.length() == 0) {
				mContent_gaoshou.setVisibility(View.GONE);
                mIsHasGaoShou=false;
			} else {
				isShow = true;
                mIsHasGaoShou=true;
				if (jsonArray.length() == 1) {
					mAnswerGaoshou1.setText(jsonArray.getJSONObject(0).optString("name"));
					mAnswerGaoshou2.setVisibility(View.INVISIBLE);
					mAnswerGaoshou3.setVisibility(View.INVISIBLE);

				} else if (jsonArray.length() == 2) {
					mAnswerGaoshou1.setText(jsonArray.getJSONObject(0).optString("name"));
					mAnswerGaoshou2.setText(jsonArray.getJSONObject(1).optString("name"));
					mAnswerGaoshou3.setVisibility(View.INVISIBLE);
				} else if (jsonArray.length() > 2) {
					mAnswerGaoshou1.setText(jsonArray.getJSONObject(0).optString("name"));
					mAnswerGaoshou2.setText(jsonArray.getJSONObject(1).optString("name"));
					mAnswerGaoshou3.setText(jsonArray.getJSONObject(2).optString("name"));
				}
			}
			// The arrow shows when the title runs long, the question has content or images, or it
			// has subjects.
			if (!isShow) {
				mImg_head_arrow.setVisibility(View.GONE);
			} else {
				mImg_head_arrow.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that come too fast after the last one are dropped by the GKUtils check.
		if (!GKUtils.isFastDoubleClick()) {

			if (v == mBackImg) {
				this.finish();
				overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
			} else if (v == mImg_head_arrow) {
				// Expanding shows the web view only when there is content and the subjects only
				// when there are any; collapsing hides both whatever they hold.
				if (!mIsOpen) {
					if (!mIsContentNull) {
						mWebview_container.setVisibility(View.VISIBLE);
					}

                    if(mIsHasGaoShou){
                        mContent_gaoshou.setVisibility(View.VISIBLE);// 高手
                    }

					mImg_head_arrow.setText(R.string.zhiliao_push_content);// 收起
					mAnswerTitle.setMaxLines(50);
					mIsOpen = true;
				} else {
					mWebview_container.setVisibility(View.GONE);
					mImg_head_arrow.setText(R.string.zhiliao_pull_content);// 拉下
					mContent_gaoshou.setVisibility(View.GONE);// 高手
					mAnswerTitle.setMaxLines(3);
					mIsOpen = false;
				}
			} else if (v == mAttentionImg) {
				// Admins get a confirmation before the whole question is deleted; other users
				// toggle follow depending on the current state.
				if (mIsAdmin) {
					MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(MPSZhiLiaoDetailPager.this);
					builder.setTitle(R.string.dialog_general_title);
					builder.setMessage(R.string.zhiliao_delete_qustion);
					builder.setOnPositiveClickListener(R.string.register_submit_btn_txt,
					        new MPSAlertInterface.PositiveClickListener() {

						        @Override
						        public void onPositiveClick(Dialog dialog) {
							        dialog.dismiss();
							        deleteThisAirplane();
						        }
					        });
					builder.setOnNegativeClickListener(R.string.register_cancel_btn_txt, null);
					builder.create().show();
				} else if (mIsAttention) {
					cancelAttention();
				} else {
					addAttention();
				}
			} else if (v == mBottomLayout) {
				// Opens the question screen in reply mode for this question; RESULT_OK reloads the
				// answers and marks the question followed.
				Intent intent = new Intent(MPSZhiLiaoDetailPager.this, MPSSendQuestionPager.class);
				intent.putExtra("reply_mode", true);
				intent.putExtra("reply_id", mId);

				startActivityForResult(intent, ANSWER_CALLBACK_CODE);
				overridePendingTransition(R.anim.v4_anim_bottom_in_3s, R.anim.v4_anim_zoomout_95p_3s);
			}
		}
	}

	/**
	 * Posts this question's id inside a JSON array to the admin delete endpoint and closes the
	 * screen once the server accepts it.
	 */
	private void deleteThisAirplane() {

		mDialog.show();

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				MPSZhiLiaoDetailPager.this.overridePendingTransition(R.anim.v4_anim_right_in_3s,
				        R.anim.v4_anim_zoomout_95p_3s);
				MPSZhiLiaoDetailPager.this.finish();
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();

				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(MPSZhiLiaoDetailPager.this);
					}
				}
			}
		};

		String url = AppConfig.getHost() + "social/admin/del/planes/";
		JSONArray params = new JSONArray();
		params.put(mId);

		mRequestHelper.getJSONObject4PostWithBodyArray(url, params, 180000, true, success,
		        error);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK triggers a reload, and both request codes reload the first answer page
		// with the wait dialog.
		if (resultCode == RESULT_OK) {
			if (requestCode == ANSWER_CALLBACK_CODE) {
				if (!mIsAdmin) {
					mIsAttention = true; // 回答完了就默认关注了
					mAttentionImg.setImageResource(R.drawable.airplane_add_attention);
				}
				getAnswerDatas(true);
			} else if (requestCode == ANSWER_DETAIL_CALLBACK_CODE) {
				getAnswerDatas(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}

	@Override
	protected void onDestroy() {
		// The web view is taken out of its container before destroy is called, so the destroyed
		// view is no longer in the layout.
		mWebview_container.removeView(mWebview);
		mWebview.removeAllViews();
		mWebview.destroy();
		super.onDestroy();
	}
}
