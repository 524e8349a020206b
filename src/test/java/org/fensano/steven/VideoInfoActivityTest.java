/*
 * Drives the info-style player through Robolectric for one device id, pressing keys, touching and
 * clicking, then checking views, the played stream, the recorded portal lines and requests to the
 * engine port. Most tests start on stream 1 through Host.start and hand the checks to shared Host
 * assertions that the soft player's test also uses. The rest work directly on the channel list,
 * the guide list kept in ValidateActivity, the quit dialog and a local HTTP server. Waits through
 * Host.run and Host.idle sit between steps so that delayed switches and periodic reports can
 * happen before they are checked.
 */
package org.fensano.steven;

import static org.fensano.steven.Host.guideRows;
import static org.fensano.steven.Host.idle;
import static org.fensano.steven.Host.key;
import static org.fensano.steven.Host.plays;
import static org.fensano.steven.Host.rowId;
import static org.fensano.steven.Host.rowIds;
import static org.fensano.steven.Host.since;
import static org.fensano.steven.Host.start;
import static org.fensano.steven.Host.stream;
import static org.fensano.steven.Host.text;
import static org.fensano.steven.Host.touch;
import static org.fensano.steven.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.P2pEngine;

/** VideoInfoActivity (device :02), started through the program: jobs 2-9 of JOBS.md. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoActivityTest {
	/**
	 * Device id the player is started for; the exit and check lines looked for in the portal's
	 * reports carry it.
	 */
	private static final String MAC = "00:00:00:00:00:02";

	/**
	 * After a second's run, Enter must list channel zero through the shared assertion, and the
	 * list's height must be the screen height recorded by ValidateActivity less 80, e.g. 640 on a
	 * 720-pixel screen.
	 */
	@Test
	public void startPlaysTheSavedChannelWithBannerClockMarkedGuideAndAFullHeightList() throws Exception {
		Activity a = Host.startOnChannelZero(MAC);
		Host.run(1000);

		Host.assertEnterListsChannelZero(a);
		assertEquals(ValidateActivity.screenHeight - 80, a.findViewById(R.id.listView).getLayoutParams().height);
	}

	/**
	 * The guide for entry 2 is rewritten with three rows, so after one Up press the banner must
	 * show the middle row as on air in text2 and the last row as next in text7.
	 */
	@Test
	public void aSwitchShowsTheProgrammeOnAirThenTheNextOne() throws Exception {
		Activity a = start(MAC, stream(1));
		// Clearing and refilling this list sets exactly the guide rows the banner is checked
		// against, whatever was loaded before.
		List<PreviewInfo> guide = ValidateActivity.preIns.getResult(2);
		guide.clear();
		guide.add(new PreviewInfo("00:00", "早间"));
		// This row's time from Host.hhmm(0) lies between the 00:00 row and the 24:00 row, which
		// makes it the programme on air.
		guide.add(new PreviewInfo(Host.hhmm(0), "正在播出"));
		guide.add(new PreviewInfo("24:00", "深夜")); // after now, at any hour

		// The 600 ms run gives the banner time to fill from the edited guide after the switch.
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		Host.run(600);
		assertEquals("正在播出", text(a, R.id.text2));
		assertEquals("深夜", text(a, R.id.text7));
	}

	/**
	 * A touch opens the list on the playing row, Down presses reach row 006 with its single guide
	 * line, a click on row 0 plays stream 0 and hides the list, and the page keys step through the
	 * categories.
	 */
	@Test
	public void listOpensOnEnterOrTouchShowsRowGuidePlaysClickedRowAndSwitchesCategories() throws Exception {
		Activity a = start(MAC, stream(1));
		ListView list = a.findViewById(R.id.listView);
		touch(a);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		assertEquals(1, list.getSelectedItemPosition());
		// Five presses from position 1 reach position 6, whose id must read 006.
		for (int i = 0; i < 5; i++)
			key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("006", rowId(list, list.getSelectedItemPosition()));
		// until keeps polling because the row's guide arrives later; the expected single line is
		// the video_text6 string with a leading '#'.
		until(() -> guideRows(a).equals(Arrays.asList("#" + a.getString(R.string.video_text6))));

		list.performItemClick(list.getChildAt(0), 0, 0);
		plays(a, stream(0));
		assertFalse(a.findViewById(R.id.linearLayout1).isShown());

		// The store is opened and closed around the insert, so the favourites category holds one
		// row with id 3 when the list reopens.
		ValidateActivity.collecter.open();
		ValidateActivity.collecter.insertDataNoRepeat("3.png", "3", "电影频道");
		ValidateActivity.collecter.close();
		key(a, KeyEvent.KEYCODE_ENTER);
		key(a, KeyEvent.KEYCODE_PAGE_DOWN);
		assertTrue(text(a, R.id.textView_list_title).startsWith("收藏"));
		assertEquals(Arrays.asList("3"), rowIds(list));
		key(a, KeyEvent.KEYCODE_PAGE_DOWN);
		assertEquals(Arrays.asList("000", "001", "006"), rowIds(list));
		// Two Page Up presses go back through favourites to the category the list opened on, which
		// has 8 rows.
		key(a, KeyEvent.KEYCODE_PAGE_UP);
		key(a, KeyEvent.KEYCODE_PAGE_UP);
		assertEquals(8, list.getCount());
	}

	@Test
	public void typedNumberPlaysAfterTwoSecondsAndAnUnknownOneIsRefusedAndCleared() throws Exception {
		Host.assertTypedZeroNineThenZero(start(MAC, stream(1)));
	}

	@Test
	public void upDownShowTheNextChannelAndSwitchWrappingLeftRightSetTheVolume() throws Exception {
		Activity a = start(MAC, stream(1));
		Host.assertUpDownFromOne(a);
		Host.assertRightLeftSetTheVolume(a);
	}

	@Test
	public void eachKindOfAddressReachesItsPlayer() throws Exception {
		Host.assertEachKindOfAddress(start(MAC, stream(1)), MAC);
	}

	/**
	 * Back closes each overlay first, so the activity finishes only after the quit dialog's
	 * positive button; then, with the player destroyed, 61 s of waiting must add no report at all.
	 */
	@Test
	public void backClosesEachOverlayThenAsksAndQuittingReportsTheExitAndStopsTheReports() throws Exception {
		// A controller, not a plain start, so the test can pause, stop and destroy the activity at
		// the end.
		ActivityController<VideoInfoActivity> player = Host.playerController(MAC);
		Activity a = player.get();
		plays(a, stream(1));
		Host.backClosesEachOverlay(a, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DPAD_UP);
		assertFalse(a.isFinishing());

		key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.video_text9), shadowOf(ask).getTitle().toString());
		// Counting reports before the click lets since() look only at lines added by quitting.
		int reports = Host.portal.reports().size();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, including the exit report.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(since(Host.portal.reports(), reports).contains("exit mac=" + MAC));
		assertTrue(a.isFinishing());

		player.pause().stop().destroy();
		reports = Host.portal.reports().size();
		// 61 s is longer than the 60 s after which a check falls due in the pad test, so any timer
		// still running would add a line here.
		idle(61000);
		assertEquals(List.of(), since(Host.portal.reports(), reports));
	}

	/**
	 * With the stream paused, the player asks the engine port for a speed; this server answers
	 * every request with one line that has no value, and the speed text must stay as it was.
	 */
	@Test
	public void aSpeedReplyWithoutItsValueIsPassedOver() throws Exception {
		Activity a = start(MAC, stream(1));
		String shown = text(a, R.id.video_speed);
		AtomicInteger asked = new AtomicInteger();
		// The shared engine is stopped first so this server can bind the same loopback port 9906.
		Host.p2p.stop();
		HttpServer engine = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9906), 0);
		engine.createContext("/", ex -> {
			byte[] reply = "no such channel\n".getBytes(StandardCharsets.UTF_8);
			asked.incrementAndGet();
			// The length sent is the byte count of the UTF-8 reply, 16 here, so the client reads
			// the whole line.
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		engine.start();
		try {
			((android.widget.VideoView) a.findViewById(R.id.videoView)).pause(); // the stream stalls
			Host.run(5000);
			// At least two requests in 5 s shows the asking repeats and goes on past a reply it
			// cannot use.
			assertTrue(asked.get() >= 2);
			assertEquals(shown, text(a, R.id.video_speed));
		} finally {
			engine.stop(0);
			Host.p2p = P2pEngine.start(9906);
		}
	}

	@Test
	public void reportsThePlayingChannelToThePortalAfterCheckruntimes() throws Exception {
		start(MAC, stream(1));
		Host.assertCheckAfterCheckruntimes(MAC);
	}

	@Test
	public void menuOpensFavouritesWithTheChannelSettingsAndUpdate() throws Exception {
		Activity a = start(MAC, stream(1));
		Host.assertMenuOpensFavouritesSettingsAndUpdate(a);
	}
}
