/*
 * Launch activity that sends the user either to the login page or to the main page. onCreate first
 * marks a first login after a version upgrade, then picks the splash duration. When the boot image
 * is shown, it waits SPLASH_TIME_OUT before moving on; otherwise it moves on at once. With a
 * stored token and the boot image, a server token check and a countdown run side by side. They
 * share mJudgeTokenResponse and mShouldReEntry, which are read only when the countdown ends, so a
 * reply that arrives later is ignored. mIsExit is shared by the exit button, the delayed runnable,
 * the timer and onDestroy, so later paths do not open another page.
 */
package com.ralrano.model.flow;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import cn.jpush.android.api.InstrumentedActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.login.BaseLoginPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

public class MPSFlowPager extends InstrumentedActivity {
	
	private static final String TAG = MPSFlowPager.class.getSimpleName();

	/**
	 * Default is 3000 ms. The handler and timer read this value when they are created, so any
	 * change must come before them.
	 */
	private int SPLASH_TIME_OUT = 3000;
	
	private VolleyRequestHelper mRequestHelper;

	/**
	 * Set by the exit button, or when the screen is destroyed, so the delayed handler and the
	 * countdown timer do not open a second page or one after the user left.
	 */
	private boolean mIsExit; //判断页面是否已退出
	/**
	 * Holds the token-check reply until the countdown ends. It stays null if no reply has come by
	 * then.
	 */
	private JSONObject mJudgeTokenResponse = null;
	/**
	 * Set only by a 401 or 403 from the token check. It sends the user to login instead of the
	 * main page.
	 */
	private boolean mShouldReEntry = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		
		//获取app版本号，若版本升级，标识引导页首次显示
        try {
			// Example: on a fresh install the stored code is 0. A versionCode of 12 is greater
			// than 0, so is_first_login is set and 12 is saved. On the next launch 12 > 12 is
			// false, and the flag is not set again.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versioncode = Preferences.getInt("app_version_code", 0);
			if (pi.versionCode > versioncode) {
				Preferences.putBoolean("is_first_login", true);
				Preferences.putInt("app_version_code", pi.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        //启动页改为5s
        if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
			// Set before the handler or timer below reads SPLASH_TIME_OUT, giving this package a
			// 5000 ms wait.
			SPLASH_TIME_OUT = 5 * 1000; //5s
		}

        FlowStrategyImpl flowStrategy = FlowStrategyImpl.getInstance();
        boolean showBootImg = flowStrategy.ifShowBootImage();
        if (showBootImg) {
        	getWindow().setBackgroundDrawableResource(R.drawable.ic_v4_app_launch);
        	if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE)) {
        		getWindow().setContentView(R.layout.flow_button);
        		// The button lets the user skip the wait. mIsExit is set before navigating, so a
        		// pending runnable or timer later does nothing.
        		Button view = (Button) findViewById(R.id.flow_exit);
        		view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mIsExit = true;
						String token = Preferences.getString("token", null);
						if (GeneralTools.isEmpty(token)) {
				        	startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
				        	MPSFlowPager.this.finish();
						} else {
							startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
			    			MPSFlowPager.this.finish();
						}
					}
				});
			}
        	// 判断本地是否有缓存的token, 没有则跳转至登录页面, 否则请求后台判断token是否有效
        	String token = Preferences.getString("token", null);
        	if (GeneralTools.isEmpty(token)) {
        		// No token: after the splash time, go to login unless the user already left.
        		new Handler().postDelayed(new Runnable() {
	    			@Override
	    			public void run() {
	    				if (!mIsExit) {
	    					startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
	    					MPSFlowPager.this.finish();
						}
	    			}
	    		}, SPLASH_TIME_OUT);
        	} else {
        		// Token present: validate it with the server while the splash is showing.
        		doTokenValidJudgeRequest();
        	}
        	
		} else {
			String token = Preferences.getString("token", null);
        	if (GeneralTools.isEmpty(token)) {
        		Intent intent = new Intent(this, BaseLoginPager.class);
    			startActivity(intent);
        	}else { // 自动登录接口请求
				// Without the boot image, the main page opens at once without waiting for the
				// reply. The reply only refreshes saved user info, and a 401 or 403 does not send
				// the user to login here.
				FlowStrategyImpl.getInstance().doTokenValidJudgeRequest(mRequestHelper);
				startActivity(new Intent(this, MPSMainPager.class));
        	}
        	// Reached on both token branches, so this screen never stays behind the next page.
        	finish();
		}
	}

	private void doTokenValidJudgeRequest() {
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				// Only stored here. The decision waits for the timer, so a fast reply does not cut
				// the splash short.
				mJudgeTokenResponse = response;
			}

		};

		Response.ErrorListener error = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 means the token was rejected. Other failures, or an error with
					// no network response, leave the flag false and lead to the main page.
					if (statusCode == 401 || statusCode == 403) {
						mShouldReEntry = true;
					}
				}
			}
			
		};
		String httpUrl = AppConfig.getHost() + "user/login/token/";
		
		mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
		// Interval equals duration, so onTick has no work. onFinish runs once, SPLASH_TIME_OUT ms
		// after start.
		CountDownTimer timer = new CountDownTimer(SPLASH_TIME_OUT, SPLASH_TIME_OUT) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (!mIsExit) {
					if (mShouldReEntry) {
						MPSFlowPager.this.startActivity(new Intent(MPSFlowPager.this, BaseLoginPager.class));
					} else {
						// A missing reply or a non-zero code still opens the main page, but
						// without saving user info. Only code 0 refreshes what is stored.
						if (mJudgeTokenResponse != null && mJudgeTokenResponse.optInt("code") == 0) {
							JSONObject detailJson = mJudgeTokenResponse.optJSONObject("detail");
							String username = Preferences.getString("username", null);
							String password = Preferences.getString("password", null);
							String domain = Preferences.getString("domain", null);
							LoginTools.saveUserInfoOnLoginSuccessed(detailJson, username, password, domain, true);
							MPSFlowPager.this.startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
						} else {
							MPSFlowPager.this.startActivity(new Intent(MPSFlowPager.this, MPSMainPager.class));
						}
					}
					// Inside the mIsExit check, so a screen already left by the button or
					// destroyed is not finished twice.
					MPSFlowPager.this.finish();
				}
			}
			
		};
		timer.start();
	}

	@Override
	protected void onDestroy() {
		// The timer and delayed runnable are not cancelled. Setting this flag is what stops them
		// from opening a page after the screen is gone.
		mIsExit = true;
		super.onDestroy();
	}
}
