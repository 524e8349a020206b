/*
 * Shows the portal page at ValidateActivity.tv.gete() in a WebView, so ValidateActivity must have
 * run first; the screen stays registered in ActivityStack from creation until destruction.
 */
package org.fensano.steven;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the portal's page.
 */
public class SetWebview extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.add(this);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(ValidateActivity.tv.gete());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.remove(this);
	}
}
