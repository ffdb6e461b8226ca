/*
 * Shows a web page named by intent extras in a WebView under a title bar, and can open a share
 * dialog for it. The title, URL, description, icon and report id are read once in onCreate and
 * reused when the share button is tapped.
 */
package com.ralrano.model.admin.create;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralrano.app.BaseActivity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.Preferences;
import com.ralrano.views.SharedDialog;

import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

/**
 * 轻应用/网页查看：打开html_url，html_shareable时可分享
 */
public class SuperCreateHtmlSeePager extends BaseActivity implements View.OnClickListener {

	private String mTitle;
	private String mUrl;
	private String mDescription;
	private String mIcon;
	private String mShareReportId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_html_see_pager);
		mTitle = getIntent().getStringExtra("html_title");
		mUrl = getIntent().getStringExtra("html_url");
		mDescription = getIntent().getStringExtra("html_description");
		mIcon = getIntent().getStringExtra("html_icon");
		mShareReportId = getIntent().getStringExtra("html_share_report_id");

		((TextView) findViewById(R.id.html_see_title)).setText(mTitle);
		findViewById(R.id.html_see_back_btn).setOnClickListener(this);
		View shareBtn = findViewById(R.id.html_see_share_btn);
		shareBtn.setOnClickListener(this);
		// The share button is hidden unless html_shareable is true; a missing extra counts as
		// false.
		shareBtn.setVisibility(getIntent().getBooleanExtra("html_shareable", false) ? View.VISIBLE : View.GONE);

		WebView webView = (WebView) findViewById(R.id.html_see_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(mUrl);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.html_see_back_btn) {
			finish();
		} else if (v.getId() == R.id.html_see_share_btn) {
			ShareModel model = new ShareModel(mTitle, mDescription, mUrl, mIcon);
			// The share report goes to share/report/ on the host, with the saved token and the
			// report id from the intent.
			ReportParams reportParams = new ReportParams(AppConfig.getHost() + "share/report/",
					Preferences.getString("token", ""), mShareReportId);
			new SharedDialog(this, model, reportParams, "lightapp", null).show();
		}
	}
}
