package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void opensFromVideoNoActivitysMenu() throws Exception {
		Activity player = Host.player("00:00:00:00:00:01");
		Menu menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
		while (shadowOf(player).getNextStartedActivity() != null)
			;
		player.onOptionsItemSelected(menu.findItem(2));
		Intent intent = shadowOf(player).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), ((TextView) layout.getChildAt(0)).getText().toString());
	}
}
