/*
 * Configures a BaseConfig from its constructor, setting the package name and then calling
 * changeDomainAndHost with "test".
 */
package com.ralrano.oem.controller;

public class com_gikoomlp_phone_gikoo extends BaseConfig{
	
	public com_gikoomlp_phone_gikoo(){
		initConfig();
	}
	
	@Override
	public void initConfig() {
		setAppPackageName("com.gikoomlp.phone.gikoo");
		changeDomainAndHost("test");
	}

}
