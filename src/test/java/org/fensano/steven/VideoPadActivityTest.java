/*
 * Tests the pad player, which is reached by saving "pad" as stbtype before Host.player starts the
 * program for a device id. Each test starts it through start or controller, waits with plays for
 * the first stream, then drives keys, menus or the controller. It checks the played path, view
 * texts, the p2p engine's command log, LibVLC's media list and the portal's check requests.
 * controller lets the thread test end the activity and then show that no further check arrives,
 * and answerLate gives it a socket server that records request lines and replies 3 s late.
 */
package org.fensano.steven;

import static org.fensano.steven.Host.key;
import static org.fensano.steven.Host.number;
import static org.fensano.steven.Host.path;
import static org.fensano.steven.Host.plays;
import static org.fensano.steven.Host.rowIds;
import static org.fensano.steven.Host.since;
import static org.fensano.steven.Host.stream;
import static org.fensano.steven.Host.text;
import static org.fensano.steven.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Util;

@RunWith(RobolectricTestRunner.class)
public class VideoPadActivityTest {
	/**
	 * Device id sent as userid in the p2p switch commands checked below.
	 */
	private static final String MAC = "00:00:00:00:00:05";

	/**
	 * Saved current_id 0 makes the start play stream 0 under banner 000; the start must also turn
	 * on enable_iomx in the default preferences.
	 */
	@Test
	public void startPlaysTheSavedChannelWithItsBanner() throws Exception {
		Host.config().edit().putString("current_id", "0").commit();
		VideoPadActivity a = start(MAC);
		plays(a, stream(0));
		assertEquals("000  综合频道", text(a, R.id.text6));
		Host.assertOnAirInBanner(a, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("enable_iomx", false));
	}

	@Test
	public void listOpensPlaysARowAndSwitchesCategories() throws Exception {
		VideoPadActivity a = start(MAC);
		plays(a, stream(1));
		ListView list = Host.favouriteThenOpenList(a, "全部频道");

		Host.clickRowZeroThenTouch(a, list);
		// Right steps to favourites, which holds only 004, then to a three-row category; three
		// Left presses go back past the opening category and wrap to the last type, whose rows are
		// 004 to 006.
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("收藏", text(a, R.id.textView_list_title));
		assertEquals(List.of("004"), rowIds(list));
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(List.of("000", "001", "006"), rowIds(list));
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT); // wraps to the last type
		assertEquals("少儿", text(a, R.id.textView_list_title));
		assertEquals(List.of("004", "005", "006"), rowIds(list));
	}

	@Test
	public void numberKeysPlayTheTypedChannelAndAnUnknownNumberClears() throws Exception {
		VideoPadActivity a = start(MAC);
		plays(a, stream(1));
		Host.assertTypedOneNineThenTwo(a);
	}

	@Test
	public void upDownZapWithABannerAndLeftRightSetTheVolume() throws Exception {
		Host.config().edit().putString("current_id", "0").commit();
		VideoPadActivity a = start(MAC);
		plays(a, stream(0));

		Host.assertUpDownFromZero(a);
		Host.assertRightLeftSetTheVolume(a);
	}

	/**
	 * Each number key picks a channel whose address is handled differently; counting engine
	 * commands before a p2p key lets since() show exactly the one switch_chan line that key
	 * caused.
	 */
	@Test
	public void eachAddressKindReachesItsPlayer() throws Exception {
		VideoPadActivity a = start(MAC);
		plays(a, stream(1));
		int sent = Host.p2p.commands().size();

		// Channel 3 is p2p: the player plays the engine's local URL on port 9906, and the engine
		// receives the channel id, server and device id.
		number(a, KeyEvent.KEYCODE_3);
		plays(a, "http://127.0.0.1:9906/3.ts");
		assertEquals(List.of("switch_chan id=3 server=127.0.0.1:9906 link=hl1 userid=" + MAC), since(Host.p2p.commands(), sent));

		number(a, KeyEvent.KEYCODE_5); // rtmp: the relay's port
		// The relay's URL must also be written into playlist.m3u8 in the app's files directory.
		plays(a, "http://127.0.0.1:8084/video.ts");
		File playlist = new File(a.getFilesDir(), "playlist.m3u8");
		assertTrue(new String(Files.readAllBytes(playlist.toPath())).contains("http://127.0.0.1:8084/video.ts"));

		number(a, KeyEvent.KEYCODE_6); // udp: the relay's playlist
		// For udp the player is given the playlist file's path itself, not a URL.
		plays(a, playlist.getPath());

		// Counting again before key 4 shows that a second p2p channel sends its own switch, with
		// id 4.
		sent = Host.p2p.commands().size();
		number(a, KeyEvent.KEYCODE_4);
		plays(a, "http://127.0.0.1:9906/4.ts");
		assertEquals(List.of("switch_chan id=4 server=127.0.0.1:9906 link=hl1 userid=" + MAC), since(Host.p2p.commands(), sent));
	}

	/**
	 * After the restart through decodeThreeRestarts, addresses go to LibVLC, so Host.path stays
	 * null and the media list's first entry is checked instead.
	 */
	@Test
	public void decodeThreeFromTheMenuRestartsThePlayerOnLibVlc() throws Exception {
		VideoPadActivity a = start(MAC);
		plays(a, stream(1));

		Activity b = Host.decodeThreeRestarts(a, VideoPadActivity.class);
		LibVLC vlc = Util.getLibVlcInstance();
		Host.run(1100);
		assertFalse(b.findViewById(R.id.progressBar).isShown());
		assertNull(path(b));

		// The rtmp address must reach LibVLC unchanged, while the p2p one must become the engine's
		// local URL after a switch_chan command.
		number(b, KeyEvent.KEYCODE_5); // not p2p: the address as it is
		until(() -> "rtmp://127.0.0.1/live/x".equals(vlc.getMediaList().get(0).getLocation()));
		int sent = Host.p2p.commands().size();
		number(b, KeyEvent.KEYCODE_3); // p2p: through the engine
		until(() -> "http://127.0.0.1:9906/3.ts".equals(vlc.getMediaList().get(0).getLocation()));
		assertEquals(List.of("switch_chan id=3 server=127.0.0.1:9906 link=hl1 userid=" + MAC), since(Host.p2p.commands(), sent));
		assertTrue(vlc.isPlaying());
	}

	@Test
	public void backClosesTheOverlayThenQuitReportsTheExit() throws Exception {
		VideoPadActivity a = start(MAC);
		plays(a, stream(1));
		Host.assertBackClosesThenQuitExits(a, MAC);
	}

	@Test
	public void checkReportCarriesTheChannelAndFinishClosesTheApp() throws Exception {
		String mac = "00:11:22:33:44:ff";
		VideoPadActivity a = start(mac);
		plays(a, stream(1));
		Host.assertCheckThenFinish(mac);
	}

	/**
	 * A switch and a slow check must each cost the caller under 1.5 s of real time, and once the
	 * activity is destroyed, 61 s more must bring no second request to the late server.
	 */
	@Test
	public void switchesAndSlowChecksLeaveTheMainThreadFreeAndEndWithThePlayer() throws Exception {
		ActivityController<VideoPadActivity> c = controller(MAC);
		VideoPadActivity a = c.get();
		plays(a, stream(1));
		long t = System.currentTimeMillis();
		key(a, KeyEvent.KEYCODE_DPAD_DOWN); // stops channel 1 for channel 0
		// Under 1500 ms for the key press means stopping channel 1 does not hold up this thread.
		assertTrue(System.currentTimeMillis() - t < 1500);
		plays(a, stream(0));

		try (ServerSocket server = new ServerSocket(0)) {
			List<String> got = answerLate(server);
			// Pointing checkrunurl at the local server sends the next check there; its first line
			// must carry chid=0, the channel now playing.
			ValidateActivity.tv.checkrunurl = "http://127.0.0.1:" + server.getLocalPort() + "/check?mac=x";
			t = System.currentTimeMillis();
			Host.idle(60000); // the check is due; its server answers 3 s late
			// idle returns within 1.5 s although the reply takes 3 s, so the check is not waited
			// for on this thread.
			assertTrue(System.currentTimeMillis() - t < 1500);
			Host.settle(() -> got.size() == 1);
			assertTrue(got.get(0), got.get(0).contains("chid=0"));

			// After destroy, 61 s more plus 300 ms must leave the count at 1.
			c.pause().stop().destroy();
			Host.idle(61000);
			Host.run(300);
			assertEquals(1, got.size());
		}
	}

	/**
	 * Menu item 4 opens the box/pad choice; picking the first radio saves "box", and a fresh start
	 * then yields VideoTypesActivity.
	 */
	@Test
	public void menusOpenTheirScreensAndTheBoxPadChoiceRules() throws Exception {
		VideoPadActivity a = start(MAC);
		plays(a, stream(1));
		Host.assertMenuItemsOpenTheirScreens(a);

		shadowOf(a).clickMenuItem(4);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.RadioDecode1).performClick();
		assertEquals("box", Host.data().getString("stbtype", null));
		assertTrue(Host.player(MAC) instanceof VideoTypesActivity); // player.properties: live_panal 4
	}

	// --- helpers

	/** The pad player's controller, so a test can end it. */
	private static ActivityController<VideoPadActivity> controller(String mac) throws Exception {
		// stbtype is saved before the program starts, which is when it picks the player class.
		Host.data().edit().putString("stbtype", "pad").commit();
		return Host.playerController(mac);
	}

	/** Puts each request's first line, as it comes, into the list it returns; answers "ok" 3 s late. */
	private static List<String> answerLate(ServerSocket server) {
		// A CopyOnWriteArrayList, because the accept thread adds while the test thread reads size
		// and elements.
		List<String> got = new CopyOnWriteArrayList<String>();
		new Thread(() -> {
			try {
				// Loops until accept throws, which happens once the test's try-with-resources
				// closes the server.
				while (true) {
					Socket s = server.accept();
					got.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
					// Each reply gets its own thread, so one request's 3 s sleep does not hold up
					// accepting the next; the socket closes after the write.
					new Thread(() -> {
						try (Socket late = s) {
							Thread.sleep(3000);
							late.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nok\n".getBytes());
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (IOException e) { // closed
			}
		}).start();
		return got;
	}

	/** The pad player: "pad" saved as stbtype before the start. */
	private static <T extends Activity> T start(String mac) throws Exception {
		Host.data().edit().putString("stbtype", "pad").commit();
		T a = Host.player(mac);
		// Fails here if the saved stbtype did not select the pad player.
		assertTrue(a instanceof VideoPadActivity);
		return a;
	}
}
