package org.fensano.steven;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.P2pEngine;
import stubs.PortalServer;

/** Starts the stand-in servers once and runs the app from ValidateActivity on the host's main looper. */
class Host {
	static PortalServer portal;
	static P2pEngine p2p;

	static synchronized void servers() throws Exception {
		if (portal == null) {
			portal = PortalServer.start(0, new File("stubs/server/data"));
			p2p = P2pEngine.start(9906);
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Points the app at home (null: as set), as this device id, then starts ValidateActivity. */
	static ValidateActivity validate(String home, String mac) {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		if (home != null)
			app().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("home_page", home)
					.putString("home_page2", home).commit();
		app().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("geminisetmac", mac)
				.commit();
		return Robolectric.buildActivity(ValidateActivity.class).setup().get();
	}

	/** Runs the main looper until activity starts another one (or gives up after 20 s). */
	static Intent next(Activity activity) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(50);
		}
		return null;
	}

	/** The player the start opens for this device id, created from the start's own intent. */
	static <T extends Activity> T player(String mac) throws Exception {
		servers();
		Intent intent = next(validate(portal.homePage(), mac));
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets time pass on the main looper in steps, so worker threads can post back meanwhile. */
	static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
