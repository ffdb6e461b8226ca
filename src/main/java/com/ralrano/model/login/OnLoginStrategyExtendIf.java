/*
 * Callback that receives the login result JSON together with the account, password and domain
 * used.
 */
package com.ralrano.model.login;

import org.json.JSONObject;

/**
 * OEM登录逻辑完成后回到登录页继续：保存用户信息并进入主界面
 */
public interface OnLoginStrategyExtendIf {
    void onLoginSuccessed(JSONObject detail, String account, String password, String domain);
}
