package com.ralrano.oem.controller;

/**
 * Build configuration for the "com.ralrano.phone.aurora" package, using the "aurora" domain and
 * host.
 */
public class com_ralrano_phone_aurora extends BaseConfig {

	public com_ralrano_phone_aurora() {
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.ralrano.phone.aurora");
		changeDomainAndHost("aurora");
	}
}
