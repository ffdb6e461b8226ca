package com.ralrano.oem.controller;

/**
 * Per-package configuration: the package name and the server domain and hosts chosen by a key.
 * Each package's subclass calls setAppPackageName and changeDomainAndHost from initConfig.
 */
public abstract class BaseConfig {

	/** The setting that points every host at another server, e.g. the stub server on this machine. */
	public static final String HOST_OVERRIDE_PROPERTY = "ralrano.host";

	private String appPackageName;
	private String serverRoot;

	public abstract void initConfig();

	public void setAppPackageName(String packageName) {
		appPackageName = packageName;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	/** Selects the server of the given key: https://&lt;key&gt;.ralrano.com/. */
	public void changeDomainAndHost(String key) {
		serverRoot = "https://" + key + ".ralrano.com/";
	}

	private String root() {
		String override = System.getProperty(HOST_OVERRIDE_PROPERTY);
		if (override != null && override.length() > 0) {
			return override.endsWith("/") ? override : override + "/";
		}
		return serverRoot;
	}

	public String getHost() {
		return root() + "api/v1/";
	}

	public String getHostV2() {
		return root() + "api/v2/";
	}

	public String getHostV3() {
		return root() + "api/v3/";
	}

	public String getCustomHost() {
		return root() + "custom/";
	}
}
