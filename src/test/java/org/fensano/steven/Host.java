package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import org.robolectric.fakes.RoboMenu;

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
		servers();
		Intent intent = next(validate(portal.homePage(), mac));
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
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
}
