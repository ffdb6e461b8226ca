/*
 * Shows a share dialog for a ShareModel and hands the share to the Umeng social SDK for WeChat
 * friends or WeChat moments. The constructor only stores its inputs. onCreate picks a layout by
 * orientation, binds and colours the views, and turns the model's HTML title and description into
 * text. initSharePlatform then registers the Weixin handlers and builds share content from the
 * fields onCreate just filled. Each share click first sends a report through shareReport, then
 * posts the share and dismisses; the static getShareLinkUrl builds a share page link from the
 * host, a style and an id.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.share.OnDialogCloseListener;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;
import ralrano.core.utils.CoreUtils;
import ralrano.core.utils.EncryptUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SharedDialog extends Dialog implements android.content.DialogInterface.OnKeyListener,
		View.OnClickListener {
	public static final String TAG = SharedDialog.class.getSimpleName();

	/**
	 * Also cast to Activity in onCreate to read the screen width, so the context passed in must be
	 * an Activity.
	 */
	private Context mContext;

	/**
	 * Created in initSharePlatform during onCreate and null before that, which is why the share
	 * branches check it.
	 */
	private UMSocialService mController;
	/**
	 * Title and description with all whitespace removed. They are filled in onCreate, read by both
	 * share-content setters, and stay null when the model is null.
	 */
	private String mWXTitle;
	private String mWXDescription;

	private ImageView mCloseBtn;
	private ImageView mShareToWeixinCircle;
	private ImageView mShareToWeixin;
	private TextView mShareTitle;
	private TextView mShareDescription;
	private TextView mShareLinkSave;
	private ImageView mShareToIwego;
	private LinearLayout mShareToIwegoLayout;
	private View mShareGapLine;

	/**
	 * Created on the thread that builds the dialog, so the delayed close in onClick runs on that
	 * thread's looper.
	 */
	private Handler mHandler = new Handler();

	private ShareModel mModel;
	/**
	 * Sent as content_type in the share report; the constructor always overwrites this default.
	 */
	private String mShareStyle = "notice"; // 分享的类别
	/**
	 * When false, shareReport returns at once and no report request is sent.
	 */
	public boolean SHARE_REPORT_ENABLE = true;
	private ReportParams reportParams;
	private OnDialogCloseListener mListener;
	private VolleyRequestHelper mRequestHelper;

	/**
	 * A null reportParams turns reporting off. A null listener makes the close button dismiss the
	 * dialog itself.
	 */
	public SharedDialog(Context context, ShareModel model, ReportParams reportParams, String shareStyle, OnDialogCloseListener listener) {
		super(context, R.style.MPS_AlertDialogTheme);
		mContext = context;
		mListener = listener;
		mModel = model;
		this.reportParams = reportParams;
		this.mShareStyle = shareStyle;
		mRequestHelper = AppConfig.getRequestHelper(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = mContext.getResources().getConfiguration().orientation;
		if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			setContentView(ralrano.core.R.layout.shared_dialog_horizontal);//横屏
		}else if(orientation==Configuration.ORIENTATION_PORTRAIT){
			setContentView(ralrano.core.R.layout.shared_dialog);//竖屏
		}
		// Touches outside do not close the dialog, and onKey consumes key-up events, so closing
		// goes through the dialog's own buttons.
		setCanceledOnTouchOutside(false);
		setOnKeyListener(this);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);

		int widthOffset = mContext.getResources().getDimensionPixelOffset(
				R.dimen.mps_alert_dialog_width_offset);
		// The dialog width is the screen width minus the mps_alert_dialog_width_offset dimension.
		// For example, a 1080-pixel screen with a 120-pixel offset gives 960 pixels.
		int screenwidth = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth();
		getWindow().getAttributes().width = screenwidth - widthOffset;

		mCloseBtn = (ImageView) findViewById(ralrano.core.R.id.closeBtn);
		mShareGapLine = findViewById(ralrano.core.R.id.shareGapLine);
		mShareTitle = (TextView) findViewById(ralrano.core.R.id.shareTitle);
		mShareDescription = (TextView) findViewById(ralrano.core.R.id.shareDescription);
		mShareLinkSave = (TextView) findViewById(ralrano.core.R.id.shareLinkSave);
		mShareToWeixin = (ImageView) findViewById(ralrano.core.R.id.shareToWeixin);
		mShareToWeixinCircle = (ImageView) findViewById(ralrano.core.R.id.shareToWeixinCircle);
		mShareToIwego = (ImageView) findViewById(ralrano.core.R.id.shareToIwego);
		mShareToIwegoLayout = (LinearLayout) findViewById(ralrano.core.R.id.shareToIwegoLayout);

		mCloseBtn.setOnClickListener(this);
		mShareToWeixin.setOnClickListener(this);
		mShareToWeixinCircle.setOnClickListener(this);
		mShareToIwego.setOnClickListener(this);

		// The HOMEINNS package gets the red icons and divider; every other package gets the blue
		// set.
		if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
			mShareToWeixin.setBackgroundResource(ralrano.core.R.drawable.share_wx_red_selector);
			mShareToWeixinCircle.setBackgroundResource(ralrano.core.R.drawable.share_wxcircle_red_selector);
			mCloseBtn.setImageResource(ralrano.core.R.drawable.share_close_red_selector);
			mShareGapLine.setBackgroundColor(Color.parseColor("#ff0000"));
		}else{
			mShareToWeixin.setBackgroundResource(ralrano.core.R.drawable.share_wx_blue_selector);
			mShareToWeixinCircle.setBackgroundResource(ralrano.core.R.drawable.share_wxcircle_blue_selector);
			mCloseBtn.setImageResource(ralrano.core.R.drawable.share_close_blue_selector);
			mShareGapLine.setBackgroundColor(Color.parseColor("#28aac0"));
		}

		mShareToIwegoLayout.setVisibility(View.GONE);
		if (mModel != null) {
			// Every alternative can match empty text and the first matches any whitespace run, so
			// replaceAll drops all whitespace. A title "Spring sale" with a trailing newline
			// becomes "Springsale". Only the share content gets this form; the on-screen text
			// keeps its spacing.
			String re = "\\s*|\\t*|\\r*|\\n*|";
			String title = mModel.getTitle() == null ? "" : mModel.getTitle();
			Spanned htmlTitle = CoreUtils.convertHtmlToText(title);
			mShareTitle.setText(htmlTitle);
			GeneralTools.dazhi("分享的title--->"+title);

			mWXTitle = htmlTitle.toString().trim().replaceAll(re,"");

			Spanned htmlText = CoreUtils.convertHtmlToText(mModel.getDescription());
			mShareDescription.setText(htmlText);
			mShareLinkSave.setText(htmlText);

			mWXDescription = htmlText.toString().trim().replaceAll(re,"");

		}

		// Must run after the title and description fields above are set, because both share
		// contents are built from them.
		initSharePlatform();
	}

	/**
	 * Configures the controller for the descriptor com.gikoo.share.coo with its toast off. It
	 * registers both Weixin targets with the app ID and secret AppConfig returns for the current
	 * package, then sets the friend and moments content.
	 */
	private void initSharePlatform() {
		mController = UMServiceFactory.getUMSocialService("com.gikoo.share.coo");
		mController.getConfig().closeToast();

		// 添加微信
		String wxAppId = AppConfig.getWXShareAppID(AppConfig
				.getPackage());
		String wxAppSecret = AppConfig.getWXShareAppSecret(AppConfig
				.getPackage());
		addWXPlatform(mContext, wxAppId, wxAppSecret);

		setWeiXinShareContent(mContext, mModel);
		setWeiXinCircle(mContext, mModel);
	}

	/**
	 * The image comes from the model's pic when it is non-null and does not end with the text
	 * null, else from resourceId when non-zero, else from the launcher drawable. With a null
	 * model, an empty WeiXinShareContent is still set.
	 */
	public void setWeiXinShareContent(Context mContext, ShareModel mShareModel) {
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		if (mShareModel != null) {
			Log.e("shareDebug","weixin share content == "+mWXDescription+"||"+mWXTitle);
			weixinContent.setShareContent(mWXDescription);
			weixinContent.setTitle(mWXTitle);
			weixinContent.setTargetUrl(mShareModel.getShareLink());
			if (mShareModel.getPic() != null
					&& !mShareModel.getPic().endsWith("null")) {
				weixinContent.setShareMedia(new UMImage(mContext, mShareModel.getPic()));
			} else {
				if (mShareModel.getResourceId() != 0) {
					weixinContent.setShareMedia(new UMImage(mContext, mShareModel.getResourceId()));
				} else {
					weixinContent.setShareMedia(new UMImage(mContext, io.vov.vitamio.R.drawable.ic_launcher));
				}
			}
		}

		// 设置微信好友分享内容
		mController.setShareMedia(weixinContent);

	}

	/**
	 * Same text and image choice as setWeiXinShareContent, but builds a CircleShareContent for
	 * moments.
	 */
	public void setWeiXinCircle(Context mContext, ShareModel mShareModel) {
		// 设置微信朋友圈分享内容
		CircleShareContent circleMedia = new CircleShareContent();
		if (mShareModel != null) {
			circleMedia.setShareContent(mWXDescription);
			circleMedia.setTitle(mWXTitle);
			if (mShareModel.getPic() != null
					&& !mShareModel.getPic().endsWith("null")) {
				circleMedia.setShareMedia(new UMImage(mContext, mShareModel.getPic()));
			} else {
				if (mShareModel.getResourceId() != 0) {
					circleMedia.setShareMedia(new UMImage(mContext, mShareModel.getResourceId()));
				} else {
					circleMedia.setShareMedia(new UMImage(mContext, io.vov.vitamio.R.drawable.ic_launcher));
				}
			}
			circleMedia.setTargetUrl(mShareModel.getShareLink());
		}
		mController.setShareMedia(circleMedia);

	}

	/**
	 * 添加微信平台分享
	 */
	private void addWXPlatform(Context appContext, String wxAppId,
			String wxAppSecret) {
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(appContext, wxAppId,
				wxAppSecret);
		// Both handlers use the same ID and secret: this one serves friend chats, and the next is
		// switched to moments with setToCircle(true).
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(appContext, wxAppId,
				wxAppSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	/**
	 * 设置分享回调监听器
	 */
	private void setSharedListener() {
		// Registers a fresh listener on each share. The listener only logs: code 200 counts as
		// success, and -101 gets its own log text.
		if (mController != null) {
			mController.registerListener(new SocializeListeners.SnsPostListener() {

				@Override
				public void onStart() {
					Log.v("sample", "开始分享");
				}

				@Override
				public void onComplete(SHARE_MEDIA media, int eCode,
						SocializeEntity entity) {

					if (eCode == 200) {
						Log.v("sample", "分享成功");
					} else {
						String eMsg = "";
						if (eCode == -101) {
							eMsg = "没有授权";
						}
						Log.v("sample", "分享失败[" + eCode + "]" + eMsg);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if(!GKUtils.isFastDoubleClick()){
			if (v == mCloseBtn) {
				// The close runs after a 10 ms delay. When a close listener was given, it decides
				// how to close and the dialog does not dismiss itself.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mListener != null) {
							mListener.onClose(SharedDialog.this);
						} else {
							dismiss();
						}
					}
				}, 10);
		} else if (v == mShareToWeixin) {
			try {

				// The report is sent before the share and does not wait for a response. Exceptions
				// from reporting or posting are swallowed, and the dialog is dismissed either way.
				shareReport(Platform.TENCENT_WEIXIN,mShareStyle);
				if (mController != null) {
					setSharedListener();
					mController.postShare(mContext, SHARE_MEDIA.WEIXIN, null);
				}
			} catch (Exception e) {
			}
			dismiss();
		} else if (v == mShareToWeixinCircle) {
			try {

				shareReport(Platform.WEIXIN_CIRCLE,mShareStyle);
				if (mController != null) {

					setSharedListener();
					mController.postShare(mContext, SHARE_MEDIA.WEIXIN_CIRCLE, null);

				}
			} catch (Exception e) {
			}
			dismiss();

		} 
		else if (v == mShareToIwego) {
			// This dialog is dismissed first, then a two-button alert offers going back or opening
			// the chat app.
			dismiss();
			MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
			builder.setTitle(null);
			builder.setMessage(mContext.getString(ralrano.core.R.string.share_to_app));
			builder.setOnPositiveClickListener(mContext.getString(ralrano.core.R.string.go_back),
					new MPSAlertInterface.PositiveClickListener() {

						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
						}
					});

			builder.setOnNegativeClickListener(mContext.getString(ralrano.core.R.string.share_cat_friends),
					new MPSAlertInterface.NegativeClickListener() {

						@Override
						public void onNegativeClick(Dialog dialog) {
							dialog.dismiss();
							// getLaunchIntentForPackage returns null when that package is not
							// installed. A failed start is caught and a toast asks the user to
							// install the app.
							Intent intent = mContext.getPackageManager()
									.getLaunchIntentForPackage("com.tencent.mm");
							try {
								mContext.startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(mContext, mContext.getString(ralrano.core.R.string.share_install_app),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			builder.create().show();
		}
	}

	}

	/**
	 * Numeric platform codes sent as the platform field of the report; this class uses only the
	 * two Weixin codes.
	 */
	public interface Platform {
		public int SINA_WEIBO = 1;
		public int Q_ZONE = 2;
		public int TENCENT_WEIBO = 3;
		public int WANGYI_WEIBO = 4;
		public int RENRENWANG = 5;
		public int TENCENT_WEIXIN = 6;
		public int WEIXIN_CIRCLE = 7;
	}
	
	/**
	 * Returns without a request when reporting is disabled or no ReportParams were given. The body
	 * carries the object id, content type, platform code and the MD5 of the token rather than the
	 * token itself.
	 */
	private void shareReport(int platform,String shareStyle){
		
		if (SHARE_REPORT_ENABLE==false||reportParams == null) {
			return;
		}

		String reportUrl = reportParams.getReportUrl();
		
		String token = reportParams.getToken();	
		Map<String,Object> mapper = new HashMap<String,Object>();
		mapper.put("object_id", reportParams.getId());
		mapper.put("content_type", shareStyle);
		mapper.put("platform", platform); 		// qq:2,weixin:6,weixin_circle:7
		mapper.put("md5", EncryptUtil.getMD5String(token));
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.v("sample", "share dialog response:" + response);
		
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// Only a 401 or 403 response shows the token-expired alert. Other errors, and
				// failures with no network response, are ignored.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401
							|| statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
		
		mRequestHelper.getJSONObject4PostWithJsonParam(reportUrl, mapper, 180*1000, true, success, error);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Consumes every key-up event and lets key-down events pass. Dialog handles back-to-cancel
		// on key-up, so the back key does not close this dialog.
		return KeyEvent.ACTION_UP == event.getAction();
	}

	/**
	 * Keeps AppConfig.getHost() up to where api/v1 starts, so the host must contain api/v1. Style
	 * notice, id 42 and no cover give the tail wechat/share/notice-share.html?id=42. A cover other
	 * than null or the text null is URL-encoded as UTF-8 into a cover parameter.
	 */
	public static String getShareLinkUrl(String shareStyle, String id, String coverUrl){
		StringBuffer builder = new StringBuffer();
		try {
			// 服务器地址
			String url = AppConfig.getHost();
			builder.append(url.substring(0, url.indexOf("api/v1")));
			if (coverUrl != null && !coverUrl.equals("null")) {
				builder.append("wechat/share/"+shareStyle+"-share.html?id=" + id + "&cover=");
				builder.append(URLEncoder.encode(coverUrl, "UTF-8"));
			} else {
				builder.append("wechat/share/"+shareStyle+"-share.html?id=" + id);
			}
		} catch (UnsupportedEncodingException e) {
			builder.append("wechat/share/"+shareStyle+"-share.html?id=" + id);
			e.printStackTrace();
		}
		
		return builder.toString();
	}

}
