/*
 * WebView for one browser tab: it carries a tab id, remembers its WebViewClient so dispose can
 * release it, and forwards scroll offsets to one optional callback. It also adjusts touch handling
 * and page loads. loadUrl calls ReadURLBroadcastReciever.clearRecivers, blanks the view and sets
 * the initial scale, then loads with headers from Utils.generateHeaders on FROYO and later;
 * javascript URLs skip that reset.
 */
package nu.draranor.inbrowser.lib.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

import nu.draranor.inbrowser.lib.broadcast.ReadURLBroadcastReciever;
import nu.draranor.inbrowser.lib.chromeclient.InBrowserWebViewClient;
import nu.draranor.inbrowser.util.Utils;

public class InbrowserWebview extends WebView {

	public static interface OnScrollChangedCallback {
		public void onScroll(int left, int top, int oldLeft, int oldTop);
	}

	private UUID tabId;
	private OnScrollChangedCallback mOnScrollChangedCallback;
	/**
	 * Kept so dispose can call the client's own dispose when it is an InBrowserWebViewClient.
	 */
	private WebViewClient client;

	public InbrowserWebview(Context context) {
		super(context);
	}

	public InbrowserWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InbrowserWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTabId(UUID id) {
		this.tabId = id;
	}

	public UUID getTabId() {
		return tabId;
	}

	/**
	 * The empty body means WebView's own handling of configuration changes never runs.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Configuration changes are ignored
	}


	@Override
	public void setWebViewClient(WebViewClient client) {
		this.client = client;
		super.setWebViewClient(client);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press at the very top first scrolls to y = 1, then falls through to the focus
				// request that up events also get.
				if (this.getScrollY() <= 0) {
					this.scrollTo(0, 1);
				}
				// fall through
			case MotionEvent.ACTION_UP:
				if (!hasFocus()) {
					try {
						requestFocus();
					} catch (NullPointerException e) {
						Log.e(InbrowserWebview.class.getName(),
								"Error getting focus of webview ", e);
					}
				}
		}
		// An IllegalArgumentException from the superclass is logged and the event is reported as
		// unhandled (false) instead of propagating.
		try {
			return super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			Log.e(InbrowserWebview.class.getName(),
					"Error handling touch event in native android code", e);
		}
		return false;
	}

	@Override
	public void loadUrl(String url) {
		// URLs beginning with "javascript" skip the receiver, view and scale reset and go straight
		// to loading.
		if (!url.startsWith("javascript")) {
			ReadURLBroadcastReciever.clearRecivers(this.getContext());
			clearView();
			scaleBrowser(url);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			super.loadUrl(url, Utils.generateHeaders());
		} else {
			super.loadUrl(url);
		}
	}

	public void scaleBrowser(String url) {
		// 0 (the WebView default) is kept for the listed prefixes and on HONEYCOMB or later;
		// otherwise the current scale becomes a percentage, e.g. getScale() 1.5 gives 150.
		int initialScale = 0;
		if (!url.startsWith("http://tpinbrowser")
				&& !url.startsWith("https://tpinbrowser")
				&& !url.startsWith("http://www.google")
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			initialScale = (int) (getScale() * 100);
		}
		setInitialScale(initialScale);
	}

	public void dispose() {
		// The client is released first, then the view is destroyed and must not be used again.
		if (this.client != null && this.client instanceof InBrowserWebViewClient) {
			((InBrowserWebViewClient) client).dispose();
		}
		destroy();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The callback is optional; with none set only the superclass sees the change.
		if (mOnScrollChangedCallback != null)
			mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
	}

	public OnScrollChangedCallback getOnScrollChangedCallback() {
		return mOnScrollChangedCallback;
	}

	public void setOnScrollChangedCallback(
			final OnScrollChangedCallback onScrollChangedCallback) {
		this.mOnScrollChangedCallback = onScrollChangedCallback;
	}
}
