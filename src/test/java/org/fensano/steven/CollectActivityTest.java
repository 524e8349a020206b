/*
 * Drives the favourites screen from the intent of a player's menu item 0, which carries the
 * current channel id "1": a title click adds that channel, a second click is refused with a toast,
 * and a row click followed by the confirm button removes it. Rows are rendered through the list
 * adapter to read their id, name and icon.
 */
package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollectActivityTest {

	@Test
	public void addsTheCurrentChannelOnceListsItWithIconAndDeletesItAfterConfirm() throws Exception {
		Intent intent = Host.menu(Host.player("00:00:00:00:00:04"), 0);
		// The player is on channel 1, and this id is what the title click saves.
		assertEquals("1", intent.getStringExtra("id"));
		CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, intent).setup().get();
		ListView list = collect.findViewById(R.id.collect_listView);
		assertEquals(0, list.getCount());

		collect.findViewById(R.id.collect_title).performClick();
		assertEquals(1, list.getCount());
		// getView with a null convertView builds a fresh row for position 0, the channel just
		// added.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("001", ((TextView) row.findViewById(R.id.ItemId)).getText().toString());
		assertEquals("新闻频道", ((TextView) row.findViewById(R.id.ItemTitle)).getText().toString());
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.ItemView)).getDrawable();
		assertNotNull(icon);
		// The icon bitmap must have been decoded from a file that exists on disk.
		assertEquals(true, new File(shadowOf(icon.getBitmap()).getCreatedFromPath()).isFile());

		// The same channel a second time: a toast, still one row.
		collect.findViewById(R.id.collect_title).performClick();
		assertEquals(collect.getString(R.string.collect_text2), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getCount());

		list.performItemClick(row, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(collect.getString(R.string.collect_text1), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirm posted to the main looper before the rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getCount());
	}
}
