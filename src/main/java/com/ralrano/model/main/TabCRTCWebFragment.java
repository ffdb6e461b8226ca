/*
 * Shows one fixed web page in a WebView built in code, with a wait dialog while it loads and an
 * empty view on failure. The root layout is inflated and loading starts in onCreate; onCreateView
 * only hands back that same root. The error callbacks set mLoadUrlError, and onPageFinished reads
 * it to show either the empty view or the page. Tapping the empty view clears the flag and loads
 * again. Downloads are handed to an ACTION_VIEW intent.
 */
package com.ralrano.model.main;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrano.phone.crtc.R;
import com.ralrano.views.AdvancedWebView;

import ralrano.core.component.MPSWaitDialog;

public class TabCRTCWebFragment extends Fragment implements View.OnClickListener {
	private MPSWaitDialog mWaitDialog;
	private AdvancedWebView mWebview;
	private LinearLayout mWebViewContainer;
	private RelativeLayout mWebViewEmptyView;
	private RelativeLayout mRootLayout;
	/**
	 * Stays true after any load error until the empty view is tapped; nothing else resets it.
	 */
	private boolean mLoadUrlError;
	
	public static final String TAG = TabCRTCWebFragment.class.getSimpleName();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated once with no parent, so the page starts loading before any view is requested
		// and keeps its state across view recreation.
		mRootLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.v4_crtc_web_fragment, null);
		initDatas();
		loadURL();
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so returning the same root after a view recreation
		// would fail unless it is first detached from the old container.
		ViewGroup parent = (ViewGroup) mRootLayout.getParent();
        if (parent != null) {
            parent.removeView(mRootLayout);
        }
		return mRootLayout;
	}
	private void initDatas() {
        mWaitDialog = new MPSWaitDialog(this.getActivity(),ralrano.core.R.string.aq_wait_msg,true,new MPSWaitDialog.OnDialogCancelListener() {
            @Override
            public void onCancel() {

            }
        });
        mWebViewEmptyView = (RelativeLayout) mRootLayout.findViewById(R.id.webview_empty_view);
        mWebViewEmptyView.setOnClickListener(TabCRTCWebFragment.this);
        // The WebView is created here and added to the container at full width and height, not
        // declared in the layout.
        mWebview = new AdvancedWebView(getActivity());
        mWebViewContainer = (LinearLayout) mRootLayout.findViewById(R.id.html_content_container);

        // webview
        LinearLayout.LayoutParams webviewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.MATCH_PARENT);
        mWebViewContainer.addView(mWebview, webviewParam);

        WebSettings ws = mWebview.getSettings();

        ws.setJavaScriptEnabled(true);

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The dialog is dismissed both here and when progress reaches 100, whichever
                // happens first.
                mWaitDialog.dismiss();
                if (mLoadUrlError) {
                    mWebViewEmptyView.setVisibility(View.VISIBLE);
                    mWebViewContainer.setVisibility(View.GONE);
                }else {
                    mWebViewEmptyView.setVisibility(View.GONE);
                    mWebViewContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
				                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mLoadUrlError = true;
                // Blanking the body hides the WebView's own error page; onPageFinished then swaps
                // in the empty view.
                view.loadUrl("javascript:document.body.innerHTML=\"\"");
            }

            @Override
            public void onReceivedSslError(WebView view,
            SslErrorHandler handler, SslError error) {
                // The default WebViewClient behaviour cancels the load on an SSL error; the page
                // is then treated like any other failure.
                super.onReceivedSslError(view, handler, error);
                mLoadUrlError = true;
                view.loadUrl("javascript:document.body.innerHTML=\"\"");
            }
        });

        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    mWaitDialog.dismiss();
                }

                super.onProgressChanged(view, newProgress);
            }
        });

        mWebview.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype,
            long contentLength) {
                // The download URL is opened with a view intent, so another app handles the file.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        });
	
	}
    private void loadURL() {
        mWaitDialog.show();
        mWebview.loadUrl("http://download.example/wechat/download.html");
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView lives as long as the fragment, not its view, so it is destroyed here rather
		// than in onDestroyView.
		mWebview.destroy();
	}
	@Override
	public void onClick(View v) {
        if (v == mWebViewEmptyView) {
            // reload
            mLoadUrlError = false;
            loadURL();
        }
		
	}
}
