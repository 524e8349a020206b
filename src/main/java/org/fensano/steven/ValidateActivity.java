/*
 * onCreate rebuilds the shared statics on the main thread, then a worker thread runs validate on
 * network addresses and hands only its boolean outcome back to the UI thread, which opens a player
 * or shows a toast. validate clears tv's lists, tips and notice before each attempt, so a failed
 * first address leaves nothing behind for the second. ListHandler writes into tv, the statics and
 * two preference files as SAX events arrive.
 */
package org.fensano.steven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.velnero.iptv.MGplayer;
import com.velnero.iptv.MGvalue;

/**
 * The launcher. Asks the portal for this device's list, fills the state that every screen reads,
 * then opens the player: "pad" as stbtype opens VideoPadActivity, otherwise tv.live_panal picks
 * one of players (0 when out of range).
 */
public class ValidateActivity extends Activity {
	/**
	 * Static, so other screens read them directly; onCreate reassigns them at each launch before
	 * the worker fills them.
	 */
	static MGplayer tv = null;
	static CollectDataBaseAdapter collecter = null;
	static PreviewList preIns = null;
	static List<String> tips = null;
	static String tip_text8 = null;
	static String m3u8_key = null, m3u8_key1 = null, m3u8_key2 = null, m3u8_key3 = null;
	static int screenWidth = 0, screenHeight = 0;
	/**
	 * net_version is reset to 0 before the worker runs and stays 0 when version.xml cannot be read
	 * or parsed.
	 */
	static double current_version = 0, net_version = 0;
	static String home_url = null, home_url2 = null;
	/**
	 * Indexed by tv.live_panal from the portal's player element.
	 */
	private static final Class<?>[] players = { VideoActivity.class, VideoNoActivity.class,
			VideoInfoActivity.class, VideoSoftActivity.class, VideoTypesActivity.class };
	private MGvalue value = new MGvalue();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tv = new MGplayer();
		tv.getContext(this, "");
		value.getContext(this);
		collecter = new CollectDataBaseAdapter(this);
		preIns = new PreviewList();
		tips = new ArrayList<String>();
		// Statics outlive an earlier launch in the same process; the m3u8 keys stay null when the
		// answer has no m3u8 element.
		tip_text8 = m3u8_key = m3u8_key1 = m3u8_key2 = m3u8_key3 = null;
		home_url = home_url2 = tv.home_url;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		try {
			// A versionName such as "2.1" gives 2.1; "2.1.3" throws and leaves current_version as
			// it was.
			current_version = Double.parseDouble(getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		net_version = 0;
		// The first address that answers with channels wins; the second is tried only after the
		// first fails.
		new Thread() {
			public void run() {
				String home2 = getSharedPreferences("data", Context.MODE_PRIVATE).getString(
						"home_page2", home_url2);
				// The network work stays on this worker; the toast and the activity start happen
				// on the UI thread.
				final boolean ok = validate(tv.gete()) || validate(home2);
				runOnUiThread(new Runnable() {
					public void run() {
						if (ok) {
							openPlayer();
						} else {
							Toast.makeText(ValidateActivity.this, R.string.validate_error,
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Reads the portal's answer for this device into tv and the settings, then the guides, the
	 * missing icons and the update version. False when the portal gives no channel.
	 */
	private boolean validate(String home) {
		// Cleared first so that the channels and tips of a failed attempt never reach the second
		// attempt or the players.
		tv.urlClear();
		tv.typeClear();
		tips.clear();
		tip_text8 = null;
		// home must end with '/', since list.xml is appended directly.
		String answer = tv.sendServerCmd(home + "list.xml?mac=" + tv.GetMac());
		try {
			// Any SAX error, or a missing numeric attribute that makes Integer.parseInt throw
			// inside ListHandler, fails this address.
			SAXParserFactory.newInstance().newSAXParser().parse(
					new InputSource(new StringReader(answer)), new ListHandler());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// An answer that parses but holds no channel also fails, so the second address gets its
		// try.
		if (tv.urlSize() == 0)
			return false;
		new File(tv.images_icon).mkdirs();
		for (int i = 0; i < tv.urlSize(); i++) {
			int id = tv.idGet(i);
			// Guides are fetched one at a time on this worker, before the player opens.
			if (tv.getXml(id) != null)
				preIns.load(id, tv.getXml(id));
			File icon = new File(tv.images_icon + tv.imageGet(i));
			if (tv.imageGet(i) != null && !icon.exists()) {
				try {
					tv.donwFile(tv.iconurl + tv.imageGet(i), icon.getPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Comes from the device element saved above; when it is "" the URL "/version.xml" has no
		// protocol, throws and is only logged.
		String update = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getString(
				"update", "");
		try {
			net_version = Double.parseDouble(UpdateActivity.readRssXml(new InputSource(
					new URL(update + "/version.xml").openStream())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Guide, icon and version failures never make validate return false.
		return true;
	}

	private void openPlayer() {
		// value_1("stbtype") must not return null, since equals is called on it.
		Class<?> player = players[0];
		if (value.value_1("stbtype").equals("pad"))
			player = VideoPadActivity.class;
		else if (tv.live_panal >= 0 && tv.live_panal < players.length)
			player = players[tv.live_panal];
		startActivity(new Intent(this, player));
		finish();
	}

	/**
	 * One element a field: device (settings), player (tv's fields), m3u8 (keys), tip and notice
	 * (text), type and channel (pushed in list order).
	 */
	private class ListHandler extends DefaultHandler {
		/**
		 * Reset at each start tag, so endElement sees only the text after the last opening tag.
		 */
		private StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes a) {
			text.setLength(0);
			if (qName.equals("device")) {
				value.value_2("serial", a.getValue("serial"));
				SharedPreferences.Editor editor = getSharedPreferences("myconfig123",
						Context.MODE_PRIVATE).edit();
				editor.putString("leftdays", a.getValue("leftdays"));
				// A missing or non-numeric leftdaysshow throws and fails the whole validate.
				editor.putInt("leftdaysshow", Integer.parseInt(a.getValue("leftdaysshow")));
				editor.putString("update", a.getValue("update"));
				editor.commit();
			} else if (qName.equals("player")) {
				tv.urlpassword = a.getValue("urlpassword");
				tv.hotlink = a.getValue("hotlink");
				tv.checkrunurl = a.getValue("checkrunurl");
				tv.checkruntimes = Integer.parseInt(a.getValue("checkruntimes"));
				tv.exit_url = a.getValue("exit_url");
				tv.live_panal = Integer.parseInt(a.getValue("live_panal"));
				tv.iconurl = a.getValue("iconurl");
			} else if (qName.equals("m3u8")) {
				m3u8_key = a.getValue("key");
				m3u8_key1 = a.getValue("key1");
				m3u8_key2 = a.getValue("key2");
				m3u8_key3 = a.getValue("key3");
			} else if (qName.equals("type")) {
				tv.typePush(a.getValue("id"), a.getValue("name"));
			} else if (qName.equals("channel")) {
				// Pushed in document order; validate then walks them by index from 0 to
				// urlSize()-1.
				tv.urlPush(Integer.parseInt(a.getValue("id")), a.getValue("name"),
						a.getValue("url"), a.getValue("password"), a.getValue("type"),
						a.getValue("image"), a.getValue("guide"));
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Each tip adds one entry in order; a later notice replaces an earlier one.
			if (qName.equals("tip"))
				tips.add(text.toString());
			else if (qName.equals("notice"))
				tip_text8 = text.toString();
		}
	}
}
