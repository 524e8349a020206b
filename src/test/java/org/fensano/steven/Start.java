package org.fensano.steven;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not a test): the stand-in servers, then ValidateActivity in
 * Robolectric as the host; prints the screen that opened, its channel list, the banner and the
 * address handed to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Activity player = Host.player("00:11:22:33:44:55");
		Host.run(3000);
		System.out.println("== screen: " + player.getClass().getSimpleName());
		ListAdapter list = ((ListView) player.findViewById(R.id.listView)).getAdapter();
		for (int i = 0; list != null && i < list.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getItem(i);
			System.out.println("== channel: " + row.get("ItemId") + " " + row.get("ItemTitle")
					+ (row.get("ItemView") != null ? " (icon)" : ""));
		}
		for (int id : new int[] { R.id.text6, R.id.text2, R.id.text7 })
			System.out.println("== banner: " + ((TextView) player.findViewById(id)).getText());
		System.out.println("== playing: "
				+ shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView)).getVideoPath());
		Host.portal.stop();
		Host.p2p.stop();
	}
}
