/*
 * Shows a vote web page for a given vote id in a white view, with a share bar on top. The page URL
 * carries the vote id and the current uid, plus a preview flag in preview mode. The web client
 * hands share links to AppController and injects format.js after each page load. The share button
 * starts hidden, and preview mode keeps it hidden.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fenbedex.talkmoment.activity.detail.DetailTitleBar;
import cn.fenbedex.talkmoment.framework.share.ShareManager;
import cn.fenbedex.talkmoment.framework.webview.CustomWebView;
import cn.fenbedex.talkmoment.framework.webview.JsInvoker;
import cn.fenbedex.talkmoment.framework.webview.WebViewWrapper;

import unnamed.AssetUtils;
import unnamed.IconButton;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;

public class VoteView extends ViewGroup {
	private ShareBar shareBar;
	private WebViewWrapper webContainer;
	private int voteId;
	private String voteTitle;

	public VoteView(Context context, String title, int voteId) {
		this(context, title, voteId, false);
	}

	public VoteView(Context context, String title, int voteId, boolean previewMode) {
		super(context);
		setBackgroundColor(Color.WHITE);

		this.voteTitle = title;
		this.voteId = voteId;

		// The uid is read once here, so a later change of user does not update the loaded page.
		String voteUrl = "http://app-host.example/group/vote.html?id=" + voteId + "&uid=" + AppPrefs.getUid();
		if (previewMode) {
			voteUrl += "&preview=true";
		}

		webContainer = new WebViewWrapper(getContext());
		webContainer.setup();
		webContainer.loadUrl(voteUrl);
		webContainer.getWebView().setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading share links itself. Every other
				// URL returns false and loads normally.
				if (url.contains("app-host.example/share")) {
					AppController.getInstance().handleUrl(url, null);
					return true;
				}

				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The asset text is read and injected each time a page finishes loading.
				String postUrl = AssetUtils.readText(getContext(), "format.js");
				JsInvoker.injectJsContent((CustomWebView) view, postUrl, false);
			}
		});
		addView(webContainer);

		shareBar = new ShareBar(getContext());
		addView(shareBar);

		if (previewMode) {
			shareBar.getShareButton().setVisibility(View.GONE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		shareBar.measure(width / 2, 0);

		// The web view is scaleSize(2) wider than this view, so it extends past the right edge by
		// that amount.
		int webWidth = LayoutUtil.scaleSize(2) + width;
		LayoutUtil.measureExactly(webContainer, webWidth, height);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Both children start at the top-left corner. shareBar was added after the web view, so it
		// is drawn on top of it.
		LayoutUtil.layoutAt(shareBar, 0, 0);
		LayoutUtil.layoutAt(webContainer, 0, 0);
	}

	/**
	 * Title bar that adds a share button at its right edge; the button is created hidden.
	 */
	class ShareBar extends DetailTitleBar {
		private IconButton shareButton;

		public ShareBar(@NonNull Context context) {
			super(context);

			shareButton = new IconButton(context);
			shareButton.setIconSize(24);
			shareButton.setImageResource(R.drawable.pp_share_dark);
			shareButton.setOnClickListener(new OnSafeClickListener() {
				@Override
				public void onSafeClick(View v) {
					String title = "投票：" + voteTitle;
					// The shared link carries only the vote id, not the uid used for the page.
					String link = "http://app-host.example/group/vote.html?id=" + voteId;
					ShareManager.getInstance().shareText(title, link, (String) null);
				}
			});
			shareButton.setVisibility(GONE);
			addView(shareButton);
		}

		public View getShareButton() {
			return shareButton;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int buttonSize = LayoutUtil.scaleSize(48);

			LayoutUtil.measureSquare(shareButton, buttonSize);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);

			// The button's right edge meets the bar's right edge, and its top is the top inset
			// from LayoutUtil.
			LayoutUtil.layoutAt(shareButton, getMeasuredWidth() - shareButton.getMeasuredWidth(), LayoutUtil.getTopInset());
		}
	}
}
