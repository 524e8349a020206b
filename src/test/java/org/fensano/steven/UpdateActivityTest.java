/*
 * Covers the update screen from both of its entries. When the player starts it because the portal
 * reports a newer version, yes shows a progress dialog and stores the download in the app's files
 * directory. The download is then handed to the package installer through a VIEW intent. When it
 * is opened from menu item 3, no finishes the screen without starting anything or writing the
 * file.
 */
package org.fensano.steven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	@Test
	public void theStartOffersTheNewerVersionAndYesDownloadsItForTheInstaller() throws Exception {
		// The portal's version.xml says 2.0, newer than the app's 1.0: the player opens the update at start.
		Activity player = Host.player("00:00:00:00:00:04");
		assertEquals(2.0, ValidateActivity.net_version, 0);
		Intent atStart = shadowOf(player).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), atStart.getComponent().getClassName());
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, atStart).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(update.getString(R.string.tip_text6), shadowOf(ask).getTitle().toString());
		assertEquals(update.getString(R.string.update_text1), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download follows the click, so the main looper is idled to run posted work before
		// the progress dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(update.getString(R.string.update_text2), shadowOf(progress).getTitle().toString());

		Intent install = Host.next(update);
		File apk = new File(update.getFilesDir(), "validate_quanxing.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.parse("file://" + apk.getPath()), install.getData());
		// Byte-for-byte equality with the served zip shows the body is stored unchanged under the
		// .apk name.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/update/validate_quanxing.zip").toPath()),
				Files.readAllBytes(apk.toPath()));
		// The progress dialog is expected to stand at 100 once the file is complete.
		assertEquals(100, progress.getProgress());
	}

	@Test
	public void cancelFromThePlayerMenuFinishesWithoutDownloading() throws Exception {
		UpdateActivity update = fromMenu(Host.player("00:00:00:00:00:04"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Gives 500 ms of run time so that any late work started from the dialog would show up
		// before the checks.
		Host.run(500);
		assertTrue(update.isFinishing());
		assertNull(shadowOf(update).getNextStartedActivity());
		// The apk file must be absent, which shows cancel writes nothing to the files directory.
		assertTrue(!new File(update.getFilesDir(), "validate_quanxing.apk").exists());
	}

	/** The update screen from VideoTypesActivity's options menu (item 3). */
	private static UpdateActivity fromMenu(Activity player) {
		return Robolectric.buildActivity(UpdateActivity.class, Host.menu(player, 3)).setup().get();
	}
}
