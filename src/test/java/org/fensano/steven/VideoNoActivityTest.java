/*
 * Exercises the numbered-row player through Robolectric for one device id: start-up, the list,
 * typed numbers, Up/Down switching, the p2p and relayed engines, quitting, the periodic portal
 * check and the menus. Every test but the first begins with started(), which waits for the first
 * address and one more second and then drains the activities the player launched, so a test's own
 * getNextStartedActivity check sees only what it caused. The played address is read through
 * Host.path and view texts through Host.text. settle and until wait for switches that finish
 * asynchronously.
 */
package org.fensano.steven;

import static org.fensano.steven.Host.idle;
import static org.fensano.steven.Host.key;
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
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * VideoNoActivity (device 00:00:00:00:00:01), started through the program against the stand-ins.
 * Its rows are numbered from 1 ("001" is the channel at position 0), ten to a page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoNoActivityTest {
	/**
	 * Device id matched in the check and exit lines the portal records.
	 */
	private static final String MAC = "00:00:00:00:00:01";

	/**
	 * Saved page 0 and index 2 select the third row, 003, so the first address must be the RTSP
	 * sport stream; the remaining-days text and the UpdateActivity launch are checked on the same
	 * start.
	 */
	@Test
	public void startPlaysTheSavedRowAndOpensTheNewerUpdate() throws Exception {
		Host.config().edit().putString("page", "0").putString("index", "2").commit();
		VideoNoActivity a = Host.player(MAC);
		settle(() -> path(a) != null);
		assertEquals("rtsp://127.0.0.1:8554/sport", path(a));
		assertEquals("剩余30天", text(a, R.id.textView1));
		assertEquals(UpdateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Enter shows the 8-row list with both counters reading 1; clicking position 1 plays row 002's
	 * stream and hides the list, and a touch reopens it with that row selected.
	 */
	@Test
	public void enterOrTouchOpensTheListWhoseRowsPlay() throws Exception {
		VideoNoActivity a = started();
		key(a, KeyEvent.KEYCODE_ENTER);
		ListView list = a.findViewById(R.id.listView);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		assertEquals(8, list.getCount());
		assertEquals("1", text(a, R.id.textView2));
		assertEquals("1", text(a, R.id.textView4));
		list.performItemClick(null, 1, 1);
		assertFalse(a.findViewById(R.id.linearLayout1).isShown());
		// settle waits on the shorter suffix so any form of the stream path ends the wait; the
		// next line then requires the /iptv/ form and prints the path if it differs.
		settle(() -> path(a).endsWith("/stream/1.ts"));
		assertTrue(path(a), path(a).endsWith("/iptv/stream/1.ts"));
		touch(a);
		assertTrue(a.findViewById(R.id.linearLayout1).isShown());
		assertEquals(1, list.getSelectedItemPosition());
	}

	/**
	 * Typing 2 shows row 002 at once, but the switch waits: at 1.9 s stream 0 still plays, and by
	 * 2 s stream 1 plays and the number box is hidden.
	 */
	@Test
	public void aTypedNumberPlaysAfterTwoSecondsAndAnUnknownOneIsRefused() throws Exception {
		VideoNoActivity a = started();
		key(a, KeyEvent.KEYCODE_2);
		assertTrue(a.findViewById(R.id.numLayout).isShown());
		assertEquals("002  新闻频道", text(a, R.id.numView));
		idle(1900);
		assertTrue(path(a).endsWith("/stream/0.ts"));
		idle(100);
		settle(() -> path(a).endsWith("/stream/1.ts"));
		assertTrue(path(a), path(a).endsWith("/stream/1.ts"));
		assertFalse(a.findViewById(R.id.numLayout).isShown());
		// Row 9 does not exist in the 8-row list, so the toast refuses it and both the number box
		// and its text are cleared.
		key(a, KeyEvent.KEYCODE_9);
		assertEquals("没有该序号，重新输入", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.numLayout).isShown());
		assertEquals("", text(a, R.id.numView));
	}

	@Test
	public void upAndDownSwitchChannelWithABannerAndLeftRightSetTheVolume() throws Exception {
		VideoNoActivity a = started();
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(a.findViewById(R.id.updownLayout).isShown());
		assertEquals("002  新闻频道", text(a, R.id.updownView));
		settle(() -> path(a).endsWith("/stream/1.ts"));
		assertTrue(path(a), path(a).endsWith("/stream/1.ts"));
		key(a, KeyEvent.KEYCODE_DPAD_DOWN); // within 500 ms of the last address: played once they pass
		assertEquals("001  综合频道", text(a, R.id.updownView));
		// until, not an immediate check, because stream 0 is only played once the 500 ms since the
		// last address have passed.
		until(() -> path(a).endsWith("/stream/0.ts"));
		Host.assertRightLeftSetTheVolume(a);
	}

	/**
	 * The second Up is pressed while the switch to 002 is still running, and the final address
	 * must belong to row 003, so the later choice wins.
	 */
	@Test
	public void aRowChosenWhileThePreviousSwitchRunsIsThePlayedOne() throws Exception {
		VideoNoActivity a = started();
		key(a, KeyEvent.KEYCODE_DPAD_UP); // 002, switched 100 ms later
		Host.keyWhileTheLastSwitchRuns(a, KeyEvent.KEYCODE_DPAD_UP); // 003
		assertEquals("003  体育频道", text(a, R.id.updownView));
		until(() -> "rtsp://127.0.0.1:8554/sport".equals(path(a)));
	}

	@Test
	public void p2pAndRelayedAddressesReachThePlayerThroughTheirEngines() throws Exception {
		VideoNoActivity a = started();
		Host.assertP2pAndRtmp(a, MAC, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6);
	}

	/**
	 * No dialog may exist before Back reaches the bare player; the positive button then sends an
	 * exit line to the portal and finishes the activity.
	 */
	@Test
	public void backClosesTheOpenOverlayElseQuitsAndCallsTheExitAddress() throws Exception {
		VideoNoActivity a = started();
		Host.backClosesEachOverlay(a, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DPAD_UP);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		key(a, KeyEvent.KEYCODE_BACK);
		AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗", shadowOf(quit).getTitle().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 100 ms lets the exit request reach the portal before the report list is read.
		idle(100);
		assertTrue(Host.portal.reports().stream().anyMatch(r -> r.startsWith("exit mac=" + MAC)));
		assertTrue(a.isFinishing());
	}

	/**
	 * started() already waited about a second, so 58.5 s more gives about 59.5 s and no check for
	 * row 001 may appear yet; one further second reaches about 60.5 s, and until allows for the
	 * request still being in flight.
	 */
	@Test
	public void theRowIsReportedToThePortalEveryCheckInterval() throws Exception {
		started();
		List<String> reports = Host.portal.reports();
		int before = reports.size();
		idle(58500); // the first second passed in started()
		assertFalse(since(reports, before).contains("check mac=" + MAC + " chid=001"));
		idle(1000);
		Host.until(() -> since(reports, before).contains("check mac=" + MAC + " chid=001"));
	}

	/**
	 * Menu item 2 opens AboutActivity; after the first click the button reads 2D and the video
	 * view's X scale is 2.0, and the second click brings back 3D and 1.0.
	 */
	@Test
	public void menusOpenSettingsUpdateAndAboutAndTheButtonTurns3DTo2D() throws Exception {
		VideoNoActivity a = started();
		Host.assertMenuOpensSettingsAndUpdate(a);
		assertEquals(AboutActivity.class.getName(), Host.menu(a, 2).getComponent().getClassName());
		Button v = a.findViewById(R.id.buttonv);
		v.performClick();
		idle(100);
		assertEquals("2D", v.getText().toString());
		assertEquals(2.0f, a.findViewById(R.id.videoView).getScaleX(), 0);
		v.performClick();
		idle(100);
		assertEquals("3D", v.getText().toString());
		assertEquals(1.0f, a.findViewById(R.id.videoView).getScaleX(), 0);
	}

	/**
	 * The player on row 001 (channel 0), a second after it plays (a new address within 500 ms of
	 * the last waits for them); the update screen it opens is passed over.
	 */
	private static VideoNoActivity started() throws Exception {
		VideoNoActivity a = Host.player(MAC);
		settle(() -> path(a) != null);
		idle(1000);
		// Pops launched intents until none is left, which drops the update screen opened at start.
		while (shadowOf(a).getNextStartedActivity() != null)
			;
		return a;
	}
}
