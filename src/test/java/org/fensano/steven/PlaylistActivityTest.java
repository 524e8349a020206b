/*
 * Checks that PlaylistActivity resolves from an explicit intent. It then builds the activity under
 * Robolectric and checks that its list view starts with no rows and that its window is set to a
 * fifth of the display width.
 */
package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

	@Test
	public void opensItsListWindowByItsIntent() {
		Intent intent = new Intent(Host.app(), PlaylistActivity.class);
		assertNotNull(Host.app().getPackageManager().resolveActivity(intent, 0));
		PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
		ListView list = playlist.findViewById(R.id.listView);
		assertNotNull(list);
		assertEquals(0, list.getCount());
		WindowManager.LayoutParams p = playlist.getWindow().getAttributes();
		int width = playlist.getWindowManager().getDefaultDisplay().getWidth();
		// The cast truncates, so a 1023-pixel display expects a width of 204.
		assertEquals((int) (width * 0.2), p.width);
	}
}
