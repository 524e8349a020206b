package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Util;

import stubs.P2pEngine;
import stubs.PortalServer;

/** Starts the stand-in servers once and runs the app from ValidateActivity on the host's main looper. */
class Host {
	static PortalServer portal;
	static P2pEngine p2p;

	static synchronized void servers() throws Exception {
		if (portal == null) {
			portal = PortalServer.start(0, new File("stubs/server/data"));
			p2p = P2pEngine.start(9906);
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The "data" preferences (home page, device id, stbtype). */
	static SharedPreferences data() {
		return app().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	/** The players' "myconfig123" preferences (current channel, decode). */
	static SharedPreferences config() {
		return app().getSharedPreferences("myconfig123", Context.MODE_PRIVATE);
	}

	/** Points the app at home (null: as set), as this device id, then starts ValidateActivity. */
	static ValidateActivity validate(String home, String mac) {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		if (home != null)
			data().edit().putString("home_page", home).putString("home_page2", home).commit();
		data().edit().putString("geminisetmac", mac).commit();
		return Robolectric.buildActivity(ValidateActivity.class).setup().get();
	}

	/** Runs the main looper until activity starts another one (or gives up after 20 s). */
	static Intent next(Activity activity) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(50);
		}
		return null;
	}

	/** The player the start opens for this device id, created from the start's own intent. */
	static <T extends Activity> T player(String mac) throws Exception {
		return Host.<T>playerController(mac).get();
	}

	/** As player, keeping the controller so that a test can end the player. */
	static <T extends Activity> ActivityController<T> playerController(String mac) throws Exception {
		servers();
		Intent intent = next(validate(portal.homePage(), mac));
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The player for this device id, once it plays the expected address. */
	static <T extends Activity> T start(String mac, String plays) throws Exception {
		T a = player(mac);
		plays(a, plays);
		return a;
	}

	/** Lets time pass on the main looper in steps, so worker threads can post back meanwhile. */
	static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Lets fake time pass on the main looper at once. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs what worker threads post (fake time stands still) until cond holds, for up to 10 s. */
	static void settle(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits (up to 10 s, time passing on the main looper as in reality) until the condition holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the VideoView has been given this address. */
	static void plays(Activity a, String address) throws InterruptedException {
		until(() -> address.equals(path(a)));
	}

	/** The portal's address of the http channel with this id. */
	static String stream(int id) throws Exception {
		servers();
		return portal.homePage() + "stream/" + id + ".ts";
	}

	/** The address handed to the player's VideoView. */
	static String path(Activity a) {
		return shadowOf((android.widget.VideoView) a.findViewById(R.id.videoView)).getVideoPath();
	}

	/** The text of this TextView. */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses and releases the key, then runs what it posted. */
	static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the key while the switch before it is held in its timer task (getSharedPreferences locks ContextImpl's class). */
	static void keyWhileTheLastSwitchRuns(Activity a, int code) throws Exception {
		synchronized (Class.forName("android.app.ContextImpl")) {
			Thread.sleep(500);
			key(a, code);
		}
	}

	/** Touches the screen (the players react on release), then runs what it posted. */
	static void touch(Activity a) {
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a one-digit channel number (a key code) and lets its 2 s pass. */
	static void number(Activity a, int code) throws InterruptedException {
		key(a, code);
		run(2100);
	}

	/** Picks the item (by id) from the activity's own options menu; returns the activity it starts, if any. */
	static Intent menu(Activity a, int item) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		while (shadowOf(a).getNextStartedActivity() != null)
			;
		a.onOptionsItemSelected(menu.findItem(item));
		return shadowOf(a).getNextStartedActivity();
	}

	/** The menu entry with this title, selected as a user would; returns the screen it opens. */
	static Intent menuTitled(Activity a, int title) {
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

	/** Drains the started activities; the intent of the last one of this class, or null. */
	static Intent started(Activity a, Class<?> cls) {
		Intent found = null;
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(cls.getName()))
				found = i;
		return found;
	}

	/** What was recorded in this log (portal reports, P2P commands) after its first from entries. */
	static List<String> since(List<String> log, int from) {
		return new ArrayList<String>(log.subList(from, log.size()));
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step with System.exit turned into an exception; the exit status, or null without exit. */
	static Integer exitStatus(Step step) throws Exception {
		final Integer[] status = { null };
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			step.run();
		} catch (RuntimeException e) {
			if (status[0] == null)
				throw e;
		} finally {
			System.setSecurityManager(old);
		}
		return status[0];
	}

	/** The "ItemId" of the list's row at this position. */
	static String rowId(ListView list, int position) {
		return (String) ((Map<?, ?>) list.getItemAtPosition(position)).get("ItemId");
	}

	/** The "ItemId" of each row of the list. */
	static List<String> rowIds(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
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

	/** The banner shows the programme on air (text2) and, where the guide has one, the next (text7). */
	static void assertOnAirInBanner(Activity a, int channel) throws Exception {
		List<String> entries = guide(channel);
		int on = entries.indexOf(onAir(channel));
		assertEquals(entries.get(on).split("#")[1], text(a, R.id.text2));
		if (on + 1 < entries.size())
			assertEquals(entries.get(on + 1).split("#")[1], text(a, R.id.text7));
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

	/** The name of the programme on now on this channel, from the guide the start loaded. */
	static String running(int id) {
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		String name = null;
		for (PreviewInfo p : ValidateActivity.preIns.getResult(id))
			if (p.getTime().compareTo(now) <= 0)
				name = p.getName();
		return name;
	}

	/** The wall clock in this many minutes, as HH:mm. */
	static String hhmm(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/** The player for this device id on its saved channel 0: banner, programme on air and the update screen it opens. */
	static Activity startOnChannelZero(String mac) throws Exception {
		config().edit().putString("current_id", "0").commit();
		Activity a = start(mac, stream(0));
		assertEquals("000  综合频道", text(a, R.id.text6));
		assertOnAirInBanner(a, 0);
		assertEquals(UpdateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		return a;
	}

	/** On channel 0, Enter opens the list on its row, the guide marks the programme on air and the clock reads now. */
	static void assertEnterListsChannelZero(Activity a) throws InterruptedException {
		key(a, KeyEvent.KEYCODE_ENTER);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getSelectedItemPosition());
		assertEquals(onAir(0), markedGuideRow(a, 0));
		String clock = text(a, R.id.time_hour);
		assertTrue(clock, clock.equals(hhmm(0)) || clock.equals(hhmm(-1)));
	}

	/** On channel 1, 0 then 9 is refused at once and plays nothing; 0 alone plays channel 0 after 2 s. */
	static void assertTypedZeroNineThenZero(Activity a) throws Exception {
		key(a, KeyEvent.KEYCODE_0);
		key(a, KeyEvent.KEYCODE_9);
		assertEquals(a.getString(R.string.video_text7), ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.numLayout).isShown());
		run(2500);
		assertEquals(stream(1), path(a));

		key(a, KeyEvent.KEYCODE_0);
		assertEquals(a.getString(R.string.video_text8) + "0", text(a, R.id.numView));
		run(1500);
		assertEquals(stream(1), path(a));
		run(600);
		plays(a, stream(0));
		assertFalse(a.findViewById(R.id.numLayout).isShown());
	}

	/** On channel 1, 1 shows the entry, 19 is refused and clears, 2 plays channel 2 after 2 s and is saved. */
	static void assertTypedOneNineThenTwo(Activity a) throws Exception {
		View num = a.findViewById(R.id.numLayout);

		key(a, KeyEvent.KEYCODE_1);
		assertTrue(num.isShown());
		assertEquals(a.getString(R.string.video_text8) + "1", text(a, R.id.numView));
		key(a, KeyEvent.KEYCODE_9); // 19 is no channel
		assertEquals(a.getString(R.string.video_text7), ShadowToast.getTextOfLatestToast());
		assertFalse(num.isShown());

		key(a, KeyEvent.KEYCODE_2);
		run(1900);
		assertEquals(stream(1), path(a));
		plays(a, "rtsp://127.0.0.1:8554/sport");
		assertFalse(num.isShown());
		assertEquals("2", config().getString("current_id", null));
	}

	/** From channel 1, Up shows and plays 002, Down twice 000, and Down once more wraps to 007. */
	static void assertUpDownFromOne(Activity a) throws Exception {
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
	}

	/** From channel 0, Down wraps to 007 and plays it, Up wraps back to 000 and the banner then names it. */
	static void assertUpDownFromZero(Activity a) throws Exception {
		key(a, KeyEvent.KEYCODE_DPAD_DOWN); // from the first channel to the last
		assertTrue(a.findViewById(R.id.updownLayout).isShown());
		assertEquals("007  纪录频道", text(a, R.id.updownView));
		plays(a, "http://127.0.0.1:8084/video.ts");
		key(a, KeyEvent.KEYCODE_DPAD_UP); // from the last channel to the first
		assertEquals("000  综合频道", text(a, R.id.updownView));
		plays(a, stream(0));
		run(600);
		assertEquals("000  综合频道", text(a, R.id.text6));
	}

	/** From music volume 5, Right turns it up to 6 and Left twice down to 4. */
	static void assertRightLeftSetTheVolume(Activity a) {
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** Numbers 3 (p2p, through the engine as this device), 5 (rtmp, the relay's playlist) and 6 (udp, no guide) play. */
	static void assertEachKindOfAddress(Activity a, String mac) throws Exception {
		int sent = p2p.commands().size();
		number(a, KeyEvent.KEYCODE_3);
		plays(a, "http://127.0.0.1:9906/3.ts");
		assertTrue(since(p2p.commands(), sent)
				.contains("switch_chan id=3 server=127.0.0.1:9906 link=hl1 userid=" + mac));

		number(a, KeyEvent.KEYCODE_5);
		plays(a, "http://127.0.0.1:8084/video.ts");
		File playlist = new File(a.getFilesDir(), "playlist.m3u8");
		assertTrue(new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8)
				.contains("\nhttp://127.0.0.1:8084/video.ts\n"));

		number(a, KeyEvent.KEYCODE_6);
		plays(a, playlist.getPath());
		run(600);
		assertEquals(a.getString(R.string.video_text6), text(a, R.id.text2));
		assertEquals(a.getString(R.string.video_text6), text(a, R.id.text7));
	}

	/** The p2p number plays through the engine as this device, the rtmp one through the relay's playlist; returns it. */
	static File assertP2pAndRtmp(Activity a, String mac, int p2pKey, int rtmpKey) throws Exception {
		number(a, p2pKey);
		settle(() -> "http://127.0.0.1:9906/3.ts".equals(path(a)));
		assertEquals("http://127.0.0.1:9906/3.ts", path(a));
		assertTrue(p2p.commands().contains("switch_chan id=3 server=127.0.0.1:9906 link=hl1 userid=" + mac));
		number(a, rtmpKey);
		settle(() -> "http://127.0.0.1:8084/video.ts".equals(path(a)));
		assertEquals("http://127.0.0.1:8084/video.ts", path(a));
		File playlist = new File(a.getFilesDir(), "playlist.m3u8");
		assertTrue(new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8)
				.contains("\nhttp://127.0.0.1:8084/video.ts\n"));
		return playlist;
	}

	/** Back closes in turn the list (Enter), the number entry (this digit) and the zap banner (this zap key). */
	static void backClosesEachOverlay(Activity a, int digit, int zap) {
		key(a, KeyEvent.KEYCODE_ENTER);
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.findViewById(R.id.linearLayout1).isShown());
		key(a, digit);
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.findViewById(R.id.numLayout).isShown());
		key(a, zap);
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.findViewById(R.id.updownLayout).isShown());
	}

	/** Back closes the list and the number entry, then asks; quitting exits 1, reports the exit and stops the channels. */
	static void assertBackClosesThenQuitExits(Activity a, String mac) throws Exception {
		key(a, KeyEvent.KEYCODE_ENTER);
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.findViewById(R.id.linearLayout1).isShown());
		key(a, KeyEvent.KEYCODE_7);
		key(a, KeyEvent.KEYCODE_BACK);
		assertFalse(a.findViewById(R.id.numLayout).isShown());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.video_text9), shadowOf(quit).getTitle().toString());
		int reported = portal.reports().size();
		int sent = p2p.commands().size();
		assertEquals(Integer.valueOf(1), exitStatus(() -> {
			quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertTrue(since(portal.reports(), reported).contains("exit mac=" + mac));
		assertTrue(since(p2p.commands(), sent).contains("stop_all_chan"));
		assertTrue(a.isFinishing());
	}

	/** This device's check report of channel 1 comes after checkruntimes (60 s), not within 55 s. */
	static void assertCheckAfterCheckruntimes(String mac) throws InterruptedException {
		int reports = portal.reports().size();
		idle(55000);
		assertFalse(since(portal.reports(), reports).contains("check mac=" + mac + " chid=1"));
		idle(6000);
		until(() -> since(portal.reports(), reports).contains("check mac=" + mac + " chid=1")); // sent from its own thread
	}

	/** This (finish) device's check report of channel 1 comes at 60 s, and its answer exits the app with 1. */
	static void assertCheckThenFinish(String mac) throws Exception {
		String report = "check mac=" + mac + " chid=1";
		int reported = portal.reports().size();
		idle(58000);
		assertFalse(since(portal.reports(), reported).contains(report));
		assertEquals(Integer.valueOf(1), exitStatus(() -> {
			idle(2000);
			settle(() -> false); // the answer comes back from the check's own thread
		}));
		assertTrue(since(portal.reports(), reported).contains(report));
	}

	/** The menu entries by title open favourites (with channel 1), settings and update. */
	static void assertMenuOpensFavouritesSettingsAndUpdate(Activity a) {
		Intent favourites = menuTitled(a, R.string.collect);
		assertEquals(CollectActivity.class.getName(), favourites.getComponent().getClassName());
		assertEquals("1", favourites.getStringExtra("id"));
		assertEquals(SetupActivity.class.getName(), menuTitled(a, R.string.tip_text5).getComponent().getClassName());
		assertEquals(UpdateActivity.class.getName(), menuTitled(a, R.string.tip_text6).getComponent().getClassName());
	}

	/** The options menu's first entry reads 设置; items 0 and 1 open settings and update. */
	static void assertMenuOpensSettingsAndUpdate(Activity a) {
		a.openOptionsMenu();
		Menu menu = shadowOf(a).getOptionsMenu();
		assertEquals("设置", menu.findItem(0).getTitle().toString());
		assertEquals(SetupActivity.class.getName(), menu(a, 0).getComponent().getClassName());
		assertEquals(UpdateActivity.class.getName(), menu(a, 1).getComponent().getClassName());
	}

	/** Passes over the start's update prompt; menu items 0, 3 and 2 open favourites (channel 1), update and the web page. */
	static void assertMenuItemsOpenTheirScreens(Activity a) {
		started(a, UpdateActivity.class); // the start's own update prompt

		shadowOf(a).clickMenuItem(0);
		assertEquals("1", started(a, CollectActivity.class).getStringExtra("id"));
		shadowOf(a).clickMenuItem(3);
		assertNotNull(started(a, UpdateActivity.class));
		shadowOf(a).clickMenuItem(2);
		assertNotNull(started(a, SetWebview.class));
	}

	/** Saves 004 as a favourite, then Enter opens the list of all 8 channels, under this title, on row 1; returns it. */
	static ListView favouriteThenOpenList(Activity a, String title) {
		ValidateActivity.collecter.open();
		ValidateActivity.collecter.insertDataNoRepeat("4.png", "004", "少儿频道");
		ValidateActivity.collecter.close();
		ListView list = a.findViewById(R.id.listView);
		View layout = a.findViewById(R.id.linearLayout1);

		key(a, KeyEvent.KEYCODE_ENTER);
		assertTrue(layout.isShown());
		assertEquals(List.of("000", "001", "002", "003", "004", "005", "006", "007"), rowIds(list));
		assertEquals(title, text(a, R.id.textView_list_title));
		assertEquals(1, list.getSelectedItemPosition());
		return list;
	}

	/** A click on the list's row 0 closes the list and plays channel 0; a touch opens the list again. */
	static void clickRowZeroThenTouch(Activity a, ListView list) throws Exception {
		View layout = a.findViewById(R.id.linearLayout1);
		shadowOf(list).performItemClick(0);
		assertFalse(layout.isShown());
		plays(a, stream(0));

		touch(a);
		assertTrue(layout.isShown());
	}

	/** Decode 3 from menu item 1 is saved and restarts the player as cls, which plays channel 1 through LibVLC; returns it. */
	static Activity decodeThreeRestarts(Activity a, Class<? extends Activity> cls) throws Exception {
		shadowOf(a).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.RadioDecode3).performClick();
		assertEquals(3, config().getInt("decode", 1));
		assertTrue(a.isFinishing());
		Intent restart = started(a, cls);
		assertNotNull(restart);

		Activity b = Robolectric.buildActivity(cls, restart).setup().get();
		LibVLC vlc = Util.getLibVlcInstance();
		String first = stream(1);
		until(() -> vlc.getMediaList().size() == 1 && first.equals(vlc.getMediaList().get(0).getLocation()));
		assertTrue(vlc.isPlaying());
		return b;
	}
}
