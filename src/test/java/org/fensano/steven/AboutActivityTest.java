/*
 * Launches a player through Host for one device id, builds AboutActivity from the intent that its
 * menu item 2 starts, and checks the about_text string in the first text view.
 */
package org.fensano.steven;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void opensFromVideoNoActivitysMenu() throws Exception {
		Activity player = Host.player("00:00:00:00:00:01");
		Intent intent = Host.menu(player, 2);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The content view's first child is the activity's own layout root.
		ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), ((TextView) layout.getChildAt(0)).getText().toString());
	}
}
