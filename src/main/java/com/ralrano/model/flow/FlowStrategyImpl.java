/*
 * Decides, from the build's package name, whether the launch screen shows its boot image, and
 * offers a token check that refreshes stored user info. The single eager instance serves both
 * calls. ifShowBootImage compares AppConfig.getPackage() against a fixed set of package constants.
 * doTokenValidJudgeRequest sends a GET to the host's "user/login/token/" path and, on a reply with
 * code 0, saves the reply's "detail" together with the stored username, password and domain.
 * Failed requests are dropped without any action.
 */
package com.ralrano.model.flow;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

public class FlowStrategyImpl implements FlowStrategyIf {
	
	/**
	 * Built when the class loads. With the constructor private, getInstance hands every caller
	 * this same object.
	 */
	private static FlowStrategyImpl instance = new FlowStrategyImpl();
	
	private FlowStrategyImpl(){
	}
	
	public static FlowStrategyImpl getInstance(){
		return instance;
	}
	
	@Override
	public boolean ifShowBootImage(){
		
		// Boot image is shown for every package except those listed; the names listed twice do
		// not change the result.
		return (!(AppConfig.getPackage().equals(AppConfig.SHYOUYOU_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.SJTU_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.EAGLE_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.VW_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.GJN_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.LGXZ_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.SJTU_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.EAGLE_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.VW_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.GJN_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.XTE_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.EDUQX_PACKAGE) ||
        		AppConfig.getPackage().equals(AppConfig.WUYUTAI_PACKAGE)
        		));
	}
	
	
	/**
	 * MPSFlowPager页面判断token是否有效
	 * @param mRequestHelper
	 */
	public void doTokenValidJudgeRequest(VolleyRequestHelper mRequestHelper) {
		// With a null helper no request is sent and stored user info stays as it is.
		if (mRequestHelper != null) {
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

				@Override
				public void onResponse(JSONObject response) {
					// As in the splash flow, user info is saved only when the reply has code 0.
					if (response != null && response.optInt("code") == 0) {
						// optJSONObject gives null when "detail" is absent, and that null is
						// passed on unchanged.
						JSONObject detailJson = response.optJSONObject("detail");
						// The saved credentials are read back and passed along with the fresh
						// detail, so a successful check rewrites the stored login with the same
						// username, password and domain.
						String username = Preferences.getString("username", null);
						String password = Preferences.getString("password", null);
						String domain = Preferences.getString("domain", null);
						LoginTools.saveUserInfoOnLoginSuccessed(detailJson, username, password, domain, true);
					}
				}
			};
			
			// Unlike the splash flow, a 401 or 403 here triggers nothing, so a rejected token only
			// means the saved info is not refreshed.
			Response.ErrorListener error = new Response.ErrorListener(){

				@Override
				public void onErrorResponse(VolleyError error) {
				}
				
			};
			String httpUrl = AppConfig.getHost() + "user/login/token/";
			// The timeout of 180000 ms is three minutes.
			mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
		}
	}
}
