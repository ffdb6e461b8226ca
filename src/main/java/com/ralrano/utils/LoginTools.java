/*
 * Writes the logged-in user's fields to Preferences and removes them on logout. Both methods use
 * the same two key lists, so adding a key to either list changes both what is saved and what is
 * cleared.
 */
package com.ralrano.utils;

import org.json.JSONObject;

/**
 * 登录/退出时保存和清除用户信息
 */
public class LoginTools {

	/** 用户信息中以字符串保存的字段（与接口返回的detail同名） */
	private static final String[] USER_KEYS = { "token", "ue_id", "name", "account",
			"account_name", "real_name", "company_name", "user_org_name", "icon", "phone", "email" };

	/** 以布尔值保存的权限字段 */
	private static final String[] PERMISSION_KEYS = { "creat_permisson",
			"check_member_permisson", "check_dashboard_permisson", "is_admin" };

	/**
	 * 登录成功后保存用户信息：detail中有的字段、账号、域；密码只保存同长度的*号（资料页只显示它），savePassword为false时不保存
	 */
	public static void saveUserInfoOnLoginSuccessed(JSONObject detail, String username,
			String password, String domain, boolean savePassword) {
		if (detail != null) {
			for (String key : USER_KEYS) {
				// A field that is missing or JSON null leaves any earlier stored value in place
				// instead of overwriting it.
				if (detail.has(key) && !detail.isNull(key)) {
					Preferences.putString(key, detail.optString(key));
				}
			}
			for (String key : PERMISSION_KEYS) {
				if (detail.has(key)) {
					Preferences.putBoolean(key, detail.optBoolean(key));
				}
			}
		}
		if (username != null) {
			Preferences.putString("username", username);
		}
		if (domain != null) {
			Preferences.putString("domain", domain);
		}
		if (password != null && savePassword) {
			// Every character becomes an asterisk, so "abc1" is stored as "****".
			Preferences.putString("password", password.replaceAll(".", "*"));
		}
		Preferences.putBoolean("do_token_expired", false);
	}

	/**
	 * 退出登录后清除用户信息和token，保留账号和域供再次登录
	 */
	public static void clearUserInfoOnLogoutSuccessed() {
		// Removes every USER_KEYS entry, including account. username, domain and do_token_expired
		// are left as they are.
		for (String key : USER_KEYS) {
			Preferences.remove(key);
		}
		for (String key : PERMISSION_KEYS) {
			Preferences.remove(key);
		}
		Preferences.remove("password");
	}
}
