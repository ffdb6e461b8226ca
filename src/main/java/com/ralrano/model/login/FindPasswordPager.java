/*
 * Runs password recovery with a verification code: one request asks the server to send a code, and
 * a second submits the typed code to reset the password. Intent extras supply the account, domain,
 * address and delivery method. A successful get-code response can replace the method and address,
 * which then pick the wording of the label and of the final dialog. A countdown shared through
 * VerifyCodeTimerHelper drives the get-code button through the three timer callbacks. The typed
 * code is stored there on exit so a later instance can refill the field, and all requests share
 * one VolleyRequestHelper and one wait dialog whose cancel cancels the request.
 */
package com.ralrano.model.login;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.MPSMonitorProxy;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the back, confirm and get-code buttons, and as a
 * VerifyCodeTimerCallback whose only effect is restyling the get-code button.
 */
public class FindPasswordPager extends BaseActivity implements View.OnClickListener, VerifyCodeTimerCallback {

    public static final String TAG = FindPasswordPager.class.getSimpleName();

    private ImageView mBackBtn;
    private EditText mMaskCodeEdit;
    private TextView mConfirmBtn;
    private Button mGetMaskBtn;
    private TextView mPasswordReceiveLable;
    private LinearLayout mPasswordTitleLayer;
    private VolleyRequestHelper mRequestHelper;
    private MPSWaitDialog mDialog;
    /**
     * Read once from the intent; when true, onCreate restarts the countdown instead of mirroring
     * its current state.
     */
    private boolean mShouldStartTimer;
    private RelativeLayout mTitleLayout;
    private RelativeLayout mRootLayout;

    /**
     * 1 or 2 selects the label prefix in initViews and the get-code handler; in the reset success
     * dialog 1 picks the phone wording and any other value the mail wording. Defaults to 1 when
     * the intent lacks the extra.
     */
    private int mFindPasswordMethod;
    /**
     * Appended to the label and dialog text; replaced by the get-code success handlers.
     */
    private String mFindPasswordAddress;
    /**
     * Account and domain are only read from the intent, never changed, and feed the get-code
     * requests.
     */
    private String mFindPasswordAccount;
    private String mFindPasswordDomain;

    /**
     * Static, so the timer can reach whichever instance is on screen. Every instance adds itself
     * in initViews and removes only itself in onDestroy.
     */
    public static MPSMonitorProxy listeners = new MPSMonitorProxy(VerifyCodeTimerCallback.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_find_password_pager);

        // Every extra is optional: the boolean defaults to false, the method to 1, and the strings
        // are null when absent.
        mShouldStartTimer = getIntent().getBooleanExtra("find_password_start_timer", false);
        mFindPasswordMethod = getIntent().getIntExtra("find_password_method", 1);
        mFindPasswordAddress = getIntent().getStringExtra("find_password_address");
        mFindPasswordAccount = getIntent().getStringExtra("find_password_account");
        mFindPasswordDomain = getIntent().getStringExtra("find_password_domain");

        // Must run before the steps below, which write to mMaskCodeEdit and mGetMaskBtn and rely
        // on this instance being registered for timer callbacks.
        initViews();

        // Restores the code that finishActivity saved, so reopening the screen keeps what the user
        // had typed.
        String maskCode = VerifyCodeTimerHelper.getInstance().getFindPasswordMaskCode();
        mMaskCodeEdit.setText(maskCode);
        // Puts the cursor after the restored text.
        mMaskCodeEdit.setSelection(mMaskCodeEdit.length());

        if (mShouldStartTimer) {
            // Stopping first makes a running countdown start over rather than overlap a new one.
            VerifyCodeTimerHelper.getInstance().stopFindPasswordTimer();
            VerifyCodeTimerHelper.getInstance().startFindPasswordTimer();
        } else {
            // Without a restart, the button is synced to the timer right away: a timer at 42
            // seconds shows "42S" now instead of waiting for the next tick, and an idle timer
            // resets the button to clickable.
            boolean isTimerRunning = VerifyCodeTimerHelper.getInstance().isFindPasswordTimerStart();
            if (isTimerRunning) {
                VerifyCodeTimerHelper.FindPasswordVerifyCodeTimer timer =
                        VerifyCodeTimerHelper.getInstance().getFindPasswordVerifyCodeTimer();
                if (timer != null) {
                    onTimerTick(timer.seconds);
                }
            } else {
                onTimerFinish();
            }
        }
    }

    private void initViews() {

        // Registration must come before any timer callback can be expected; onDestroy undoes it.
        FindPasswordPager.listeners.addListener(this);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        // Cancelling the wait dialog cancels the in-flight request on mRequestHelper, so its
        // listeners are not expected to fire afterwards.
        mDialog = new MPSWaitDialog(FindPasswordPager.this,
                ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

            @Override
            public void onCancel() {
                mRequestHelper.cancelRequest();
            }
        });
        mBackBtn = (ImageView) findViewById(R.id.back_btn);
        mMaskCodeEdit = (EditText) findViewById(R.id.password_mask_code_edit);
        mConfirmBtn = (TextView) findViewById(R.id.password_confirm_btn);
        mGetMaskBtn = (Button) findViewById(R.id.get_mask_btn);
        mPasswordReceiveLable = (TextView) findViewById(R.id.password_receive_lable);
        mPasswordTitleLayer = (LinearLayout) findViewById(R.id.password_title_layer);
        mTitleLayout = (RelativeLayout) findViewById(R.id.title_bar);
        mRootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        mGetMaskBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);

        // The special package gets its own background and colours; other builds only get the
        // get-code button text set here.
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
            mRootLayout.setBackgroundResource(R.drawable.login_bg_homeinns_nologo);
            mTitleLayout.setBackgroundColor(Color.parseColor("#4d818080"));
            mMaskCodeEdit.setTextColor(Color.parseColor("#949296"));
            mMaskCodeEdit.setHintTextColor(Color.parseColor("#949296"));
            mPasswordReceiveLable.setTextColor(Color.parseColor("#949296"));
            mConfirmBtn.setBackgroundColor(Color.parseColor("#d6000f"));
            mConfirmBtn.setTextColor(Color.WHITE);
        } else {
            mGetMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
        }
        // Method 1 uses the title1 prefix and method 2 the other one, each followed by the
        // address; any other value leaves the label as the layout defines it.
        if (mFindPasswordMethod == 1) {
            mPasswordReceiveLable.setText(getString(ralrano.core.R.string.passwd_input_mask_title1) + mFindPasswordAddress);
        } else if (mFindPasswordMethod == 2) {
            mPasswordReceiveLable.setText(getString(ralrano.core.R.string.passwd_input_mask_title) + mFindPasswordAddress);
        }
    }

    @Override
    protected void onDestroy() {

        // Removes only this instance, so another screen still registered keeps receiving timer
        // callbacks.
        FindPasswordPager.listeners.removeListener(this);
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {

        // Drops a second tap that arrives too soon, so one press cannot send two requests.
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        if (view == mBackBtn) {
            finishActivity();
        } else if (view == mConfirmBtn) {
            // The code is trimmed, so input of only spaces counts as empty and shows a toast
            // without a request.
            String mask = mMaskCodeEdit.getText().toString().trim();
            if (GeneralTools.isEmpty(mask)) {
                GeneralTools.showToast(this, ralrano.core.R.string.quick_ex_input_mask);
            } else {
                sendResetPasswordRequest();
            }
        } else if (view == mGetMaskBtn) {
            // The special package requests the code with a GET carrying the account in the query;
            // other builds POST account and domain.
            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
                doFindPasswordRequestHomeinns(mFindPasswordAccount, mFindPasswordDomain);
            } else {
                sendGetMaskRequest();
            }
        }
    }

    private void doFindPasswordRequestHomeinns(String userName, String domain) {
        // Dismissing before showing leaves exactly one visible wait dialog even if a previous
        // request left it open.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject rs) {

                mDialog.dismiss();
                if (rs == null) {
                    GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.find_psd_failed);
                } else {
                    GeneralTools.dazhi("find忘记密码-------->" + rs.toString());
                    // optInt returns 0 when "code" is missing, so such a response is handled as
                    // success and then depends on "detail".
                    int retCode = rs.optInt("code");
                    if (retCode == 40203) {//40203用户不存在
                        GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.find_psd_user_not_exist);
                    } else if (retCode == 40307) {
                        AlertHelper.show1BAlert(FindPasswordPager.this, ralrano.core.R.string.find_psd_contract_admin_tips_homeinns,
                                null, ralrano.core.R.string.dialog_btn_confirm, ralrano.core.R.string.dialog_general_title);
                    } else if (retCode == 0) {// 00000 成功
                        // A success without a "detail" object shows the failure toast and starts
                        // no timer.
                        JSONObject detail = rs.optJSONObject("detail");
                        if(detail == null){
                            GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.find_psd_failed);
                        }else{
                            if(detail!=null) {
                                // This path always uses the mail label and method, because the
                                // response only carries an email address.
                                mFindPasswordMethod = 2;
                                // optString yields an empty string when "email" is absent, so the
                                // label then shows only the prefix.
                                mFindPasswordAddress = detail.optString("email");
                                mPasswordReceiveLable.setText(getString(ralrano.core.R.string.passwd_input_mask_title)+mFindPasswordAddress);
                                // 开始验证码计时
                                VerifyCodeTimerHelper.getInstance().startFindPasswordTimer();
                            }
                        }
                    } else {// 找回密码失败
                        GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.find_psd_failed);
                    }
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mDialog.dismiss();
                // Token-expired handling triggers either on this exact exception message or on
                // HTTP 401/403; HTTP 400 shows the user-not-exist toast; every other error,
                // including a null error, shows the generic failure toast.
                if (volleyError != null && "java.io.IOException: No authentication challenges found".equals(volleyError.getMessage())) {
                    LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                } else {
                    if (volleyError != null && volleyError.networkResponse != null) {
                        int statusCode = volleyError.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                            return;
                        }else if(statusCode == 400){
                            GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.find_psd_user_not_exist);
                            return;
                        }
                    }
                    GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.find_psd_failed);
                }
            }
        };

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("login_name", userName);
        data.put("domain", "homeinns");
        // The user name is encoded, so characters such as '&' or spaces stay in the name.
        String httpUrl = AppConfig.getCustomHost() + "user/homeinns/resetpassword/get_validate_key/" + "?login_name=" + Uri.encode(userName) + "&domain="
                + "homeinns";
        // Uses the same 180000 value as the other requests; the success and error listeners above
        // both dismiss the wait dialog.
        mRequestHelper.getJSONObject4Get(httpUrl, 180000, false, success, error);
    }


    private void sendGetMaskRequest() {

        // With no network, only a toast is shown and no dialog or request starts.
        if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.common_network_disable);
        } else {
            // Dismiss then show restarts the wait dialog if a previous request left it visible.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog.show();
            }
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject rs) {

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    if (rs == null) {
                        GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_getinfo_failed);
                    } else {
                        // The title layer becomes visible for any non-null response, whatever its
                        // code.
                        mPasswordTitleLayer.setVisibility(View.VISIBLE);
                        // Codes 40203 and 40307 each raise an alert; 0 with a detail object
                        // updates method, address and label and starts the countdown; any other
                        // code, or 0 without detail, changes nothing else.
                        int retCode = rs.optInt("code");

                        if (retCode == 40203) {// 账号不存在
                            AlertHelper.show1BAlert(FindPasswordPager.this, ralrano.core.R.string.account_error);
                        } else if (retCode == 40307) {
                            AlertHelper.show1BAlert(FindPasswordPager.this, ralrano.core.R.string.passwd_call_admin);
                        } else if (retCode == 0) {// 00000 成功
                            JSONObject detail = rs.optJSONObject("detail");
                            if (detail != null) {
                                // A missing "method" becomes 0, which matches neither label
                                // branch, so the label keeps its old text while the countdown
                                // still starts.
                                mFindPasswordMethod = detail.optInt("method");
                                mFindPasswordAddress = detail.optString("address");
                                if (mFindPasswordMethod == 1) {
                                    mPasswordReceiveLable.setText(getString(ralrano.core.R.string.passwd_input_mask_title1) + mFindPasswordAddress);
                                } else if (mFindPasswordMethod == 2) {
                                    mPasswordReceiveLable.setText(getString(ralrano.core.R.string.passwd_input_mask_title) + mFindPasswordAddress);
                                }
                                // 开始验证码计时
                                VerifyCodeTimerHelper.getInstance().startFindPasswordTimer();
                            }
                        }
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    if (volleyError != null && "java.io.IOException: No authentication challenges found".equals(volleyError.getMessage())) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                    } else {
                        if (volleyError != null && volleyError.networkResponse != null) {
                            int statusCode = volleyError.networkResponse.statusCode;
                            if (statusCode == 401 || statusCode == 403) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                                return;
                            }else if(statusCode== 400){
                                GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_unset_info);
                                return;
                            }
                        }
                        GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_getinfo_failed);
                    }
                }
            };

            Map<String, Object> data = new HashMap<String, Object>();
            // Sent as a JSON body; null intent values go into the map as they are.
            data.put("account", mFindPasswordAccount);
            data.put("domain", mFindPasswordDomain);
            String httpUrl = AppConfig.getHostV3() + "user/resetpasswd/";
            mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, data, 180000, true, success, error);
        }
    }

    /**
     * Submits the typed code; the outcome is either a success dialog or a toast, and the screen
     * stays open until the user leaves.
     */
    private void sendResetPasswordRequest() {

        if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.common_network_disable);
        } else {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog.show();
            }
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject rs) {

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    if (rs == null) {
                        GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_getinfo_failed);
                    } else {
                        int retCode = rs.optInt("code");
                        // Only code 0 counts as a reset; every other code, including one the
                        // server sends for a wrong code, shows the invalid-code toast.
                        if (retCode == 0) {// 00000 成功
                            MPSCustom1BDialog.Builder build = new MPSCustom1BDialog.Builder(FindPasswordPager.this);
                            View customView = LayoutInflater.from(FindPasswordPager.this)
                                    .inflate(R.layout.v4_dialog_passwd_setok, null);
                            TextView lable2 = (TextView) customView.findViewById(R.id.passwd_lable2);
                            // Tells the user where the result went, e.g. method 1 with address
                            // "138..." shows the phone prefix followed by that address.
                            if (mFindPasswordMethod == 1) {
                                lable2.setText(getString(ralrano.core.R.string.passwd_to_phone) + mFindPasswordAddress);
                            } else {
                                lable2.setText(getString(ralrano.core.R.string.passwd_to_mail) + mFindPasswordAddress);
                            }
                            build.setCustomView(customView);
                            String txt = getString(ralrano.core.R.string.passwd_back);
                            SpannableStringBuilder snb = new SpannableStringBuilder();
                            snb.append(txt);
                            snb.setSpan(new ForegroundColorSpan(Color.parseColor("#e70834")), 0, txt.length() - 1,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            // Confirming the dialog leaves the screen through finishActivity,
                            // which also saves the entered code.
                            build.setOnPositiveClickListener(snb.toString(), new MPSAlertInterface.PositiveClickListener() {
                                @Override
                                public void onPositiveClick(Dialog dialog) {

                                    finishActivity();
                                }
                            });
                            build.create().show();
                        } else {
                            GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_mask_cod_invalid);
                        }
                    }
                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    if (volleyError != null && "java.io.IOException: No authentication challenges found".equals(volleyError.getMessage())) {
                        LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                    } else {
                        if (volleyError != null && volleyError.networkResponse != null) {
                            int statusCode = volleyError.networkResponse.statusCode;
                            if (statusCode == 401 || statusCode == 403) {
                                LogicUtils.getInstance().showAlertAfterTokenExpired(FindPasswordPager.this);
                                return;
                            }
                        }
                        GeneralTools.showToast(FindPasswordPager.this, ralrano.core.R.string.passwd_getinfo_failed);
                    }
                }
            };

            Map<String, Object> data = new HashMap<String, Object>();
            // The body carries only the trimmed code; account and domain are not resent here.
            data.put("code", mMaskCodeEdit.getText().toString().trim());
            // The endpoint follows the same package split as the get-code request, so both
            // requests of one flow reach the same host.
            if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {//OEM和saas版本使用不同的url
                String httpUrl = AppConfig.getCustomHost() + "user/homeinns/resetpassword/";
                mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, data, 180000, true, success,
                        error);
            } else {
                String httpUrl = AppConfig.getHostV3() + "user/resetpasswd/";
                mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, data, 180000, true, success,
                        error);
            }
        }

    }

    @Override
    public void onBackPressed() {

        // Also routes the system back key through finishActivity so the typed code is saved and
        // the exit animation is applied.
        super.onBackPressed();
        finishActivity();
    }

    private void finishActivity() {
        // Saving before finish lets the next onCreate put this text back into the field.
        VerifyCodeTimerHelper.getInstance().setFindPasswordMaskCode(mMaskCodeEdit.getText().toString().trim());
        finish();
        // Replaces the default exit transition with the zoom-in and right-out animations.
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
    }

    @Override
    public void onTimerStart() {
        // Shows the full 60-second label at start, blocks taps during the countdown, and applies
        // the grey disabled colours.
        mGetMaskBtn.setClickable(false);
        mGetMaskBtn.setBackgroundColor(Color.parseColor("#9ab0be"));
        mGetMaskBtn.setTextColor(Color.parseColor("#e8e6e7"));
        mGetMaskBtn.setText("60S");
    }

    @Override
    public void onTimerTick(long seconds) {
        // Repeats the disabled styling each tick, so the button stays correct even when the first
        // callback an instance receives is a tick; 42 seconds renders as "42S".
        mGetMaskBtn.setClickable(false);
        mGetMaskBtn.setBackgroundColor(Color.parseColor("#9ab0be"));
        mGetMaskBtn.setTextColor(Color.parseColor("#e8e6e7"));
        mGetMaskBtn.setText(seconds + "S");
    }

    @Override
    public void onTimerFinish() {
        // Re-enables the button and restores its get-code text and red-on-white colours, the only
        // path that makes it clickable again.
        mGetMaskBtn.setClickable(true);
        mGetMaskBtn.setText(ralrano.core.R.string.quick_ex_get_mask);
        mGetMaskBtn.setBackgroundColor(Color.parseColor("#ffffff"));
        mGetMaskBtn.setTextColor(Color.parseColor("#f42a43"));
    }
}
