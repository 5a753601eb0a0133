/*
 * Builds one pager page as a web view from the arguments that newInstance packs, so the page can
 * be rebuilt from its Bundle when the fragment is restored. In app-link mode it loads the link
 * with JavaScript on and keeps navigation in the view. Otherwise it renders a small HTML document
 * of title, date and content, with the link as base URL, so relative image and link addresses in
 * the content resolve against the article.
 */
package com.mivorio.dev137436.app253349;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One page of the article pager: the item's title, date and content, or the linked page itself
 * when links open in the app.
 */
public class RSSContentFragment extends Fragment {

	private ExtendedWebView webView;

	/**
	 * The keys written here must match those read in onCreateView, because the values reach the
	 * fragment only through its arguments.
	 */
	public static RSSContentFragment newInstance(String title, String link, String content, String pubDateStr, boolean openLinkInApp) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("link", link);
		args.putString("content", content);
		args.putString("pubDateStr", pubDateStr);
		args.putBoolean("openLinkInApp", openLinkInApp);
		RSSContentFragment fragment = new RSSContentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = (ExtendedWebView) inflater.inflate(R.layout.rss_content_page, container, false);
		Bundle args = getArguments();
		String link = args.getString("link");

		if (args.getBoolean("openLinkInApp")) {
			// The page and the links tapped in it stay in the view; the refresh item reloads it.
			setHasOptionsMenu(true);
			webView.getSettings().setJavaScriptEnabled(true);
			// A plain WebViewClient makes tapped links load in this view instead of handing them
			// to another app.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(link);
		} else {
			// Links tapped in the content open outside the app.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					LinkOpener.openLink(getActivity(), url);
					return true;
				}
			});
			// Title and date are HTML-escaped, while the content goes in as markup. For example,
			// the title "A & B" becomes "A &amp; B". The style keeps images within the page width
			// and keeps their aspect ratio.
			String html = "<html><head><style>img{max-width:100%;height:auto}</style></head><body>"
					+ "<h2>" + TextUtils.htmlEncode(args.getString("title")) + "</h2>"
					+ "<p><small>" + TextUtils.htmlEncode(args.getString("pubDateStr")) + "</small></p>"
					+ args.getString("content") + "</body></html>";
			webView.loadDataWithBaseURL(link, html, "text/html", "UTF-8", null);
		}
		return webView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			// webView is assigned in onCreateView, and the refresh item exists only in app-link
			// mode, where that view has loaded the link.
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
