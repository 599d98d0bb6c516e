/*
 * White FrameLayout that wraps a WebViewWrapper, setting it up and then loading the given URL, all
 * in the constructor.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.framework.webview.WebViewWrapper;

public class WebViewContainer extends FrameLayout {
	private WebViewWrapper webView;

	public WebViewContainer(@NonNull Context context, String url) {
		super(context);

		setBackgroundColor(Color.WHITE);

		webView = new WebViewWrapper(getContext());
		webView.setup();
		webView.loadUrl(url);
		addView(webView);
	}
}
