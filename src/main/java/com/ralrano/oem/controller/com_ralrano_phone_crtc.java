package com.ralrano.oem.controller;

/**
 * Build configuration for the "com.ralrano.phone.crtc" package, using the "crtc" domain and host.
 */
public class com_ralrano_phone_crtc extends BaseConfig {

	public com_ralrano_phone_crtc() {
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.ralrano.phone.crtc");
		changeDomainAndHost("crtc");
	}
}
