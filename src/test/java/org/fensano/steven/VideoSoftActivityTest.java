/*
 * Drives the soft player for one device id through Robolectric. It covers start-up with the
 * scrolling notice, the list and categories, typed numbers, Up/Down, address kinds, the move to
 * LibVLC decoding, quitting, portal checks, a choice made during a running switch and the menus.
 * Most tests start on stream 1 through Host.start and share assertions with the other player
 * tests. The decode test builds the restarted activity itself from the intent the first one
 * launched. drawnAt and location read the notice's drawing position and LibVLC's last media entry,
 * which the view and path helpers do not give.
 */
package org.fensano.steven;

import static org.fensano.steven.Host.exitStatus;
import static org.fensano.steven.Host.guideRows;
import static org.fensano.steven.Host.idle;
import static org.fensano.steven.Host.key;
import static org.fensano.steven.Host.menuTitled;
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
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.Media;
import org.videolan.vlc.Util;

/** VideoSoftActivity (device :03), started through the program: jobs 2-9 of JOBS.md, the notice and decode 3. */
@RunWith(RobolectricTestRunner.class)
public class VideoSoftActivityTest {
	/**
	 * Device id matched in the exit and check lines the portal records.
	 */
	private static final String MAC = "00:00:00:00:00:03";

	/**
	 * The notice must be visible, white and hold the trimmed UTF-8 contents of notice.txt, and the
	 * left edge of its text after a second's run must be smaller than before, so it scrolls
	 * leftwards.
	 */
	@Test
	public void startPlaysTheSavedChannelWithBannerNoticeClockAndMarkedGuide() throws Exception {
		Activity a = Host.startOnChannelZero(MAC);
		ScrollTextView notice = a.findViewById(R.id.text8);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(new String(Files.readAllBytes(new File("stubs/server/data/notice.txt").toPath()), StandardCharsets.UTF_8).trim(),
				notice.getText().toString());
		assertEquals(Color.WHITE, notice.getCurrentTextColor());
		// Drawing into a recording Canvas gives the x where the text starts, which is how the
		// scroll position is seen here.
		float x = drawnAt(notice);
		Host.run(1000);
		assertTrue(drawnAt(notice) < x);

		Host.assertEnterListsChannelZero(a);
	}

	/**
	 * Enter opens the list and Back closes it, then a touch reopens it on the playing row; Right
	 * steps to favourites and then to a three-row category, Down twice reaches row 006, a click
	 * plays stream 0, and Left in the reopened list shows rows 004 to 006.
	 */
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

		// The store is opened and closed around the insert, giving the favourites category one row
		// with id 3.
		ValidateActivity.collecter.open();
		ValidateActivity.collecter.insertDataNoRepeat("3.png", "3", "电影频道");
		ValidateActivity.collecter.close();
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(text(a, R.id.textView_list_title).startsWith("收藏"));
		assertEquals(Arrays.asList("3"), rowIds(list));
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(Arrays.asList("000", "001", "006"), rowIds(list));
		// Waiting for channel 0's on-air line makes sure the first row's guide is in before the
		// selection moves.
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
	 * menuTitled returns null and leaves the decode dialog open; its third radio stores decode 3,
	 * finishes this screen and launches it again, and the test builds that relaunch from the
	 * intent.
	 */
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

		// setup() takes the new activity through create, start and resume so its player starts.
		ActivityController<VideoSoftActivity> controller = Robolectric.buildActivity(VideoSoftActivity.class, restart).setup();
		Activity b = controller.get();
		LibVLC vlc = Util.getLibVlcInstance();
		String first = stream(1);
		// The relaunched screen must carry on with stream 1, the channel playing before the
		// restart.
		until(() -> first.equals(location(vlc)));
		assertTrue(vlc.isPlaying());
		Host.run(1100);
		assertEquals(View.GONE, b.findViewById(R.id.progressBar).getVisibility());
		// The surface goes (the screen is left) and comes back: LibVLC plays on into it.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(b.findViewById(R.id.videoView)))
				.getFakeSurfaceHolder();
		// Each callback gets surfaceDestroyed and then surfaceCreated, then a 1280x720 change, as
		// when the screen is left and entered again; playing must go on and the progress bar stay
		// gone.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 1280, 720);
		Host.run(1100);
		assertTrue(vlc.isPlaying());
		assertEquals(View.GONE, b.findViewById(R.id.progressBar).getVisibility());
		// Up must move LibVLC to the sport stream while the platform player is given no path.
		key(b, KeyEvent.KEYCODE_DPAD_UP);
		until(() -> "rtsp://127.0.0.1:8554/sport".equals(location(vlc)));
		assertTrue(vlc.isPlaying());
		assertNull(path(b));
		controller.destroy();
	}

	/**
	 * Quitting must end the process with status 1, caught by exitStatus around the click and the
	 * looper idle, and the exit report must still reach the portal.
	 */
	@Test
	public void backClosesEachOverlayThenAsksAndQuittingReportsTheExit() throws Exception {
		Activity a = start(MAC, stream(1));
		Host.backClosesEachOverlay(a, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DPAD_UP);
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
	public void reportsThePlayingChannelToThePortalAfterCheckruntimesUntilDestroyed() throws Exception {
		ActivityController<VideoSoftActivity> controller = Host.playerController(MAC);
		plays(controller.get(), stream(1));
		Host.assertCheckAfterCheckruntimes(MAC);

		// After destroy, 61 s must bring no check line for channel 1 from this device.
		controller.pause().stop().destroy();
		int reports = Host.portal.reports().size();
		idle(61000);
		assertFalse(since(Host.portal.reports(), reports).contains("check mac=" + MAC + " chid=1"));
	}

	/**
	 * Starts on channel 5's relayed address, clicks position 6, then types 0 while that switch
	 * waits on the relay's stop; channel 0, the later choice, must be the one played.
	 */
	@Test
	public void aChannelChosenWhileTheLastChoiceStillStopsTheRelayIsPlayed() throws Exception {
		Host.config().edit().putString("current_id", "5").commit();
		Activity a = start(MAC, "http://127.0.0.1:8084/video.ts");
		ListView list = a.findViewById(R.id.listView);
		key(a, KeyEvent.KEYCODE_ENTER);
		list.performItemClick(null, 6, 6);
		key(a, KeyEvent.KEYCODE_0);
		// Channel 6's switch has begun (it saves the id) and now waits 2 s on the relay's stop;
		// channel 0 is chosen (its typed number taken) just before that wait ends.
		for (int i = 0; i < 5000 && !"006".equals(Host.config().getString("current_id", null)); i++)
			Thread.sleep(1);
		// The idle steps add up to 2000 ms, the typed number's delay, while the sleep brings real
		// time since the saved id up to 1.9 s; e.g. if the 1990 ms idle took 300 ms of real time,
		// the sleep adds 1600 ms.
		long begun = System.nanoTime();
		idle(1990);
		Thread.sleep(Math.max(0, 1900 - (System.nanoTime() - begun) / 1000000));
		idle(10);
		plays(a, stream(0));
	}

	/**
	 * The panel_text1 menu opens the box/pad dialog; its second radio saves "pad", and validating
	 * against the portal's home page then leads to VideoPadActivity.
	 */
	@Test
	public void menuOpensFavouritesSettingsUpdateAndTheBoxPadChoice() throws Exception {
		Activity a = start(MAC, stream(1));
		Host.assertMenuOpensFavouritesSettingsAndUpdate(a);

		assertNull(menuTitled(a, R.string.panel_text1));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.RadioDecode2).performClick();
		assertEquals("pad", Host.data().getString("stbtype", "box"));
		Intent next = Host.next(Host.validate(Host.portal.homePage(), MAC));
		assertEquals(VideoPadActivity.class.getName(), next.getComponent().getClassName());
	}

	// ---- shared steps

	/** Where the view draws its text across. */
	private static float drawnAt(View view) {
		// A one-element array lets the anonymous Canvas hand the value back; NaN comes back if no
		// text is drawn.
		float[] x = { Float.NaN };
		view.draw(new Canvas() {
			@Override
			public void drawText(String text, float left, float baseline, Paint paint) {
				// Only the left edge from the last drawText call is kept.
				x[0] = left;
			}
		});
		return x[0];
	}

	/** The address of the entry LibVLC was last given. */
	private static String location(LibVLC vlc) {
		List<Media> media = vlc.getMediaList();
		// The last entry is the address given most recently; an empty list gives null, so until
		// keeps waiting.
		return media.isEmpty() ? null : media.get(media.size() - 1).getLocation();
	}
}
