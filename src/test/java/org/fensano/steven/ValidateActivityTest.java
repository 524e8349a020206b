package org.fensano.steven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValidateActivityTest {

	@Test
	public void opensThePlayerWithThePortalsChannels() throws Exception {
		Host.servers();
		Intent intent = Host.next(Host.validate(Host.portal.homePage(), "00:00:00:00:00:04"));
		assertEquals(VideoTypesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(8, ValidateActivity.tv.urlSize());
	}

	@Test
	public void unreachablePortalShowsAMessageAndNoPlayer() throws Exception {
		ValidateActivity start = Host.validate("http://127.0.0.1:1/iptv/", "00:00:00:00:00:04");
		assertNull(Host.next(start));
		assertEquals(start.getString(R.string.validate_error), ShadowToast.getTextOfLatestToast());
	}
}
