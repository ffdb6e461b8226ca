package com.ralrano.model.login;

import com.ralrano.app.BaseActivity;

/**
 * 登录页。退出登录、登录过期后打开；登录表单(账号、域、密码)由启动与登录部分(issue 12)补上。
 */
public class BaseLoginPager extends BaseActivity {
}
