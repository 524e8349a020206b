/*
 * Drives the video player activity under Robolectric, starting each test with Host.start for a MAC
 * and a stream and steering it with key presses, menu clicks and lifecycle calls. Each test then
 * checks views, the played path, commands recorded by the P2P engine stub and reports recorded by
 * the portal stub. Preferences written through Host.config before a start, and the single LibVLC
 * from Util, are the state that the activity and the assertions share.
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
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Util;

@RunWith(RobolectricTestRunner.class)
public class VideoTypesActivityTest {
	/**
	 * Passed to Host.start and expected back verbatim in the userid of P2P commands and the mac of
	 * portal reports.
	 */
	private static final String MAC = "00:00:00:00:00:04";

	@Test
	public void startPlaysTheSavedChannelWithItsBanner() throws Exception {
		// Written before Host.start so the activity finds a saved channel id of 0 when it
		// launches.
		Host.config().edit().putString("current_id", "0").commit();
		VideoTypesActivity a = Host.start(MAC, stream(0));
		Host.run(1000);
		assertEquals("000  综合频道", text(a, R.id.text6));
		Host.assertOnAirInBanner(a, 0);
		// The hour part is built from the test's own clock, so at 09:41 the pattern is "09:\d\d"
		// and any two minute digits pass.
		assertTrue(text(a, R.id.time_hour).matches(new SimpleDateFormat("HH").format(new Date()) + ":\\d\\d"));
		assertEquals(ValidateActivity.tip_text8, text(a, R.id.text8)); // the portal's notice
		assertTrue(a.findViewById(R.id.text8).isShown());
	}

	@Test
	public void listOpensPlaysARowShowsItsGuideAndSwitchesCategories() throws Exception {
		VideoTypesActivity a = Host.start(MAC, stream(1));
		ListView list = Host.favouriteThenOpenList(a, "1/1");
		assertTrue(list.getChildCount() > 1); // the list is tall enough for its rows
		// The guide list fills after the channel list opens, so the check waits on its count
		// before comparing rows.
		until(() -> a.<ListView>findViewById(R.id.preview_listView).getCount() > 0);
		assertGuideOf(1, a.findViewById(R.id.preview_listView));

		Host.clickRowZeroThenTouch(a, list);
		key(a, KeyEvent.KEYCODE_DPAD_UP); // from the top row to the type tabs
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		// One step right from the first type shows a type holding only channel 004.
		assertEquals(List.of("004"), rowIds(list));
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(List.of("000", "001", "006"), rowIds(list));
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT); // wraps to the last type
		// Three steps left from the third type go past the first one and land on the last, whose
		// rows are 004, 005 and 006.
		assertEquals(List.of("004", "005", "006"), rowIds(list));
	}

	@Test
	public void numberKeysPlayTheTypedChannelAndAnUnknownNumberClears() throws Exception {
		VideoTypesActivity a = Host.start(MAC, stream(1));
		Host.assertTypedOneNineThenTwo(a);
	}

	@Test
	public void upDownZapWithABannerAndLeftRightSetTheVolume() throws Exception {
		Host.config().edit().putString("current_id", "0").commit();
		VideoTypesActivity a = Host.start(MAC, stream(0));

		Host.assertUpDownFromZero(a);
		Host.assertRightLeftSetTheVolume(a);
	}

	@Test
	public void eachAddressKindReachesItsPlayer() throws Exception {
		VideoTypesActivity a = Host.start(MAC, stream(1));
		// Only commands recorded after this count are compared, so earlier commands from starting
		// the activity don't disturb the lists.
		int sent = Host.p2p.commands().size();

		number(a, KeyEvent.KEYCODE_3);
		plays(a, "http://127.0.0.1:9906/3.ts");
		// Switching from the starting channel to p2p channel 3 sends switch_chan; compare the
		// start_chan expected for channel 4 below.
		assertEquals(List.of("switch_chan id=3 server=127.0.0.1:9906 link=hl1 userid=" + MAC), since(Host.p2p.commands(), sent));

		number(a, KeyEvent.KEYCODE_5); // rtmp: the relay's port
		plays(a, "http://127.0.0.1:8084/video.ts");
		// Leaving p2p channel 3 for channel 5 must stop it on the engine.
		assertTrue(since(Host.p2p.commands(), sent).contains("stop_chan id=3"));
		File playlist = new File(a.getFilesDir(), "playlist.m3u8");
		// The relay writes the channel's address into playlist.m3u8 under the app's files
		// directory.
		assertTrue(new String(Files.readAllBytes(playlist.toPath())).contains("http://127.0.0.1:8084/video.ts"));

		number(a, KeyEvent.KEYCODE_6); // udp: the relay's playlist
		plays(a, playlist.getPath());

		// Reset so the list below holds only what channel 4 sends.
		sent = Host.p2p.commands().size();
		number(a, KeyEvent.KEYCODE_4); // p2p after a non-p2p channel
		plays(a, "http://127.0.0.1:9906/4.ts");
		assertEquals(List.of("start_chan id=4 server=127.0.0.1:9906 link=hl1 userid=" + MAC), since(Host.p2p.commands(), sent));
	}

	@Test
	public void decodeThreeFromTheMenuRestartsThePlayerOnLibVlcThatOutlivesItsSurface() throws Exception {
		VideoTypesActivity a = Host.start(MAC, stream(1));

		// Later checks use the returned activity b, not a.
		Activity b = Host.decodeThreeRestarts(a, VideoTypesActivity.class);
		LibVLC vlc = Util.getLibVlcInstance();
		Host.run(600);
		assertFalse(b.findViewById(R.id.progressBar).isShown());
		// Right after the restart nothing is playing yet: no progress bar and no path.
		assertNull(path(b));

		number(b, KeyEvent.KEYCODE_5);
		// Polls until the first media entry of the shared LibVLC is channel 5's relay address.
		until(() -> "http://127.0.0.1:8084/video.ts".equals(vlc.getMediaList().get(0).getLocation()));
		assertTrue(vlc.isPlaying());

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) b.findViewById(R.id.videoView)).getFakeSurfaceHolder();
		// Only callbacks whose class name starts with the activity's class name, its own or its
		// nested classes, get the destroy and change, so other registered callbacks are left
		// alone.
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			if (c.getClass().getName().startsWith(VideoTypesActivity.class.getName())) {
				c.surfaceDestroyed(holder); // e.g. sent to the background and back
				c.surfaceChanged(holder, PixelFormat.RGBX_8888, 1280, 720);
			}
		// Playback must still be on after the surface was destroyed and changed to 1280x720.
		assertTrue(vlc.isPlaying());
	}

	@Test
	public void closedPlayerSendsNoMoreChecks() throws Exception {
		ActivityController<VideoTypesActivity> c = Host.playerController(MAC);
		plays(c.get(), stream(1));
		c.pause().stop().destroy();
		// Counted after destroy, so only reports that arrive later are searched.
		int reports = Host.portal.reports().size();
		// Idles 61000 so that a check due within that time would have been recorded.
		Host.idle(61000);
		assertFalse(since(Host.portal.reports(), reports).contains("check mac=" + MAC + " chid=1"));
	}

	@Test
	public void backClosesTheOverlayThenQuitReportsTheExit() throws Exception {
		VideoTypesActivity a = Host.start(MAC, stream(1));
		Host.assertBackClosesThenQuitExits(a, MAC);
	}

	@Test
	public void checkReportCarriesTheChannelAndFinishClosesTheApp() throws Exception {
		// A MAC of its own, so the check report Host looks for comes from this device only.
		String mac = "00:11:22:33:44:ff";
		VideoTypesActivity a = Host.start(mac, stream(1));
		Host.assertCheckThenFinish(mac);
	}

	@Test
	public void menusOpenTheirScreensAndTheBoxPadChoiceRules() throws Exception {
		VideoTypesActivity a = Host.start(MAC, stream(1));
		Host.assertMenuItemsOpenTheirScreens(a);

		shadowOf(a).clickMenuItem(4);
		// In the dialog opened by menu item 4, RadioDecode2 must store stbtype "pad" and make
		// Host.player give the pad activity.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.RadioDecode2).performClick();
		assertEquals("pad", Host.data().getString("stbtype", null));
		assertTrue(Host.player(MAC) instanceof VideoPadActivity);
	}

	// --- helpers

	/** Every row of the guide list is an entry of this channel's guide. */
	private static void assertGuideOf(int id, ListView guide) {
		// Keys are "time#name", so a guide entry at "20:00" named "News" becomes "20:00#News".
		List<String> entries = new ArrayList<String>();
		for (PreviewInfo p : ValidateActivity.preIns.getResult(id))
			entries.add(p.getTime() + "#" + p.getName());
		// Each row needs only a matching entry: order and repeats are not checked, and an empty
		// list passes, which is why the caller waits for rows first.
		for (int i = 0; i < guide.getCount(); i++) {
			HashMap<?, ?> row = (HashMap<?, ?>) guide.getAdapter().getItem(i);
			assertTrue(entries.contains(row.get("PreviewTime") + "#" + row.get("PreviewText")));
		}
	}
}
