/*
 * Login screen that collects account, domain and password and signs in, either itself or through
 * an optional per-package strategy class. onCreate tries to load that strategy by reflection; if
 * it exists it supplies the layout, may change the UI, and takes over the login request. Without
 * one, doLoginRequest posts the credentials and, on code 0, calls onLoginSuccessed. A strategy is
 * handed this activity as its callback, so both paths end in the same save-then-open-main step.
 */
package com.ralrano.model.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录页：账号、域、密码；有OEM登录策略(com.ralrano.oem.login.包名)的包按策略修改界面和登录
 */
public class BaseLoginPager extends BaseActivity implements View.OnClickListener, OnLoginStrategyExtendIf {

    public static final String TAG = BaseLoginPager.class.getSimpleName();

    private EditText mAccountEdit;
    private EditText mDomainEdit;
    private EditText mPasswordEdit;
    private TextView mLoginBtn;
    private TextView mFindPasswordBtn;
    private MPSWaitDialog mDialog;
    private VolleyRequestHelper mRequestHelper;
    private LoginStrategyIf<BaseLoginPager> mLoginStrategy;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The class name comes from the package with dots turned into underscores, e.g.
            // "a.b.c" becomes "com.ralrano.oem.login.a_b_c"; any failure to find, create or cast
            // it leaves no strategy.
            mLoginStrategy = (LoginStrategyIf<BaseLoginPager>) Class.forName("com.ralrano.oem.login."
                    + AppConfig.getPackage().replace('.', '_')).newInstance();
        } catch (Exception e) {
            mLoginStrategy = null;
        }
        // A strategy's layout must still contain the view ids looked up below, since the same
        // findViewById calls follow.
        setContentView(mLoginStrategy != null ? mLoginStrategy.getCustomLayout() : R.layout.v4_login_pager);
        mRequestHelper = AppConfig.getRequestHelper(TAG);
        mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true,
                new MPSWaitDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel() {
                        mRequestHelper.cancelRequest();
                    }
                });
        mAccountEdit = (EditText) findViewById(R.id.login_account);
        mDomainEdit = (EditText) findViewById(R.id.login_domain);
        mPasswordEdit = (EditText) findViewById(R.id.login_password);
        mLoginBtn = (TextView) findViewById(R.id.login_btn);
        mFindPasswordBtn = (TextView) findViewById(R.id.login_find_password);
        // Account and domain are prefilled from saved preferences; the password never is.
        mAccountEdit.setText(Preferences.getString("username", ""));
        mDomainEdit.setText(Preferences.getString("domain", ""));
        mLoginBtn.setOnClickListener(this);
        mFindPasswordBtn.setOnClickListener(this);
        if (mLoginStrategy != null) {
            mLoginStrategy.onUIChangeStrategy(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (GKUtils.isFastDoubleClick()) {
            return;
        }
        String account = mAccountEdit.getText().toString().trim();
        String domain = mDomainEdit.getText().toString().trim();
        // Finding a password needs no validation; it passes whatever account and domain are typed,
        // possibly empty.
        if (v == mFindPasswordBtn) {
            Intent intent = new Intent(this, FindPasswordPager.class);
            intent.putExtra("find_password_account", account);
            intent.putExtra("find_password_domain", domain);
            startActivity(intent);
            return;
        }
        String pwd = mPasswordEdit.getText().toString().trim();
        // Checks run in order and stop at the first failure, so at most one toast appears per tap.
        if (GeneralTools.isEmpty(account)) {
            GeneralTools.showToast(this, R.string.login_account_empty);
        } else if (GeneralTools.isEmpty(domain)) {
            GeneralTools.showToast(this, R.string.login_domain_empty);
        } else if (GeneralTools.isEmpty(pwd)) {
            GeneralTools.showToast(this, R.string.login_password_empty);
        } else if (!GeneralTools.isNetworkConnected()) {
            GeneralTools.showToast(this, ralrano.core.R.string.common_network_disable);
        } else if (mLoginStrategy != null) {
            // Passing this as the callback lets the strategy finish through onLoginSuccessed, like
            // the default path.
            mLoginStrategy.onITValueLoginStrategy(this, account, domain, pwd, mDialog, mRequestHelper, this);
        } else {
            doLoginRequest(account, domain, pwd);
        }
    }

    private void doLoginRequest(final String account, final String domain, final String pwd) {
        mDialog.show();
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Any answer other than code 0, or a null body, is reported as a wrong account or
                // password.
                if (response != null && response.optInt("code", -1) == 0) {
                    onLoginSuccessed(response.optJSONObject("detail"), account, pwd, domain);
                } else {
                    GeneralTools.showToast(BaseLoginPager.this, R.string.login_account_or_password_error);
                }
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // Transport failures get a generic login-failed toast, kept apart from bad
                // credentials.
                GeneralTools.showToast(BaseLoginPager.this, R.string.login_failed);
            }
        };
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("account", account);
        data.put("domain", domain);
        data.put("password", pwd);
        mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHost() + "user/login/", data, 180000, false,
                success, error);
    }

    @Override
    public void onLoginSuccessed(JSONObject detail, String account, String password, String domain) {
        // The user info is saved before the main screen starts, and finish() keeps back from
        // returning to login.
        LoginTools.saveUserInfoOnLoginSuccessed(detail, account, password, domain, true);
        startActivity(new Intent().setClassName(this, "com.ralrano.model.main.MPSMainPager"));
        finish();
    }
}
