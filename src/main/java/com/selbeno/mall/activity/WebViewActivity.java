/*
 * Opens the URL from the "web_url" extra in a WebView with JavaScript on, sets the header from the
 * "title" extra, and keeps every clicked link inside the same view.
 */
package com.selbeno.mall.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;

/**
 * @ClassName: WebViewActivity
 * @Description:  网页，extras为"title"和"web_url"
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		TextView title = (TextView) findViewById(R.id.topbar_title);
		webView = (WebView) findViewById(R.id.web_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 页面内的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The view loads the URL itself and returns true, which stops the system from
				// passing the link to another app.
				view.loadUrl(url);
				return true;
			}
		});

		Bundle bundle = getIntent().getExtras();
		// Without extras, both the header and the page stay empty.
		if (bundle != null) {
			title.setText(bundle.getString("title"));
			String url = bundle.getString("web_url");
			// 推送消息可能不带url
			if (url != null) {
				webView.loadUrl(url);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;

		default:
			break;
		}
	}
}
