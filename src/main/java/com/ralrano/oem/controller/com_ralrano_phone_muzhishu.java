package com.ralrano.oem.controller;

/**
 * Build configuration for the "com.ralrano.phone.muzhishu" package, using the "muzhishu" domain
 * and host.
 */
public class com_ralrano_phone_muzhishu extends BaseConfig {

	public com_ralrano_phone_muzhishu() {
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.ralrano.phone.muzhishu");
		changeDomainAndHost("muzhishu");
	}

}
