/*
 * Runs ValidateActivity against the test portal and peer servers and checks what it leaves in its
 * static fields. These cover channel addresses, category names, tips, programme guides, cached
 * icons, the offered version and the saved settings. It also covers the fallback to the second
 * saved address when the first yields no channels. The last test covers the error toast with no
 * next screen when no portal gives a channel.
 */
package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ValidateActivityTest {

	@Test
	public void opensThePlayerWithThePortalsChannels() throws Exception {
		Host.servers();
		// Here the address is passed in directly, while the next test passes null after writing
		// home_page and home_page2.
		Intent intent = Host.next(Host.validate(Host.portal.homePage(), "00:00:00:00:00:04"));
		assertEquals(VideoTypesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(8, ValidateActivity.tv.urlSize());
		assertEquals("p2p://127.0.0.1:9906/3.ts", ValidateActivity.tv.getVideoUrl(3));
		assertEquals("收藏", ValidateActivity.tv.typeNameGet(1));
		assertEquals("k1", ValidateActivity.tv.urlpassword);
		assertTrue(ValidateActivity.tv.checkrunurl.endsWith("check?mac=00:00:00:00:00:04"));
		assertEquals(3, ValidateActivity.tips.size());
		assertTrue(ValidateActivity.tip_text8.length() > 0);
		// Guide slot 0 holds 24 entries while slot 6 holds none, so a channel without a guide
		// gives null rather than an empty list.
		assertEquals(24, ValidateActivity.preIns.getResult(0).size());
		assertNull(ValidateActivity.preIns.getResult(6));
		// Icons are cached in a temp/icon directory beside the files directory, and 7.png must be
		// there after start.
		assertTrue(new File(Host.app().getFilesDir() + "/../temp/icon/7.png").exists());
		assertEquals(2.0, ValidateActivity.net_version, 0);
		assertEquals("SN-000000000004", Host.app().getSharedPreferences("data", Context.MODE_PRIVATE)
				.getString("serial", null));
		// The update address is the home page followed by update, and it is kept in a different
		// preferences file from the serial.
		assertEquals(Host.portal.homePage() + "update", Host.app().getSharedPreferences(
				"myconfig123", Context.MODE_PRIVATE).getString("update", null));
	}

	@Test
	public void theSecondAddressServesWhenTheFirstFails() throws Exception {
		Host.servers();
		Host.app().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("home_page", "http://127.0.0.1:1/iptv/")
				.putString("home_page2", Host.portal.homePage()).commit();
		// The first address points at port 1, where no server runs in this test, so reaching
		// VideoInfoActivity shows the second address was used.
		Intent intent = Host.next(Host.validate(null, "00:00:00:00:00:02"));
		assertEquals(VideoInfoActivity.class.getName(), intent.getComponent().getClassName());

		// A first portal that answers types and tips but no channel: only the second one's stand.
		File dir = Files.createTempDirectory("portal").toFile();
		for (String name : new String[] { "devices.properties", "player.properties" })
			Files.copy(new File("stubs/server/data", name).toPath(), new File(dir, name).toPath());
		// types.txt lines are id|name pairs, and giving only two here lets the later count of six
		// show which portal supplied the categories.
		Files.write(new File(dir, "types.txt").toPath(), "0|A\n5|B\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "tips.txt").toPath(), "t1\nt2\nt3\n".getBytes(StandardCharsets.UTF_8));
		PortalServer empty = PortalServer.start(0, dir);
		try {
			Host.app().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
					.putString("home_page", empty.homePage()).commit();
			intent = Host.next(Host.validate(null, "00:00:00:00:00:02"));
			assertEquals(VideoInfoActivity.class.getName(), intent.getComponent().getClassName());
		} finally {
			// Stopped in finally so that a failed assertion does not leave this server running.
			empty.stop();
		}
		// Eight channels, six categories and the default first tip show the data came from the
		// second address, even though the first answered with types and tips.
		assertEquals(8, ValidateActivity.tv.urlSize());
		assertEquals(6, ValidateActivity.tv.typeSize());
		assertEquals("2", ValidateActivity.tv.typeIdGet(2));
		assertEquals(3, ValidateActivity.tips.size());
		assertEquals("按确认键打开频道列表", ValidateActivity.tips.get(0));
	}

	@Test
	public void noPlayerWithoutAPortalOrWithoutChannels() throws Exception {
		Host.servers();
		// A portal that answers with XML but no channel, then one that does not answer at all.
		for (String home : new String[] { Host.portal.homePage() + "update/version.xml?",
				"http://127.0.0.1:1/iptv/" }) {
			ShadowToast.reset();
			ValidateActivity start = Host.validate(home, "00:00:00:00:00:04");
			// Polls in 100 ms steps for at most 100 rounds, ten seconds of run time, until a toast
			// appears.
			for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
				Host.run(100);
			assertEquals(start.getString(R.string.validate_error), ShadowToast.getTextOfLatestToast());
			// No activity may start after the error, for either address.
			assertNull(shadowOf(start).getNextStartedActivity());
		}
	}
}
