/*
 * Drives the settings screen opened through item 1 of the player's menu. The screen shows the
 * first and second portal addresses and the device serial, saves both addresses on a button click
 * or Enter, and leaves them unchanged on cancel. The first test then starts ValidateActivity again
 * to show that the next start contacts the saved first address.
 */
package org.fensano.steven;

import static org.fensano.steven.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

	@Test
	public void showsAndSavesBothAddressesAndTheNextStartAsksTheSavedOne() throws Exception {
		Activity player = Host.player("00:00:00:00:00:02");
		SetupActivity setup = open(player);
		assertEquals(Host.portal.homePage(), text(setup, R.id.editText1));
		assertEquals(Host.portal.homePage(), text(setup, R.id.editText3));
		// The serial comes from the MAC passed to Host.player: 00:00:00:00:00:02 gives
		// SN-000000000002, after the video_text2 prefix.
		assertEquals(setup.getString(R.string.video_text2) + "SN-000000000002", text(setup, R.id.textView2));

		// This spells the portal differently from homePage(), so the startsWith check below can
		// only pass if the next start asked this saved value.
		String saved = "http://localhost:" + Host.portal.port() + "/iptv/";
		((EditText) setup.findViewById(R.id.editText1)).setText(saved);
		((EditText) setup.findViewById(R.id.editText3)).setText("http://127.0.0.1:1/second/");
		setup.findViewById(R.id.button1).performClick();
		assertTrue(setup.isFinishing());
		// The two fields are stored under home_page and home_page2 in the preferences read through
		// Host.data().
		assertEquals(saved, Host.data().getString("home_page", null));
		assertEquals("http://127.0.0.1:1/second/", Host.data().getString("home_page2", null));

		// The next start asks the saved address: the portal answers with addresses on the host asked.
		ValidateActivity start = Robolectric.buildActivity(ValidateActivity.class).setup().get();
		assertEquals(VideoInfoActivity.class.getName(), Host.next(start).getComponent().getClassName());
		assertTrue(ValidateActivity.tv.checkrunurl, ValidateActivity.tv.checkrunurl.startsWith(saved));
	}

	@Test
	public void enterOnSaveStoresAndCancelLeavesTheAddresses() throws Exception {
		Activity player = Host.player("00:00:00:00:00:02");
		SetupActivity setup = open(player);
		((EditText) setup.findViewById(R.id.editText1)).setText("http://a.example/iptv/");
		((EditText) setup.findViewById(R.id.editText3)).setText("http://b.example/iptv/");
		// An Enter key-down sent to the save button must act like a click and also close the
		// screen.
		setup.findViewById(R.id.button1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(setup.isFinishing());
		assertEquals("http://a.example/iptv/", Host.data().getString("home_page", null));
		assertEquals("http://b.example/iptv/", Host.data().getString("home_page2", null));

		setup = open(player);
		assertEquals("http://a.example/iptv/", text(setup, R.id.editText1));
		((EditText) setup.findViewById(R.id.editText1)).setText("http://c.example/iptv/");
		// Cancel closes the screen too, but the edit made to the first field must not reach the
		// stored addresses.
		setup.findViewById(R.id.button2).performClick();
		assertTrue(setup.isFinishing());
		assertEquals("http://a.example/iptv/", Host.data().getString("home_page", null));
		assertEquals("http://b.example/iptv/", Host.data().getString("home_page2", null));
	}

	/** Opens the settings screen through the player's options menu (item 1). */
	private static SetupActivity open(Activity player) {
		return Robolectric.buildActivity(SetupActivity.class, Host.menu(player, 1)).setup().get();
	}
}
