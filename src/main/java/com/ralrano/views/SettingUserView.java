/*
 * Shows the signed-in user's profile page, lets the user edit the avatar, email, phone and
 * password, and runs a certificate flow behind the ZS row. The constructor inflates the layout and
 * fills every field from Preferences. Each edit opens a dialog, validates the input, then sends
 * requests through the shared mRequestHelper while the shared mDialog wait dialog is showing. On
 * success the new value is written back to Preferences and the matching TextView. A 401 or 403
 * from any request hands off to LogicUtils' token-expired alert instead of the normal failure
 * alert.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSCustom2BDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingUserView extends RelativeLayout implements View.OnClickListener {
	private static final String TAG = SettingUserView.class.getSimpleName();
	private View mTitleLayout;
	/**
	 * Request codes passed to GeneralTools: the camera path uses PHOTOHRAPH and the gallery path
	 * uses PHOTOCROP, so whatever receives the activity result must tell the two sources apart by
	 * these same values.
	 */
	public static final int PHOTOHRAPH = 0; // 拍照
	public static final int PHOTOCROP = 1; // 截图
	public static final int PHOTORESULT = 2; // 结果
	private LayoutInflater mInflater;
	private ImageView mTitleLeftBtn ;
	private TextView mTitleCenterText ;
	private RoundedImageView mHeadIcon;
	private TextView mHeadDefaultIcon;
	private RelativeLayout mHeadArea;
	private RelativeLayout mEmailArea;
	private RelativeLayout mPhoneArea;
	private RelativeLayout mPasswordArea;
	private TextView mEmailTv;
	private TextView mPhoneTv;
	private TextView mPasswordTv;
	private TextView mAccountTv;
	private TextView mUsernameTv;
	private TextView mCompanyTv;
	private RelativeLayout mDepartmentLayout;
	private RelativeLayout mZSLayout;
	private LinearLayout mAttrAppendLayout;
	private Context mContext;
	/**
	 * Static so it outlives this view instance: it is set just before the camera starts and read
	 * back through getPhotoUri once the result arrives elsewhere.
	 */
	private static Uri mPhotoUri;
	/**
	 * One wait dialog shared by every request chain here; each chain shows it at its start and its
	 * final callback dismisses it, and cancelling it cancels the helper's pending requests.
	 */
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	private String mShowName;
	/**
	 * Set each time a certificate dialog is built and read inside that dialog's button callback,
	 * so opening a newer dialog replaces the fields an older one would read.
	 */
	private EditText mZS_name;
	private EditText mZS_Email;
	private EditText mZS_user_num;
	
	public static Uri getPhotoUri() {
		return mPhotoUri;
	}

	/** 主界面“我的”页拍照换头像时记下照片位置，主界面onActivityResult据此裁剪 */
	public static void setPhotoUri(Uri uri) {
		mPhotoUri = uri;
	}
	
	/**
	 * May stay null; onClick checks it before reporting the back tap.
	 */
	private OnUserComponentClickListener mListener;
	
	public void setOnUserComponentClickListener(OnUserComponentClickListener listener) {
		mListener = listener;
	}

	public interface OnUserComponentClickListener {
		void onBackClick();
	}
	public SettingUserView(Context context) {
		this(context, null);
	}

	public SettingUserView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponent(context);
	}

	/**
	 * Passing this view as the root with attach set to true puts the layout's children inside this
	 * RelativeLayout, which is why the findViewById calls below work directly on this.
	 */
	private void initComponent(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mInflater.inflate(R.layout.v4_setting_user, this,true);
		mContext = context;

		mShowName = AppConfig.getShowName();
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog calls cancelRequest on the same helper that issues every
		// request in this view, so backing out of a wait stops the request chain behind it.
		mDialog = new MPSWaitDialog(mContext, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mTitleLayout = findViewById(R.id.setting_user_titlebar);
		mTitleLeftBtn = (ImageView)findViewById(R.id.setting_user_title_leftbtn);
		mTitleCenterText = (TextView)findViewById(R.id.setting_user_title_centertext);
		mHeadIcon = (RoundedImageView) findViewById(R.id.setting_head);
		mHeadDefaultIcon = (TextView)findViewById(R.id.setting_head_default);
		mHeadArea = (RelativeLayout)findViewById(R.id.setting_head_layout);
		mEmailArea = (RelativeLayout)findViewById(R.id.setting_email_layout);
		mPhoneArea = (RelativeLayout)findViewById(R.id.setting_mobile_layout);
		mPasswordArea = (RelativeLayout)findViewById(R.id.setting_password_layout);
		mEmailTv = (TextView)findViewById(R.id.setting_email);
		mPhoneTv = (TextView)findViewById(R.id.setting_mobile);
		mPasswordTv = (TextView)findViewById(R.id.setting_password);
		mAccountTv = (TextView)findViewById(R.id.setting_account);
		mUsernameTv = (TextView)findViewById(R.id.setting_realname);
		mCompanyTv =  (TextView)findViewById(R.id.setting_department);
		mDepartmentLayout = (RelativeLayout)findViewById(R.id.setting_department_layout);
		mZSLayout = (RelativeLayout)findViewById(R.id.zs_layout);
		mZSLayout.setOnClickListener(this);
		mAttrAppendLayout = (LinearLayout)findViewById(R.id.user_attr_append_layout);

		mTitleLeftBtn.setOnClickListener(this);
		mHeadArea.setOnClickListener(this);
		mEmailArea.setOnClickListener(this);
		mPhoneArea.setOnClickListener(this);
		mPasswordArea.setOnClickListener(this);
		// The ZS row appears only when the running package matches this constant; the password row
		// below is hidden only for the other package constant it checks.
		if(AppConfig.CRTC_PACKAGE.equals(AppConfig.getPackage())){//crtc
			mZSLayout.setVisibility(View.VISIBLE);
        }else{
        	mZSLayout.setVisibility(View.GONE);
        }
		if(AppConfig.ITVALUE_PACKAGE.equals(AppConfig.getPackage())){//it
			mPasswordArea.setVisibility(View.GONE);
        }else{
        	mPasswordArea.setVisibility(View.VISIBLE);
        }

		mTitleCenterText.setText(ralrano.core.R.string.setting_user_info);

		//显示用户信息
		String headUrl = Preferences.getString("icon", "");
		setUserHeader(headUrl);

		String email = Preferences.getString("email", "");
		mEmailTv.setText(email);
		
		String mobile = Preferences.getString("phone", "");
		mPhoneTv.setText(mobile);
		
		String password = Preferences.getString("password", "");
		// Only the length of the stored password is shown, one star per character; a 6-character
		// value becomes "******" and an empty value shows nothing.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < password.length(); i++) {
			builder.append("*");	
		}
		mPasswordTv.setText(builder.toString());
		
		String account = Preferences.getString("account_name", "");
		mAccountTv.setText(account);
		
		String realName = Preferences.getString("real_name", "");
		mUsernameTv.setText(realName);
		
		
		String companyName = Preferences.getString("company_name", "");
		mCompanyTv.setText(companyName);
	}
	
	/**
	 * Shows the organization name and also persists it, under the key "user_org_name", so the same
	 * value can be read back from Preferences.
	 */
	public void setUserOrganization(String orgName){
		mCompanyTv.setText(orgName);
		Preferences.putString("user_org_name", orgName);
	}

	/**
	 * Rebuilds the extra attribute rows under the department row; a null or empty array returns at
	 * once and leaves the rows already shown and the department background as they are. Any
	 * exception, for example from a null array entry or a non-string content item, is caught and
	 * stops the rest of the loop, keeping whatever rows were added so far.
	 */
	public void setUserAppendAttributes(JSONArray jsonArr){
		try {
			if (jsonArr != null && jsonArr.length() > 0) {
				mDepartmentLayout.setBackgroundResource(R.drawable.ic_v4_setting_item_line);
				mAttrAppendLayout.removeAllViews();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.optJSONObject(i);
					String attribute = jsonObj.optString("attribute");
					// For this one package an attribute whose name equals this literal is dropped
					// before any other processing.
					if(AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)){
						if("性别".equals(attribute))continue;
					}
					int len = attribute.length();
					// Names longer than 8 characters are shortened for display; a 10-character
					// name "ABCDEFGHIJ" becomes "ABCDEFGH...".
					if(len>8){
						attribute = attribute.substring(0,8) + "...";
					}
					JSONArray contents = jsonObj.optJSONArray("content");
					String gender = mContext.getString(ralrano.core.R.string.setting_user_gender);
					// Rows named like the localized gender string are left out; the comparison
					// uses the possibly shortened name, so it only matches when the name was 8
					// characters or fewer.
					if(!gender.equals(attribute)){
						View view = mInflater.inflate(R.layout.v4_setting_user_append_item,null);
						TextView nameTv = (TextView)view.findViewById(R.id.setting_append_name);
						TextView contentTv = (TextView)view.findViewById(R.id.setting_append_content);

						//组合content
						nameTv.setText(attribute);
						StringBuilder builder = new StringBuilder("");
						// An array content is joined with "+", and the trailing "+" is removed
						// afterwards; ["A","B"] gives "A+B", and an empty array gives an empty
						// text.
						if(contents != null){
							for(int j=0;j<contents.length();j++){
								String content = (String) contents.opt(j);
								builder.append(content+"+");
							}
							if(builder.length() > 0) builder.deleteCharAt(builder.length()-1);
							contentTv.setText(builder.toString());
						}else{
							nameTv.setText(attribute);
							// Without an array, the plain content string is shown unless it is
							// empty or the literal text "null", in which case the content view
							// keeps its layout default.
							if(!TextUtils.isEmpty(jsonObj.optString("content")) && !jsonObj.optString("content").equals("null")){
								contentTv.setText(jsonObj.optString("content"));
							}
						}
						// Every row except the one at the last array index gets a divider
						// background, but a skipped entry can leave the divider on the row that is
						// actually last.
						if (i != jsonArr.length() - 1) {
							view.setBackgroundResource(R.drawable.ic_v4_setting_item_line);
						}
						mAttrAppendLayout.addView(view);
					}

				}

				// This is why the last added row is forced back to a transparent background,
				// whichever array index it came from.
				if (mAttrAppendLayout != null && mAttrAppendLayout.getChildCount()>0) {
					mAttrAppendLayout.getChildAt(mAttrAppendLayout.getChildCount() - 1).setBackgroundColor(Color.TRANSPARENT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored whenever GKUtils.isFastDoubleClick() returns true; otherwise the tapped
		// view is matched by identity against the clickable fields set up in initComponent.
		if (GKUtils.isFastDoubleClick()) return;
		if (v == mTitleLeftBtn) {
			if(mListener != null)mListener.onBackClick();
		}else if(v == mHeadArea){
			showChangeHeadDialog();
		} else if (v == mEmailArea) {
			showChangeEmailDialog();
		} else if (v == mPhoneArea) {
			showChangePhoneDialog();
		} else if (v == mPasswordArea) {
			showChangePasswordDialog();
		} else if (v == mZSLayout) {
			checkCertificate();
		}
	}
	
	/**
	 * A non-empty URL loads the remote image with the default user icon used for every fallback
	 * state; an empty or null URL hides the image view and shows a text header built from
	 * mShowName instead.
	 */
	public void setUserHeader(String url){
		if (!GeneralTools.isEmpty(url)) {
			mHeadIcon.setVisibility(View.VISIBLE);
			mHeadDefaultIcon.setVisibility(View.GONE);
			MPSImageLoader.showHttpImage(url, mHeadIcon, R.drawable.user_default_icon, R.drawable.user_default_icon, R.drawable.user_default_icon);
		} else {
			mHeadIcon.setVisibility(View.GONE);
			mHeadDefaultIcon.setVisibility(View.VISIBLE);
			GeneralTools.showDefaultHeader(mHeadDefaultIcon, mShowName, true);
		}
	}
	
	private void showChangeHeadDialog() {
		View headView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_head_dialog, null);
		TextView galleryBtn = (TextView) headView.findViewById(R.id.from_gallery_btn);
		TextView cameraBtn = (TextView) headView.findViewById(R.id.from_camare_btn);

		MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.setting_user_selecte_head_photo);
		builder.setCustomView(headView);
		// The single dialog button carries no listener; the avatar source is chosen through the
		// two text buttons inside the custom view.
		builder.setOnPositiveClickListener(ralrano.core.R.string.alert_no1, null);
		final MPSCustom1BDialog dialog = builder.create();
		dialog.show();

		galleryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GKUtils.isFastDoubleClick()) return;
				// The chooser is dismissed before the picker starts, so the result is handled
				// outside this view using the PHOTOCROP code.
				dialog.dismiss();
				GeneralTools.getPicFromGallery(mContext, PHOTOCROP);
			}
		});

		cameraBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GKUtils.isFastDoubleClick()) return;
				dialog.dismiss();
				// The file name is the current local time as fourteen digits plus ".jpg", placed
				// directly in the external storage root.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				String name = "/" + dateFormat.format(Long.valueOf(System.currentTimeMillis())) + ".jpg";
				File mediaDir = new File(Environment.getExternalStorageDirectory(), name);
				// Stored in the static field before the camera starts, because the camera's result
				// handler reads the target file back through getPhotoUri.
				mPhotoUri = Uri.fromFile(mediaDir);
				GeneralTools.getPicFromCamera(mContext, mPhotoUri, PHOTOHRAPH);
			}
		});
	}

	private void showChangeEmailDialog() {
		View emailView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_email_dialog, null);
		final EditText emailEdit = (EditText) emailView.findViewById(R.id.change_user_name);
		emailEdit.setText(Preferences.getString("email", ""));
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_email);
		builder.setCustomView(emailView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				// The trimmed input must be non-empty and pass GeneralTools.isEmailFormat; on
				// either failure a toast appears and the dialog stays open for correction.
				String emailValue = emailEdit.getText().toString().trim();
				if (GeneralTools.isEmpty(emailValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_email_empty);
					return;
				} else if (!GeneralTools.isEmailFormat(emailValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.edit_user_email_invalid);
					return;
				}
				dialog.dismiss();
				// The dialog closes first, then the uniqueness check runs under the wait dialog.
				checkEmailIsExisted(emailValue);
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
	
	/**
	 * Asks the server how many accounts already use the email; only a count of 0 continues to the
	 * update, and a missing "count" also reads as 0 through optInt.
	 */
	private void checkEmailIsExisted(final String newEmail) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					int count = response.optInt("count");
					if (count == 0) {
						// The wait dialog is left showing here on purpose, since
						// doChangeEmailRequest does not show it again and dismisses it in its own
						// callbacks.
						doChangeEmailRequest(newEmail);
					} else {
						mDialog.dismiss();
						showAlertDialog(mContext, ralrano.core.R.string.edit_user_email_exist);
					}
				} else {
					mDialog.dismiss();
					showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// An expired or rejected session gets the token-expired alert instead of the
					// generic failure message.
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
			}
		};
        // The email is URL-encoded because characters such as "+" or "@" would otherwise change
        // the query string.
        String url = AppConfig.getHost() + "user/userex/check/?email=" + Uri.encode(newEmail);
        mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}
	
	/**
	 * Sends a PUT carrying only the email field to the current user's account path; it must run
	 * after checkEmailIsExisted, which opened the wait dialog this method closes.
	 */
	private void doChangeEmailRequest(String newEmail) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", newEmail);
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					// The value saved and shown is the one echoed in the response, not the typed
					// text; a null response only closes the wait dialog, with no message.
					String email = response.optString("email");
					Preferences.putString("email", email);
					mEmailTv.setText(email);
					
					showAlertDialog(mContext, ralrano.core.R.string.change_email_success);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_email_failed);
			}
		};
		
		// The account path is built from the stored "ue_id"; with no stored id the path becomes
		// "user/account/flat//".
		String ue_id = Preferences.getString("ue_id", "");
		String changeEmailUrl = AppConfig.getHost() + "user/account/flat/" + ue_id + "/";
		mRequestHelper.getJSONObject4Put(changeEmailUrl, params, 180000, true, success, error);
	}
	
	private void showChangePhoneDialog() {
		View phoneView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_phone_dialog, null);
		final EditText phoneEdit = (EditText) phoneView.findViewById(R.id.change_user_name);
		phoneEdit.setText(Preferences.getString("phone", ""));
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_phone);
		builder.setCustomView(phoneView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				// The trimmed number must be non-empty and match isMobileNO before the dialog
				// closes and the check request starts.
				String phoneValue = phoneEdit.getText().toString().trim();
				if (GeneralTools.isEmpty(phoneValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_phone_empty);
					return;
				}else if (!isMobileNO(phoneValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.setting_user_input_correct_phone);
					return;
				}
				dialog.dismiss();
				checkPhoneIsExisted(phoneValue);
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
	
	/**
	 * Accepts exactly 11 digits that start with 1 and have 3 through 9 as the second digit;
	 * "13812345678" matches, while "12812345678" and "1381234567" do not.
	 */
	private boolean isMobileNO(String mobiles) {
		Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	
	/**
	 * Same count-based check as for email, which needs no URL encoding here because the only
	 * caller passes values that have already matched the digits-only pattern.
	 */
	private void checkPhoneIsExisted(final String newPhone) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					int count = response.optInt("count");
					if (count == 0) {
						// The wait dialog stays up for doChangePhoneRequest, which closes it in
						// its own callbacks.
						doChangePhoneRequest(newPhone);
					} else {
						mDialog.dismiss();
						showAlertDialog(mContext, ralrano.core.R.string.edit_user_phone_exist);
					}
				} else {
					mDialog.dismiss();
					showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
			}
		};
		String url = AppConfig.getHost() + "user/userex/check/?phone=" + newPhone;
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}

	/**
	 * Sends a PUT carrying only the phone field to the same account path as the email change; the
	 * saved and displayed value is the one echoed in the response.
	 */
	private void doChangePhoneRequest(String newPhone) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", newPhone);
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					String phone = response.optString("phone");
					Preferences.putString("phone", phone);
					mPhoneTv.setText(phone);
					
					showAlertDialog(mContext, ralrano.core.R.string.change_phone_success);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_phone_failed);
			}
		};
		
        String ue_id = Preferences.getString("ue_id", "");
        String changePhoneUrl = AppConfig.getHost() + "user/account/flat/" + ue_id + "/";
        mRequestHelper.getJSONObject4Put(changePhoneUrl, params, 180000, true, success, error);
	}
	
	private void showChangePasswordDialog() {
		View changePasswordView = LayoutInflater.from(mContext).inflate(R.layout.v4_change_password_dialog, null);
		final EditText oldPsd = (EditText) changePasswordView.findViewById(R.id.old_pwd);
		final EditText newPsd = (EditText) changePasswordView.findViewById(R.id.new_pwd);
		final EditText rePsd = (EditText) changePasswordView.findViewById(R.id.re_pwd);
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.edit_user_modify_password);
		builder.setCustomView(changePasswordView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				String oldPsdValue = oldPsd.getText().toString().trim();
				String newPsdValue = newPsd.getText().toString().trim();
				String rePsdValue = rePsd.getText().toString().trim();
				// All three fields are trimmed and must be non-empty, and the new value must equal
				// the repeated one; the old password is checked only by the server.
				if (GeneralTools.isAnyEmpty(oldPsdValue, newPsdValue, rePsdValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_empty);
					return;
				} else if (!newPsdValue.equals(rePsdValue)) {
					GeneralTools.showToast(mContext, ralrano.core.R.string.change_password_not_equal);
					return;
				}
				
				dialog.dismiss();
				
				doChangePasswordRequest(oldPsdValue, newPsdValue);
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
	
	/**
	 * Encrypts both passwords with EncryptUtil.buildECBString, using a key built from the stored
	 * account name, then posts them as a JSON body; only a response whose "detail" is exactly
	 * "Success" counts as a change.
	 */
	private void doChangePasswordRequest(final String oldPsd, final String newPsd) {
		mDialog.show();
		
		// The key depends on the account name, so an empty stored account name yields a key made
		// of the fixed suffix alone.
		String keyStr = Preferences.getString("account_name", "") + "SALT_PLACEHOLDER";
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("old", EncryptUtil.buildECBString(keyStr, oldPsd));
		params.put("new", EncryptUtil.buildECBString(keyStr, newPsd));
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					String detail = response.optString("detail");
					if ("Success".equals(detail)) {
						
						// Only the length is kept, for the starred field; the password itself is not stored.
						Preferences.putString("password", newPsd.replaceAll(".", "*"));
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < newPsd.length(); i++) {
							builder.append("*");	
						}
						mPasswordTv.setText(builder.toString());
						
						showAlertDialog(mContext, ralrano.core.R.string.change_password_success);
					} else {
						showAlertDialog(mContext, ralrano.core.R.string.change_password_failed);
					}
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.change_password_failed);
			}
		};
		
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/new-password/", params, 180000, true, success, error);
	}
	
	/**
	 * Shows a one-button alert with the general title for the given message resource; the
	 * parameter shadows the field of the same name but receives the same context from every caller
	 * here.
	 */
	private void showAlertDialog(Context mContext, int msgResId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(msgResId);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		MPSAlert1BDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Lets a host screen hide this view's own title bar, for example when it already shows one.
	 */
	public void showTitle(boolean isShow){
		mTitleLayout.setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	/**
	 * Queries the certificate state and routes on "code": 0 with first_flag set opens the name
	 * dialog prefilled with the returned identifier, 0 without it goes straight to the share
	 * choices, 50000 and 50001 show their alerts, and 50002 opens the name dialog with an empty
	 * number.
	 */
	private void checkCertificate() {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					int code = response.optInt("code");
					// Any other code closes the wait dialog and shows nothing further.
					if (code == 0) {
						JSONObject jsObject= response.optJSONObject("detail");
						boolean isFirst = jsObject.optBoolean("first_flag");
						if(isFirst){
							String num = jsObject.optString("identifier");
							showCertificateNameDialog(num);
						}else{
							showCertificateNext();
						}
					} else if(code == 50000){
						showAlertDialog(mContext, ralrano.core.R.string.check_certificate_not_pass);
					} else if(code == 50001){
						showAlertDialog(mContext, ralrano.core.R.string.check_certificate_not_attend);
					} else if (code == 50002){
						showCertificateNameDialog("");
					}
				} else {
					showAlertDialog(mContext, ralrano.core.R.string.plantask_getdata_failed);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.plantask_getdata_failed);
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "light_app/walmart/certificate/?class_id=1201600", 180000, true, success, error);
	}

	/**
	 * Prefills the name from the stored real name and the number from the argument, placing the
	 * cursor at the end of each; an empty number leaves that field at its layout default.
	 */
	private void showCertificateNameDialog(String num) {
		View certificateView = LayoutInflater.from(mContext).inflate(R.layout.v4_crtc_zs_dialog, null);
		mZS_name = (EditText) certificateView.findViewById(R.id.name_input);
		mZS_user_num = (EditText) certificateView.findViewById(R.id.num_user_input);
		final String real_name = Preferences.getString("real_name", "");
		final String user_num = num;
		mZS_name.setText(real_name);
		mZS_name.setSelection(real_name.length());
		if(!TextUtils.isEmpty(user_num)) {
			mZS_user_num.setText(user_num);
			mZS_user_num.setSelection(user_num.length());
		}
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setTitle("恭喜你");
		builder.setCustomView(certificateView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.alert_yes1, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				// The dialog closes before validation, so incomplete input only shows the toast
				// and the user has to tap the row again.
				dialog.dismiss();
				final String name = mZS_name.getText().toString().trim();
				final String numEdt = mZS_user_num.getText().toString().trim();
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(numEdt)) {
					// Unchanged values skip the upload and go straight to the share choices; with
					// an empty prefilled number any typed number counts as changed.
					if (name.equals(real_name) && numEdt.equals(user_num)) {
						showCertificateNext();
					} else {
						//上传名称
						doCertificateChangeName(name, numEdt);
					}
				} else {
					Toast.makeText(mContext, "请将姓名及身份证号填写完整!", Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.alert_no1, null);
		MPSCustom2BDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Posts the name and identifier to the same certificate endpoint that checkCertificate reads
	 * with a GET; only code 0 counts as success.
	 */
	private void doCertificateChangeName(final String name, final String num) {
		mDialog.show();
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_name", name);
		params.put("identifier", num);
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					int code = response.optInt("code");
					if (code == 0) {
						// On success the new name is saved and displayed, the attribute rows are
						// refreshed from the server, and the share choices open.
						Preferences.putString("real_name", name);
						mUsernameTv.setText(name);
						getAppendUserAttributes();
						showCertificateNext();
					} else {
						showAlertDialog(mContext, ralrano.core.R.string.plantask_getdata_failed);
					}
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.plantask_getdata_failed);
			}
		};
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "light_app/walmart/certificate/?class_id=1201600", params, 180000, true, success, error);
	}
	
	private void showCertificateNext() {
		// Reuses the avatar dialog's button ids in a different layout: the first button opens the
		// shareable certificate page, the second asks for an email address.
		View view = LayoutInflater.from(mContext).inflate(R.layout.v4_crtc_zs_next, null);
		TextView online = (TextView) view.findViewById(R.id.from_gallery_btn);
		TextView onEmail = (TextView) view.findViewById(R.id.from_camare_btn);

		MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(mContext);
		builder.setCustomView(view);
		builder.setOnPositiveClickListener(ralrano.core.R.string.alert_no1, null);
		final MPSCustom1BDialog dialog = builder.create();
		dialog.show();

		online.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GKUtils.isFastDoubleClick()) return;
				dialog.dismiss();
				// Opens the page in SuperCreateHtmlSeePager, passing its title, address and a flag
				// that allows sharing.
				Intent intent = new Intent(mContext, SuperCreateHtmlSeePager.class);
				intent.putExtra("html_title", "我在全国零售训练营毕业啦!");
				intent.putExtra("html_url", "http://training.example/share/certificate.html");
				intent.putExtra("html_shareable", true);
				mContext.startActivity(intent);
			}
		});

		onEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GKUtils.isFastDoubleClick()) return;
				dialog.dismiss();
				showCertificateEmailDialog();
			}
		});
	}
	
	/**
	 * Prefills the stored profile email with the cursor at its end.
	 */
	private void showCertificateEmailDialog() {
		View emailView = LayoutInflater.from(mContext).inflate(R.layout.v4_crtc_email_dialog, null);
		mZS_Email = (EditText) emailView.findViewById(R.id.name_input);
		final String email = Preferences.getString("email", "");
		mZS_Email.setText(email);
		mZS_Email.setSelection(email.length());
		
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(mContext);
		builder.setCustomView(emailView);
		builder.setOnPositiveClickListener(ralrano.core.R.string.alert_yes1, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// The trimmed text is sent as typed, after the dialog closes.
				postCertificateEmail(mZS_Email.getText().toString().trim());
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.alert_no1, null);
		MPSCustom2BDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Sends the address as an encoded query parameter on a GET to the certificate endpoint; code 0
	 * means the certificate email was accepted, and anything else, including a null response,
	 * shows the failure alert.
	 */
	private void postCertificateEmail(String email) {
		mDialog.show();
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					int code = response.optInt("code");
					if (code == 0) {
						showAlertDialog(mContext, ralrano.core.R.string.check_certificate_email_success);
					} else {
						showAlertDialog(mContext, ralrano.core.R.string.check_certificate_email_fail);
					}
				} else {
					showAlertDialog(mContext, ralrano.core.R.string.check_certificate_email_fail);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(mContext, ralrano.core.R.string.check_certificate_email_fail);
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "light_app/walmart/certificate/?class_id=1201600&receive_email=" + Uri.encode(email), 180000, true, success, error);
	}


	/**
	 * Reloads the organization name and attribute rows for the current user; it shows no wait
	 * dialog, so it can run while other dialogs are open.
	 */
	private void getAppendUserAttributes() {
		final Response.Listener<JSONObject> success =  new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(response != null) {
					String orgName = response.optString("organization");
					setUserOrganization(orgName);
					JSONArray jsonArr = response.optJSONArray("attributes");
					// A missing "attributes" array leaves the existing rows untouched.
					if(jsonArr != null) setUserAppendAttributes(jsonArr);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors other than 401 or 403 are ignored, so the page simply keeps its current
				// rows and organization.
				if(error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401||statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
			}
		};
		String ue_id = Preferences.getString("ue_id", "");
		String url = AppConfig.getHost() + "user/account/flat/" + ue_id + "/";
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}
}
