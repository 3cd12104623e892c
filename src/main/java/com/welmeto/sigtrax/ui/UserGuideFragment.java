/*
 * Shows the bundled user guide: the HTML asset www/userguide.html is read into a string and loaded
 * into a JavaScript-enabled WebView, and the action bar's Home button closes the host activity.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.util.AppUtils;

public class UserGuideFragment extends Fragment {
	Context hostContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostContext = getActivity();
	}

	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.user_guide, container, false);
		setHasOptionsMenu(true);

		// Set up the action bar.
		AppUtils.setupActionBar(getActivity());

		WebView webView = (WebView) rootView.findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Without a WebChromeClient the WebView does not show JavaScript dialogs such as alert.
		webView.setWebChromeClient(new WebChromeClient());

		String userGuide = AppUtils.readAsset(hostContext, "www/userguide.html");
		// The asset folder is the base URL, so relative links, images and scripts in the page
		// resolve against assets/www; no history URL is given.
		webView.loadDataWithBaseURL("file:///android_asset/www/", userGuide, "text/html", "UTF-8", null);
		return rootView;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button by ending this activity.
		case android.R.id.home:
			getActivity().finish();
			return true;
		}
		// Items other than Home are left unhandled by returning false.
		return false;
	}

}
