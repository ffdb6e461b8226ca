/*
 * Gives static access to the running package's BaseConfig and to app-wide helpers such as the
 * request helper and the cache database manager. The config is read from the application instance
 * on every call, and the host getters return whatever server that config selected. The signed-in
 * user's values come from Preferences keys written at login.
 */
package com.ralrano.oem.controller;

import com.ralrano.app.MPSApplication;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

/**
 * Static access to the running package's configuration and the app-wide helpers.
 */
public class AppConfig {

	/**
	 * Package name constants. The crtc config sets exactly the value of CRTC_PACKAGE.
	 */
	public static final String CRTC_PACKAGE = "com.ralrano.phone.crtc";
	public static final String GIKOO_PACAKAGE = "com.gikoomlp.phone.gikoo";
	public static final String MUZHISHU_PACKAGE = "com.ralrano.phone.muzhishu";
	public static final String HOMEINNS_PACKAGE = "com.ralrano.phone.homeinns";
	public static final String CMATC_PACKAGE = "com.ralrano.phone.cmatc";
	public static final String MANULA_PACKAGE = "com.ralrano.phone.manula";
	public static final String KOOKO_PACKAGE = "com.ralrano.phone.kooko";
	public static final String PORTQHD_PACKAGE = "com.ralrano.phone.portqhd";
	public static final String PKG_BASE = "com.ralrano.phone.base";
	public static final String EAGLE_PACKAGE = "com.ralrano.phone.eagle";
	public static final String EDUQX_PACKAGE = "com.ralrano.phone.eduqx";
	public static final String GJN_PACKAGE = "com.ralrano.phone.gjn";
	public static final String ITVALUE_PACKAGE = "com.ralrano.phone.itvalue";
	public static final String LGXZ_PACKAGE = "com.ralrano.phone.lgxz";
	public static final String SHYOUYOU_PACKAGE = "com.ralrano.phone.shyouyou";
	public static final String SJTU_PACKAGE = "com.ralrano.phone.sjtu";
	public static final String VW_PACKAGE = "com.ralrano.phone.vw";
	public static final String WUYUTAI_PACKAGE = "com.ralrano.phone.wuyutai";
	public static final String XTE_PACKAGE = "com.ralrano.phone.xte";

	/**
	 * The config is looked up on every call rather than cached, so MPSApplication must exist
	 * before any static method here runs.
	 */
	private static BaseConfig config() {
		return MPSApplication.instance().getAppConfig();
	}

	public static String getPackage() {
		return config().getAppPackageName();
	}

	public static String getHost() {
		return config().getHost();
	}

	public static String getHostV2() {
		return config().getHostV2();
	}

	public static String getHostV3() {
		return config().getHostV3();
	}

	public static String getCustomHost() {
		return config().getCustomHost();
	}

	public static VolleyRequestHelper getRequestHelper(String tag) {
		return MPSApplication.instance().getAppRequestHelper(tag);
	}

	public static CacheDBManager getDBManager() {
		return MPSApplication.instance().getDBManager();
	}

	/** The login token kept by LoginTools. */
	public static String getToken() {
		return Preferences.getString("token", "");
	}

	/** The signed-in user's display name: the real name, else the account. */
	public static String getShowName() {
		String name = Preferences.getString("name", "");
		// An empty stored name counts as missing. For example, name "" with account "u1" yields
		// "u1".
		return name.length() > 0 ? name : Preferences.getString("account", "");
	}

	public static String getWXShareAppID(String packageName) {
		// The result is "wx" plus the hex of the package name's String.hashCode(), so the same
		// package always gives the same value. A negative hash prints as eight hex digits because
		// toHexString treats it as unsigned.
		return "wx" + Integer.toHexString(packageName.hashCode());
	}

	public static String getWXShareAppSecret(String packageName) {
		// The hash is multiplied by 31 in int arithmetic, so any overflow wraps silently before
		// the hex conversion.
		return Integer.toHexString(packageName.hashCode() * 31);
	}
}
