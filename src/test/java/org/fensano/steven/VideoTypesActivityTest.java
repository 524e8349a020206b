package org.fensano.steven;

import static org.fensano.steven.Host.exitStatus;
import static org.fensano.steven.Host.idle;
import static org.fensano.steven.Host.key;
import static org.fensano.steven.Host.number;
import static org.fensano.steven.Host.path;
import static org.fensano.steven.Host.plays;
import static org.fensano.steven.Host.rowIds;
import static org.fensano.steven.Host.running;
import static org.fensano.steven.Host.since;
import static org.fensano.steven.Host.started;
import static org.fensano.steven.Host.stream;
import static org.fensano.steven.Host.text;
import static org.fensano.steven.Host.touch;
import static org.fensano.steven.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Util;

@RunWith(RobolectricTestRunner.class)
public class VideoTypesActivityTest {
	private static final String MAC = "00:00:00:00:00:04";

	@Test
	public void startPlaysTheSavedChannelWithItsBanner() throws Exception {
		Host.config().edit().putString("current_id", "0").commit();
		VideoTypesActivity<?> a = Host.start(MAC, stream(0));
		Host.run(1000);
		assertEquals("000  综合频道", text(a, R.id.text6));
		String now = running(0);
		assertTrue(now.equals(text(a, R.id.text2)) || now.equals(text(a, R.id.text7)));
		assertTrue(text(a, R.id.time_hour).matches(new SimpleDateFormat("HH").format(new Date()) + ":\\d\\d"));
		assertEquals(ValidateActivity.tip_text8, text(a, R.id.text8)); // the portal's notice
		assertTrue(a.findViewById(R.id.text8).isShown());
	}

	@Test
	public void listOpensPlaysARowShowsItsGuideAndSwitchesCategories() throws Exception {
		VideoTypesActivity<?> a = Host.start(MAC, stream(1));
		ValidateActivity.collecter.open();
		ValidateActivity.collecter.inserDataNoreRepeat("4.png", "004", "少儿频道");
		ValidateActivity.collecter.close();
		ListView list = a.findViewById(R.id.listView);
		View layout = a.findViewById(R.id.linearLayout1);

		key(a, KeyEvent.KEYCODE_ENTER);
		assertTrue(layout.isShown());
		assertEquals(List.of("000", "001", "002", "003", "004", "005", "006", "007"), rowIds(list));
		assertEquals("1/1", text(a, R.id.textView_list_title));
		assertEquals(1, list.getSelectedItemPosition());
		assertTrue(list.getChildCount() > 1); // the list is tall enough for its rows
		until(() -> a.<ListView>findViewById(R.id.preview_listView).getCount() > 0);
		assertGuideOf(1, a.findViewById(R.id.preview_listView));

		shadowOf(list).performItemClick(0);
		assertFalse(layout.isShown());
		plays(a, stream(0));

		touch(a);
		assertTrue(layout.isShown());
		key(a, KeyEvent.KEYCODE_DPAD_UP); // from the top row to the type tabs
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(List.of("004"), rowIds(list));
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(List.of("000", "001", "006"), rowIds(list));
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT); // wraps to the last type
		assertEquals(List.of("004", "005", "006"), rowIds(list));
	}

	@Test
	public void numberKeysPlayTheTypedChannelAndAnUnknownNumberClears() throws Exception {
		VideoTypesActivity<?> a = Host.start(MAC, stream(1));
		View num = a.findViewById(R.id.numLayout);

		key(a, KeyEvent.KEYCODE_1);
		assertTrue(num.isShown());
		assertEquals(a.getString(R.string.video_text8) + "1", text(a, R.id.numView));
		key(a, KeyEvent.KEYCODE_9); // 19 is no channel
		assertEquals(a.getString(R.string.video_text7), ShadowToast.getTextOfLatestToast());
		assertFalse(num.isShown());

		key(a, KeyEvent.KEYCODE_2);
		Host.run(1900);
		assertEquals(stream(1), path(a));
		plays(a, "rtsp://127.0.0.1:8554/sport");
		assertFalse(num.isShown());
		assertEquals("2", Host.config().getString("current_id", null));
	}

	@Test
	public void upDownZapWithABannerAndLeftRightSetTheVolume() throws Exception {
		Host.config().edit().putString("current_id", "0").commit();
		VideoTypesActivity<?> a = Host.start(MAC, stream(0));

		key(a, KeyEvent.KEYCODE_DPAD_DOWN); // from the first channel to the last
		assertTrue(a.findViewById(R.id.updownLayout).isShown());
		assertEquals("007  纪录频道", text(a, R.id.updownView));
		plays(a, "http://127.0.0.1:8084/video.ts");
		key(a, KeyEvent.KEYCODE_DPAD_UP); // from the last channel to the first
		assertEquals("000  综合频道", text(a, R.id.updownView));
		plays(a, stream(0));
		Host.run(600);
		assertEquals("000  综合频道", text(a, R.id.text6));

		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void eachAddressKindReachesItsPlayer() throws Exception {
		VideoTypesActivity<?> a = Host.start(MAC, stream(1));
		int sent = Host.p2p.commands().size();

		number(a, KeyEvent.KEYCODE_3);
		plays(a, "http://127.0.0.1:9906/3.ts");
		assertEquals(List.of("switch_chan id=3 server=127.0.0.1:9906 link=hl1 userid=" + MAC), since(Host.p2p.commands(), sent));

		number(a, KeyEvent.KEYCODE_5); // rtmp: the relay's port
		plays(a, "http://127.0.0.1:8084/video.ts");
		assertTrue(since(Host.p2p.commands(), sent).contains("stop_chan id=3"));
		File playlist = new File(a.getFilesDir(), "playlist.m3u8");
		assertTrue(new String(Files.readAllBytes(playlist.toPath())).contains("http://127.0.0.1:8084/video.ts"));

		number(a, KeyEvent.KEYCODE_6); // udp: the relay's playlist
		plays(a, playlist.getPath());

		sent = Host.p2p.commands().size();
		number(a, KeyEvent.KEYCODE_4); // p2p after a non-p2p channel
		plays(a, "http://127.0.0.1:9906/4.ts");
		assertEquals(List.of("start_chan id=4 server=127.0.0.1:9906 link=hl1 userid=" + MAC), since(Host.p2p.commands(), sent));
	}

	@Test
	public void decodeThreeFromTheMenuRestartsThePlayerOnLibVlc() throws Exception {
		VideoTypesActivity<?> a = Host.start(MAC, stream(1));

		shadowOf(a).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.RadioDecode3).performClick();
		assertEquals(3, Host.config().getInt("decode", 1));
		assertTrue(a.isFinishing());
		Intent restart = started(a, VideoTypesActivity.class);
		assertNotNull(restart);

		VideoTypesActivity<?> b = Robolectric.buildActivity(VideoTypesActivity.class, restart).setup().get();
		LibVLC vlc = Util.getLibVlcInstance();
		String first = stream(1);
		until(() -> vlc.getMediaList().size() == 1 && first.equals(vlc.getMediaList().get(0).getLocation()));
		assertTrue(vlc.isPlaying());
		Host.run(600);
		assertFalse(b.findViewById(R.id.progressBar).isShown());
		assertNull(path(b));

		number(b, KeyEvent.KEYCODE_5);
		until(() -> "http://127.0.0.1:8084/video.ts".equals(vlc.getMediaList().get(0).getLocation()));
		assertTrue(vlc.isPlaying());
	}

	@Test
	public void backClosesTheOverlayThenQuitReportsTheExit() throws Exception {
		VideoTypesActivity<?> a = Host.start(MAC, stream(1));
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
		int reported = Host.portal.reports().size();
		int sent = Host.p2p.commands().size();
		assertEquals(Integer.valueOf(1), exitStatus(() -> {
			quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertTrue(since(Host.portal.reports(), reported).contains("exit mac=" + MAC));
		assertTrue(since(Host.p2p.commands(), sent).contains("stop_all_chan"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void checkReportCarriesTheChannelAndFinishClosesTheApp() throws Exception {
		String mac = "00:11:22:33:44:ff";
		VideoTypesActivity<?> a = Host.start(mac, stream(1));
		String report = "check mac=" + mac + " chid=1";
		int reported = Host.portal.reports().size();
		idle(58000);
		assertFalse(since(Host.portal.reports(), reported).contains(report));
		assertEquals(Integer.valueOf(1), exitStatus(() -> idle(2000)));
		assertTrue(since(Host.portal.reports(), reported).contains(report));
	}

	@Test
	public void menusOpenTheirScreensAndTheBoxPadChoiceRules() throws Exception {
		VideoTypesActivity<?> a = Host.start(MAC, stream(1));
		started(a, UpdateActivity.class); // the start's own update prompt

		shadowOf(a).clickMenuItem(0);
		assertEquals("1", started(a, CollectActivity.class).getStringExtra("id"));
		shadowOf(a).clickMenuItem(3);
		assertNotNull(started(a, UpdateActivity.class));
		shadowOf(a).clickMenuItem(2);
		assertNotNull(started(a, SetWebview.class));

		shadowOf(a).clickMenuItem(4);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.RadioDecode2).performClick();
		assertEquals("pad", Host.data().getString("stbtype", null));
		assertTrue(Host.player(MAC) instanceof VideoPadActivity);
	}

	// --- helpers

	/** Every row of the guide list is an entry of this channel's guide. */
	private static void assertGuideOf(int id, ListView guide) {
		List<String> entries = new ArrayList<String>();
		for (PreviewInfo p : ValidateActivity.preIns.getResult(id))
			entries.add(p.getTime() + "#" + p.getName());
		for (int i = 0; i < guide.getCount(); i++) {
			HashMap<?, ?> row = (HashMap<?, ?>) guide.getAdapter().getItem(i);
			assertTrue(entries.contains(row.get("PreviewTime") + "#" + row.get("PreviewText")));
		}
	}
}
