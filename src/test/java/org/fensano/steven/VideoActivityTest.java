/*
 * Drives VideoActivity for one device through key presses, touches and clicks. It checks the
 * played address, the banner, the channel list with its guide, number entry, volume, the quit
 * dialog and the periodic report to the portal. clockAt shifts the default time zone to fix which
 * programme is on air, and the zone saved at construction is restored after each test. started()
 * returns only once the video view has a path, and later checks wait with settle or until because
 * channel switches are delayed.
 */
package org.fensano.steven;

import static org.fensano.steven.Host.idle;
import static org.fensano.steven.Host.key;
import static org.fensano.steven.Host.number;
import static org.fensano.steven.Host.path;
import static org.fensano.steven.Host.settle;
import static org.fensano.steven.Host.since;
import static org.fensano.steven.Host.text;
import static org.fensano.steven.Host.touch;
import static org.fensano.steven.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** VideoActivity (device 00:00:00:00:00:00), started through the program against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	private static final String MAC = "00:00:00:00:00:00";
	/**
	 * Captured when the test instance is built, before any clockAt call, so restoreClock can put
	 * the real zone back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreClock() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void startPlaysTheSavedChannelWithItsBanner() throws Exception {
		// 08:30 falls inside the 08:00 programme of channel 0's guide.
		clockAt(8, 30);
		// Replaces the default channel 1 with channel 0 through current_id in the config
		// preferences.
		saved("0");
		VideoActivity a = started();
		assertEquals("http://127.0.0.1:" + Host.portal.port() + "/iptv/stream/0.ts", path(a));
		assertEquals("000  综合频道", text(a, R.id.text6));
		// 0.xml: 08:00 健康之路 is on air, 09:00 生活百科 comes next
		assertEquals("健康之路", text(a, R.id.text2));
		assertEquals("生活百科", text(a, R.id.text7));
		idle(1000);
		// Only the hour and the tens digit of the minute are checked, so the second of idling
		// cannot make this fail.
		assertTrue(text(a, R.id.time_hour), text(a, R.id.time_hour).startsWith("08:3"));
	}

	@Test
	public void enterOrTouchOpensTheListWhoseRowsPlayAndWhoseCategoriesTurn() throws Exception {
		clockAt(8, 30);
		VideoActivity a = started();
		key(a, KeyEvent.KEYCODE_ENTER);
		ListView list = a.findViewById(R.id.listView);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		assertEquals(8, list.getCount());
		assertEquals(1, list.getSelectedItemPosition());
		assertEquals("全部频道", text(a, R.id.textView_list_title));
		// the selected row's guide, from its first page (08:00 is on it)
		ListView guide = a.findViewById(R.id.preview_listView);
		settle(() -> guide.getCount() > 0);
		assertEquals(24, guide.getCount());
		// Two right presses move the list two categories on, to one holding three channels.
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("新闻", text(a, R.id.textView_list_title));
		assertEquals(3, list.getCount());
		// Clicking row 0 of that category closes the list and plays that row's channel.
		list.performItemClick(null, 0, 0);
		assertFalse(a.findViewById(R.id.linearLayout1).isShown());
		settle(() -> path(a).endsWith("/stream/0.ts"));
		assertTrue(path(a), path(a).endsWith("/iptv/stream/0.ts"));
		touch(a);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
	}

	@Test
	public void aTypedNumberPlaysAfterTwoSecondsAndAnUnknownOneIsRefused() throws Exception {
		VideoActivity a = started();
		key(a, KeyEvent.KEYCODE_0);
		assertTrue(a.findViewById(R.id.numLayout).isShown());
		assertEquals("输入序号：0", text(a, R.id.numView));
		// At 1900 ms the typed number has not taken effect and channel 1 still plays, and after
		// another 100 ms the switch to channel 0 follows.
		idle(1900);
		assertTrue(path(a).endsWith("/stream/1.ts"));
		idle(100);
		settle(() -> path(a).endsWith("/stream/0.ts"));
		assertTrue(path(a), path(a).endsWith("/stream/0.ts"));
		assertFalse(a.findViewById(R.id.numLayout).isShown());
		// 9 has no channel, so the refusal toast appears at once and the entry field is cleared
		// without waiting out the two seconds.
		key(a, KeyEvent.KEYCODE_9);
		assertEquals("没有该序号", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.numLayout).isShown());
		assertEquals("", text(a, R.id.numView));
	}

	@Test
	public void upAndDownSwitchChannelWithABannerAndLeftRightSetTheVolume() throws Exception {
		VideoActivity a = started();
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(a.findViewById(R.id.updownLayout).isShown());
		assertEquals("002  体育频道", text(a, R.id.updownView));
		settle(() -> "rtsp://127.0.0.1:8554/sport".equals(path(a)));
		assertEquals("rtsp://127.0.0.1:8554/sport", path(a));
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("001  新闻频道", text(a, R.id.updownView));
		settle(() -> path(a).endsWith("/stream/1.ts"));
		assertTrue(path(a), path(a).endsWith("/stream/1.ts"));
		Host.assertRightLeftSetTheVolume(a);
	}

	@Test
	public void aChannelChosenWhileThePreviousSwitchRunsIsThePlayedOne() throws Exception {
		VideoActivity a = started();
		key(a, KeyEvent.KEYCODE_DPAD_DOWN); // 002, switched 200 ms later
		// The second press lands while the switch to 002 is still running, and the later choice
		// 003 must be the one that ends up playing.
		Host.keyWhileTheLastSwitchRuns(a, KeyEvent.KEYCODE_DPAD_DOWN); // 003
		assertEquals("003  电影频道", text(a, R.id.updownView));
		until(() -> "http://127.0.0.1:9906/3.ts".equals(path(a)));
	}

	@Test
	public void p2pAndRelayedAddressesReachThePlayerThroughTheirEngines() throws Exception {
		VideoActivity a = started();
		File playlist = Host.assertP2pAndRtmp(a, MAC, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_5);
		number(a, KeyEvent.KEYCODE_6);
		settle(() -> playlist.getPath().equals(path(a)));
		assertEquals(playlist.getPath(), path(a));
	}

	@Test
	public void backClosesTheOpenOverlayElseQuitsAndCallsTheExitAddress() throws Exception {
		VideoActivity a = started();
		Host.backClosesEachOverlay(a, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_DOWN);
		// Closing the overlays with back presses must not have shown the quit dialog yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出直播？", shadowOf(quit).getTitle().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// Confirming quit must send an exit report carrying the MAC to the portal, and 100 ms of
		// idling lets the request arrive.
		assertTrue(Host.portal.reports().contains("exit mac=" + MAC));
		assertTrue(a.isFinishing());
	}

	@Test
	public void theChannelIsReportedToThePortalEveryCheckInterval() throws Exception {
		started();
		List<String> reports = Host.portal.reports();
		int before = reports.size();
		// No check report may arrive by 59 s while one must follow by 60 s, which puts the
		// interval between the two.
		idle(59000);
		assertFalse(since(reports, before).contains("check mac=" + MAC + " chid=1"));
		idle(1000);
		Host.until(() -> since(reports, before).contains("check mac=" + MAC + " chid=1"));
	}

	@Test
	public void menusOpenSettingsAndUpdate() throws Exception {
		VideoActivity a = started();
		Host.assertMenuOpensSettingsAndUpdate(a);
	}

	@Test
	public void startsBeforeTheDaysFirstProgramme() throws Exception {
		// 05:30 comes before the guide's first programme at 06:00.
		clockAt(5, 30);
		File guide = File.createTempFile("guide", ".xml");
		guide.deleteOnExit();
		Files.write(guide.toPath(), ("<guide><item time=\"06:00\" name=\"早间新闻\"/>"
				+ "<item time=\"07:00\" name=\"朝闻天下\"/></guide>").getBytes(StandardCharsets.UTF_8));
		Host.servers();
		Intent start = Host.next(Host.validate(Host.portal.homePage(), MAC));
		// Replacing guide slot 1 after validation but before the player is built makes the player
		// use this two-item guide for channel 1.
		ValidateActivity.preIns.load(1, guide.toURI().toString());
		VideoActivity a = Robolectric.buildActivity(VideoActivity.class, start).setup().get();
		settle(() -> path(a) != null);
		assertTrue(path(a), path(a).endsWith("/stream/1.ts"));
		// Before the first programme, the banner shows the guide's first entry rather than
		// nothing.
		assertEquals("早间新闻", text(a, R.id.text2));
		key(a, KeyEvent.KEYCODE_ENTER);
		ListView guideList = a.findViewById(R.id.preview_listView);
		settle(() -> guideList.getCount() > 0);
		assertEquals(2, guideList.getCount());
	}

	/** The player on its saved channel (default 1), once it plays. */
	private static VideoActivity started() throws Exception {
		VideoActivity a = Host.player(MAC);
		settle(() -> path(a) != null);
		return a;
	}

	private static void saved(String id) {
		Host.config().edit().putString("current_id", id).commit();
	}

	/** Sets the default time zone so that the wall clock now reads h:m. */
	private static void clockAt(int h, int m) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
		// If UTC reads 23:10 and h:m is 08:30, now is 1390 and floorMod(510 - 1390, 1440) is 560,
		// an offset of 9 h 20 min that puts local time at 08:30.
		int offset = Math.floorMod(h * 60 + m - now, 24 * 60);
		TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "test"));
	}
}
