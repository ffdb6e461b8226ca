/*
 * Declares the hooks an OEM login variant implements to restyle a BaseLoginPager subclass, choose
 * its layout, and run its own login with the shared dialog and request helper.
 */
package com.ralrano.model.login;

import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

//OEM登陆UI和业务逻辑修改接口
public interface LoginStrategyIf<T extends BaseLoginPager> {
    void onUIChangeStrategy(T t);  //修改登陆界面UI
    int getCustomLayout(); //选择xml
    void onITValueLoginStrategy(T pager, String account , String domain,
                                String pwd, MPSWaitDialog customDialog, VolleyRequestHelper volleyRequestHelper, OnLoginStrategyExtendIf customLoginStrategyExend); //加载业务逻辑
}
