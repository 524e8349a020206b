package org.fensano.steven;

import static org.fensano.steven.Host.assertOnAirInBanner;
import static org.fensano.steven.Host.exitStatus;
import static org.fensano.steven.Host.guideRows;
import static org.fensano.steven.Host.hhmm;
import static org.fensano.steven.Host.idle;
import static org.fensano.steven.Host.key;
import static org.fensano.steven.Host.markedGuideRow;
import static org.fensano.steven.Host.menuTitled;
import static org.fensano.steven.Host.number;
import static org.fensano.steven.Host.onAir;
import static org.fensano.steven.Host.path;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Media;
import org.videolan.vlc.Util;

/** VideoSoftActivity (device :03), started through the program: jobs 2-9 of JOBS.md, the notice and decode 3. */
@RunWith(RobolectricTestRunner.class)
public class VideoSoftActivityTest {
	private static final String MAC = "00:00:00:00:00:03";

	@Test
	public void startPlaysTheSavedChannelWithBannerNoticeClockAndMarkedGuide() throws Exception {
		Host.config().edit().putString("current_id", "0").commit();
		Activity a = start(MAC, stream(0));
		assertEquals("000  综合频道", text(a, R.id.text6));
		assertOnAirInBanner(a, 0);
		assertEquals(UpdateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		ScrollTextView notice = a.findViewById(R.id.text8);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(new String(Files.readAllBytes(new File("stubs/server/data/notice.txt").toPath()), StandardCharsets.UTF_8).trim(),
				notice.getText().toString());
		assertEquals(Color.WHITE, notice.getCurrentTextColor());
		float x = drawnAt(notice);
		Host.run(1000);
		assertTrue(drawnAt(notice) < x);

		key(a, KeyEvent.KEYCODE_ENTER);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getSelectedItemPosition());
		assertEquals(onAir(0), markedGuideRow(a, 0));
		String clock = text(a, R.id.time_hour);
		assertTrue(clock, clock.equals(hhmm(0)) || clock.equals(hhmm(-1)));
	}

	@Test
	public void listOpensOnEnterOrTouchLeftRightSwitchCategoriesShowsRowGuideAndPlaysClickedRow() throws Exception {
		Activity a = start(MAC, stream(1));
		ListView list = a.findViewById(R.id.listView);
		key(a, KeyEvent.KEYCODE_ENTER);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		key(a, KeyEvent.KEYCODE_BACK);
		touch(a);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		assertEquals(1, list.getSelectedItemPosition());

		ValidateActivity.collecter.open();
		ValidateActivity.collecter.inserDataNoreRepeat("3.png", "3", "电影频道");
		ValidateActivity.collecter.close();
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(text(a, R.id.textView_list_title).startsWith("收藏"));
		assertEquals(Arrays.asList("3"), rowIds(list));
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Arrays.asList("000", "001", "006"), rowIds(list));
		until(() -> guideRows(a).contains(onAir(0)));
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("006", rowId(list, list.getSelectedItemPosition()));
		until(() -> guideRows(a).equals(Arrays.asList("#" + a.getString(R.string.video_text6))));

		list.performItemClick(list.getChildAt(0), 0, 0);
		plays(a, stream(0));
		assertFalse(a.findViewById(R.id.linearLayout1).isShown());
		touch(a);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(Arrays.asList("004", "005", "006"), rowIds(list));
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
		number(a, KeyEvent.KEYCODE_3);
		plays(a, "http://127.0.0.1:9906/3.ts");
		assertTrue(since(Host.p2p.commands(), sent)
				.contains("switch_chan id=3 server=127.0.0.1:9906 link=hl1 userid=" + MAC));

		number(a, KeyEvent.KEYCODE_5);
		plays(a, "http://127.0.0.1:8084/video.ts");
		File playlist = new File(a.getFilesDir(), "playlist.m3u8");
		assertTrue(new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8)
				.contains("\nhttp://127.0.0.1:8084/video.ts\n"));

		number(a, KeyEvent.KEYCODE_6);
		plays(a, playlist.getPath());
		Host.run(600);
		assertEquals(a.getString(R.string.video_text6), text(a, R.id.text2));
		assertEquals(a.getString(R.string.video_text6), text(a, R.id.text7));
	}

	@Test
	public void decodeThreeChosenInTheDialogRestartsTheScreenAndPlaysThroughLibVlc() throws Exception {
		Activity a = start(MAC, stream(1));
		assertNull(menuTitled(a, R.string.decode));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.RadioDecode3).performClick();
		assertEquals(3, Host.config().getInt("decode", 1));
		assertTrue(a.isFinishing());
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoSoftActivity.class.getName(), restart.getComponent().getClassName());

		ActivityController<VideoSoftActivity> controller = Robolectric.buildActivity(VideoSoftActivity.class, restart).setup();
		Activity b = controller.get();
		LibVLC vlc = Util.getLibVlcInstance();
		String first = stream(1);
		until(() -> first.equals(location(vlc)));
		assertTrue(vlc.isPlaying());
		Host.run(1100);
		assertEquals(View.GONE, b.findViewById(R.id.progressBar).getVisibility());
		key(b, KeyEvent.KEYCODE_DPAD_UP);
		until(() -> "rtsp://127.0.0.1:8554/sport".equals(location(vlc)));
		assertTrue(vlc.isPlaying());
		assertNull(path(b));
		controller.destroy();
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
		assertEquals(Integer.valueOf(1), exitStatus(() -> {
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertTrue(since(Host.portal.reports(), reports).contains("exit mac=" + MAC));
		assertTrue(a.isFinishing());
	}

	@Test
	public void reportsThePlayingChannelToThePortalAfterCheckruntimes() throws Exception {
		start(MAC, stream(1));
		int reports = Host.portal.reports().size();
		idle(55000);
		assertFalse(since(Host.portal.reports(), reports).contains("check mac=" + MAC + " chid=1"));
		idle(6000);
		assertTrue(since(Host.portal.reports(), reports).contains("check mac=" + MAC + " chid=1"));
	}

	@Test
	public void menuOpensFavouritesSettingsUpdateAndTheBoxPadChoice() throws Exception {
		Activity a = start(MAC, stream(1));
		Intent favourites = menuTitled(a, R.string.collect);
		assertEquals(CollectActivity.class.getName(), favourites.getComponent().getClassName());
		assertEquals("1", favourites.getStringExtra("id"));
		assertEquals(SetupActivity.class.getName(), menuTitled(a, R.string.tip_text5).getComponent().getClassName());
		assertEquals(UpdateActivity.class.getName(), menuTitled(a, R.string.tip_text6).getComponent().getClassName());

		assertNull(menuTitled(a, R.string.panel_text1));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.RadioDecode2).performClick();
		assertEquals("pad", Host.data().getString("stbtype", "box"));
		Intent next = Host.next(Host.validate(Host.portal.homePage(), MAC));
		assertEquals(VideoPadActivity.class.getName(), next.getComponent().getClassName());
	}

	// ---- shared steps

	/** Where the view draws its text across. */
	private static float drawnAt(View view) {
		float[] x = { Float.NaN };
		view.draw(new Canvas() {
			@Override
			public void drawText(String text, float left, float baseline, Paint paint) {
				x[0] = left;
			}
		});
		return x[0];
	}

	/** The address of the entry LibVLC was last given. */
	private static String location(LibVLC vlc) {
		List<Media> media = vlc.getMediaList();
		return media.isEmpty() ? null : media.get(media.size() - 1).getLocation();
	}
}
