/*
 * Opens SetWebview through item 2 of the player's options menu. It then checks that the WebView,
 * the first child of the content frame, last loaded the portal's home page.
 */
package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetWebviewTest {

	@Test
	public void showsThePortalsPageFromThePlayerMenu() throws Exception {
		Activity player = Host.player("00:00:00:00:00:04");
		Intent intent = Host.menu(player, 2);
		SetWebview web = Robolectric.buildActivity(SetWebview.class, intent).setup().get();
		// The view is found by child index 0, so the WebView must stay the first view placed in
		// the content frame.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Host.portal.homePage(), shadowOf(view).getLastLoadedUrl());
	}
}
