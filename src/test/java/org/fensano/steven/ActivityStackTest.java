/*
 * Picking the second decoding option in the dialog of menu item 1 must finish both the player and
 * a SetWebview opened from it, and restart the player as VideoTypesActivity.
 */
package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityStackTest {

	@Test
	public void aDecodeChangeFinishesEveryRegisteredScreen() throws Exception {
		Activity player = Host.player("00:00:00:00:00:04");
		// Building SetWebview registers it with ActivityStack, so the decode change can reach it.
		SetWebview web = Robolectric.buildActivity(SetWebview.class, Host.menu(player, 2)).setup().get();
		Host.menu(player, 1);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.RadioDecode2).performClick();
		assertTrue(player.isFinishing());
		assertTrue(web.isFinishing());
		Intent restart = shadowOf(player).getNextStartedActivity();
		assertEquals(VideoTypesActivity.class.getName(), restart.getComponent().getClassName());
	}
}
