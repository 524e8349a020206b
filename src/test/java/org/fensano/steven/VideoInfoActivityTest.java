package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * VideoInfoActivity (device :02), started through the program: jobs 2-9 of JOBS.md. Its steps are shared
 * with VideoSoftActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoActivityTest {
	private static final String MAC = "00:00:00:00:00:02";

	@Test
	public void startPlaysTheSavedChannelWithBannerClockAndMarkedGuide() throws Exception {
		Host.app().getSharedPreferences("myconfig123", Context.MODE_PRIVATE).edit().putString("current_id", "0").commit();
		Activity a = start(MAC, stream(0));
		assertEquals("000  综合频道", text(a, R.id.text6));
		assertOnAirInBanner(a, 0);
		assertEquals(UpdateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		Host.run(1000);

		key(a, KeyEvent.KEYCODE_ENTER);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getSelectedItemPosition());
		assertEquals(onAir(0), markedGuideRow(a, 0));
		String clock = text(a, R.id.time_hour);
		assertTrue(clock, clock.equals(hhmm(0)) || clock.equals(hhmm(-1)));
	}

	@Test
	public void listOpensOnEnterOrTouchShowsRowGuidePlaysClickedRowAndSwitchesCategories() throws Exception {
		Activity a = start(MAC, stream(1));
		ListView list = a.findViewById(R.id.listView);
		touch(a);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		assertEquals(1, list.getSelectedItemPosition());
		for (int i = 0; i < 5; i++)
			key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("006", rowId(list, list.getSelectedItemPosition()));
		until(() -> guideRows(a).equals(Arrays.asList("#" + a.getString(R.string.video_text6))));

		list.performItemClick(list.getChildAt(0), 0, 0);
		plays(a, stream(0));
		assertFalse(a.findViewById(R.id.linearLayout1).isShown());

		ValidateActivity.collecter.open();
		ValidateActivity.collecter.inserDataNoreRepeat("3.png", "3", "电影频道");
		ValidateActivity.collecter.close();
		key(a, KeyEvent.KEYCODE_ENTER);
		key(a, KeyEvent.KEYCODE_PAGE_DOWN);
		assertTrue(text(a, R.id.textView_list_title).startsWith("收藏"));
		assertEquals(Arrays.asList("3"), rowIds(list));
		key(a, KeyEvent.KEYCODE_PAGE_DOWN);
		assertEquals(Arrays.asList("000", "001", "006"), rowIds(list));
		key(a, KeyEvent.KEYCODE_PAGE_UP);
		key(a, KeyEvent.KEYCODE_PAGE_UP);
		assertEquals(8, list.getCount());
	}

	@Test
	public void typedNumberPlaysAfterTwoSecondsAndAnUnknownOneIsRefusedAndCleared() throws Exception {
		Activity a = start(MAC, stream(1));
		key(a, KeyEvent.KEYCODE_0);
		key(a, KeyEvent.KEYCODE_9);
		assertEquals(a.getString(R.string.video_text7), ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.numLayout).isShown());
		Host.run(2500);
		assertEquals(stream(1), path(a));

		key(a, KeyEvent.KEYCODE_0);
		assertEquals(a.getString(R.string.video_text8) + "0", text(a, R.id.numView));
		Host.run(1500);
		assertEquals(stream(1), path(a));
		Host.run(600);
		plays(a, stream(0));
		assertFalse(a.findViewById(R.id.numLayout).isShown());
	}

	@Test
	public void upDownShowTheNextChannelAndSwitchWrappingLeftRightSetTheVolume() throws Exception {
		Activity a = start(MAC, stream(1));
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(a.findViewById(R.id.updownLayout).isShown());
		assertEquals("002  体育频道", text(a, R.id.updownView));
		plays(a, "rtsp://127.0.0.1:8554/sport");
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("000  综合频道", text(a, R.id.updownView));
		plays(a, stream(0));
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("007  纪录频道", text(a, R.id.updownView));

		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void eachKindOfAddressReachesItsPlayer() throws Exception {
		Activity a = start(MAC, stream(1));
		int sent = Host.p2p.commands().size();
		number(a, 3);
		plays(a, "http://127.0.0.1:9906/3.ts");
		assertTrue(Host.p2p.commands().subList(sent, Host.p2p.commands().size())
				.contains("switch_chan id=3 server=127.0.0.1:9906 link=hl1 userid=" + MAC));

		number(a, 5);
		plays(a, "http://127.0.0.1:8084/video.ts");
		File playlist = new File(a.getFilesDir(), "playlist.m3u8");
		assertTrue(new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8)
				.contains("\nhttp://127.0.0.1:8084/video.ts\n"));

		number(a, 6);
		plays(a, playlist.getPath());
		Host.run(600);
		assertEquals(a.getString(R.string.video_text6), text(a, R.id.text2));
		assertEquals(a.getString(R.string.video_text6), text(a, R.id.text7));
	}

	@Test
	public void backClosesEachOverlayThenAsksAndQuittingReportsTheExit() throws Exception {
		Activity a = start(MAC, stream(1));
		key(a, KeyEvent.KEYCODE_ENTER);
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.findViewById(R.id.linearLayout1).isShown());
		key(a, KeyEvent.KEYCODE_1);
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.findViewById(R.id.numLayout).isShown());
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.findViewById(R.id.updownLayout).isShown());
		assertFalse(a.isFinishing());

		key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.video_text9), shadowOf(ask).getTitle().toString());
		int reports = Host.portal.reports().size();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.portal.reports().subList(reports, Host.portal.reports().size()).contains("exit mac=" + MAC));
		assertTrue(a.isFinishing());
	}

	@Test
	public void reportsThePlayingChannelToThePortalAfterCheckruntimes() throws Exception {
		start(MAC, stream(1));
		int reports = Host.portal.reports().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
		assertFalse(Host.portal.reports().subList(reports, Host.portal.reports().size()).contains("check mac=" + MAC + " chid=1"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(Host.portal.reports().subList(reports, Host.portal.reports().size()).contains("check mac=" + MAC + " chid=1"));
	}

	@Test
	public void menuOpensFavouritesWithTheChannelSettingsAndUpdate() throws Exception {
		Activity a = start(MAC, stream(1));
		Intent favourites = menu(a, R.string.collect);
		assertEquals(CollectActivity.class.getName(), favourites.getComponent().getClassName());
		assertEquals("1", favourites.getStringExtra("id"));
		assertEquals(SetupActivity.class.getName(), menu(a, R.string.tip_text5).getComponent().getClassName());
		assertEquals(UpdateActivity.class.getName(), menu(a, R.string.tip_text6).getComponent().getClassName());
	}

	// ---- shared steps

	/** Starts the player for this device and waits until it plays the expected address. */
	static Activity start(String mac, String plays) throws Exception {
		Activity a = Host.player(mac);
		plays(a, plays);
		return a;
	}

	/** Waits until the VideoView has been given this address. */
	static void plays(Activity a, String address) throws InterruptedException {
		until(() -> address.equals(path(a)));
	}

	static String stream(int id) throws Exception {
		Host.servers();
		return Host.portal.homePage() + "stream/" + id + ".ts";
	}

	static String path(Activity a) {
		return shadowOf((android.widget.VideoView) a.findViewById(R.id.videoView)).getVideoPath();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void touch(Activity a) {
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Types a one-digit channel number and lets its 2 s pass. */
	static void number(Activity a, int id) throws InterruptedException {
		key(a, KeyEvent.KEYCODE_0 + id);
		Host.run(2100);
	}

	/** Waits (up to 10 s, time passing on the main looper as in reality) until the condition holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The menu entry with this title, selected as a user would; returns the screen it opens. */
	static Intent menu(Activity a, int title) {
		while (shadowOf(a).getNextStartedActivity() != null)
			;
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(a.getString(title)))
				a.onOptionsItemSelected(item);
		}
		return shadowOf(a).getNextStartedActivity();
	}

	static String rowId(ListView list, int position) {
		return (String) ((Map<?, ?>) list.getItemAtPosition(position)).get("ItemId");
	}

	static List<String> rowIds(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			ids.add(rowId(list, i));
		return ids;
	}

	/** "time#name" of each row of the guide list. */
	static List<String> guideRows(Activity a) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = ((ListView) a.findViewById(R.id.preview_listView)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			rows.add(row.get("PreviewTime") + "#" + row.get("PreviewText"));
		}
		return rows;
	}

	/** Waits for the guide page that holds the programme on air, then gives the row the adapter marks. */
	static String markedGuideRow(Activity a, int channel) throws InterruptedException {
		until(() -> guideRows(a).contains(onAir(channel)));
		ListView guide = a.findViewById(R.id.preview_listView);
		String marked = null;
		for (int i = 0; i < guide.getAdapter().getCount(); i++) {
			View row = guide.getAdapter().getView(i, null, guide);
			if (row.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) row.getBackground()).getColor() != Color.TRANSPARENT) {
				assertEquals(null, marked);
				marked = guideRows(a).get(i);
			}
		}
		return marked;
	}

	/** The banner shows the programme on air beside another one of the channel's guide. */
	static void assertOnAirInBanner(Activity a, int channel) throws Exception {
		List<String> names = new ArrayList<String>();
		for (String entry : guide(channel))
			names.add(entry.split("#")[1]);
		String onAir = onAir(channel).split("#")[1];
		String t2 = text(a, R.id.text2), t7 = text(a, R.id.text7);
		assertTrue(t2 + " / " + t7, t2.equals(onAir) || t7.equals(onAir));
		assertTrue(t2 + " / " + t7, names.contains(t2) && names.contains(t7) && !t2.equals(t7));
	}

	/** "HH:mm#name" of each entry of the portal's guide for this channel. */
	static List<String> guide(int channel) throws Exception {
		String xml = new String(Files.readAllBytes(new File("stubs/server/data/epg/" + channel + ".xml").toPath()),
				StandardCharsets.UTF_8);
		List<String> entries = new ArrayList<String>();
		Matcher m = Pattern.compile("time=\"([^\"]*)\" name=\"([^\"]*)\"").matcher(xml);
		while (m.find())
			entries.add(m.group(1) + "#" + m.group(2));
		return entries;
	}

	/** The entry of the channel's guide that started last before now. */
	static String onAir(int channel) {
		try {
			String now = hhmm(0), last = null;
			for (String entry : guide(channel))
				if (entry.substring(0, 5).compareTo(now) <= 0)
					last = entry;
			return last;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String hhmm(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
}
