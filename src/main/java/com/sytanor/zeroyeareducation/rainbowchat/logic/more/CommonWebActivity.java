/*
 * Loads the URL passed in the intent into a WebView, and after each page finishes it sets the
 * title bar to that page's title. Automatic data loading is switched off, and queryData and
 * refreshToView do nothing.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.more;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.DataLoadableActivity;
import com.eva.framework.dto.DataFromServer;

/**
 * 显示一个网页（如服务条款、常见问题），标题取自网页的标题。
 */
public class CommonWebActivity extends DataLoadableActivity
{
	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.common_web_activity_titleBar;
		setContentView(R.layout.common_web_activity);
		// Load-on-create is off, so the framework does not call queryData, which returns null.
		setLoadDataOnCreate(false);
		WebView webView = (WebView) findViewById(R.id.common_web_activity_webView);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// This runs for every finished load, including links followed inside the view, so
				// the title follows the current page.
				setTitle(view.getTitle());
			}
		});
		webView.loadUrl(IntentFactory.parseCommonWebActivityIntent(getIntent()));
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
	}
}
