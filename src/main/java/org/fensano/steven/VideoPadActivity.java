/*
 * Plays TV channels full screen through either the platform VideoView or a LibVLC player, chosen
 * by the "decode" value in the myconfig123 preferences, and draws a channel list, a number-entry
 * box, an up/down channel banner and a programme guide over the picture. A channel switch starts
 * at a key, touch or list event and goes through timeVideo, which schedules playVideo on a timer
 * thread. playVideo saves current_id, stops the old source and, from a worker thread, sends
 * message 90, 91 or 92 to rHandler, which builds murl on the main thread and calls play_video_all.
 * Handler loops started in onCreate poll playback state, received bytes and a periodic check URL
 * until onDestroy removes them. The fields url, murl, p2pId and the gplayer_* flags are shared by
 * the main thread, timer threads and worker threads.
 */
package org.fensano.steven;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Media;
import org.videolan.vlc.Util;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.WeakHandler;

public class VideoPadActivity extends Activity implements
		IVideoPlayer {

	private final String myTag = "MYTAG";

	private VideoView myVideoView = null;

	/**
	 * One map per channel, with keys ItemView (icon bitmap), ItemTitle and ItemId (id padded to
	 * three digits). It is built once in onCreate in the order of the index i passed to
	 * ValidateActivity.tv, and the up/down keys index into it directly.
	 */
	private ArrayList<HashMap<String, Object>> myDataList = null;
	private int myPageCurrent = 0;
	private int myIndexCurrent = 0;
	private TextView pageNumView = null;
	private TextView pageAllView = null;
	private TextView leftDayView = null;

	private TextView textViewid = null;

	private ListView myListView = null;
	private MyListView pre_ListView = null;
	private LinearLayout myListLayout = null;

	private TextView myNumView = null;
	private LinearLayout myNumLayout = null;

	private TextView upDownView = null;
	private LinearLayout upDownLayout = null;

	private ImageButton buttonleft;
	private ImageButton buttonright;

	private Handler myTimerHandler = null;
	private Runnable myTimerRunnable1 = null;
	private Runnable myTimerRunnable2 = null;
	private Runnable myTimerRunnable3 = null;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Digits typed so far for a direct channel jump. It is emptied when the jump is applied,
	 * rejected or cancelled.
	 */
	private StringBuffer myStrkeyCode = null;

	/**
	 * Holds the number parsed from myStrkeyCode after each digit.
	 */
	private int keyCodeAdd = 0;

	private Runnable mRunnable = null;
	private Handler mHandler = null;

	/**
	 * gplayer_thread_started is true from the moment a media player load is claimed until that
	 * load fails or posts its playback message. gplayer_port holds the port returned by
	 * mediaplayerload and is -1 while a load is running. gplayer_exiting marks that a thread is
	 * waiting for an earlier load to exit.
	 */
	private boolean gplayer_thread_started = false;
	private boolean gplayer_playing = false;
	private boolean gplayer_exiting = false;
	private int gplayer_port = -1;

	/**
	 * murl is the last address given to play_video_all, and mRunnable plays it again when a reopen
	 * is requested. url is the current channel's source, and its scheme picks the playback route
	 * in playVideo.
	 */
	private String murl = null;
	private String url = null;

	/**
	 * The timer of the pending channel switch. timeVideo replaces it and cancels the old one, so
	 * only the latest switch runs.
	 */
	private Timer pTimer = null;
	private TimerTask pTimerTask = null;

	/**
	 * Position in myDataList reached with the up/down keys. It is set back to -1 once a switch has
	 * run or when the chosen channel is already playing.
	 */
	private int up_down_index = -1;
	private boolean showLayer = false;

	/**
	 * type_index is the category shown in the list: 0 for all channels, 1 for favourites, and any
	 * higher value is matched by typeIdGet. type_max is the number of categories.
	 */
	private int type_index = 0;
	private int type_max = 0;

	/**
	 * Guide page that previewView shows next. Each page starts at preview_page * 12.
	 */
	private int preview_page = 0;
	/**
	 * Names of the programme on air and the next one, filled in by getPreviewCurrent and shown by
	 * showLayerText.
	 */
	private String preview_current = null;
	private String preview_next = null;

	private String preview_id = null;

	/**
	 * Set by scrollPreview to redraw the guide every 3 s. mLayoutGone and onDestroy cancel it.
	 */
	private Timer preview_Timer = null;
	private TimerTask preview_TimerTask = null;

	private Runnable checkRunRunnable = null;
	private Handler checkRunHandler = null;

	/**
	 * Current channel id as a string. It is sent as chid with the check URL and passed to
	 * CollectActivity.
	 */
	private String p2pId = null;

	private Handler timeHandler = null;
	private Runnable timeRunnable = null;

	private Handler speedHandler = null;
	private Runnable speedRunnable = null;

	/**
	 * Both layouts are shown while neither player is playing and hidden once one is.
	 */
	private LinearLayout progressBar = null;
	private LinearLayout layout = null;

	// 90: p2p stream via local relay, 91: direct stream, 92: stream from the local media player
	@SuppressLint({ "HandlerLeak", "HandlerLeak", "HandlerLeak" })
	private Handler rHandler = new Handler() {
		// Runs on the main thread, so the playback calls that end it touch the views safely even
		// though playVideo sends its messages from worker threads.
		public void handleMessage(Message msg) {
			// Cleared first so that a message of any other type plays nothing.
			murl = null;
			switch (msg.what) {
			case 90: {
				String url = msg.getData().getString("url");
				String password = msg.getData().getString("password");
				String[] arrs = url.split("/");
				String[] opts = arrs[3].split("\\.");
				// The password comes from tv.hotlink and is sent only when it is not empty.
				if (password != null && password.length() > 0) {
					ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2],
							"switch_chan", password);
				} else {
					ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2],
							"switch_chan");
				}
				int decodeMode = getSharedPreferences("myconfig123",
						Context.MODE_PRIVATE).getInt("decode", 1);
				if (ValidateActivity.tv.getCpuName().equals("HI3716M")
						&& decodeMode == 1) {
					createPlaylist(opts[0] + "." + opts[1], 9906);
					murl = getFilesDir() + "/playlist.m3u8";
				} else {
					murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
				}
				break;
			}
			// This empty case has no break, so message 91 falls through to 92 and both play the
			// url they carry as it is.
			case 91: {
			}
			case 92: {
				murl = msg.getData().getString("url");
				System.out
						.println("#################### gplayer called ####################");
				break;
			}
			}
			if (murl != null) {
				play_video_all(murl);
			}
		}
	};

	/**
	 * Handler for the guide timer in scrollPreview. It moves the redraw onto the main thread,
	 * because previewView changes a list view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler preview_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String preview = msg.getData().getString("preview");
				previewView(preview);
				break;
			}

		}
	};
	/**
	 * The decoder or panel dialog that is open. Its radio listeners cancel it after a choice.
	 */
	private AlertDialog dialog = null;

	/**
	 * Builds the screen, starts the players and the polling loops, then resumes the channel saved
	 * as current_id. setContentView comes first because every findViewById below depends on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videopad);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen bright while a channel plays. The exit dialog and decodeActivity
		// release it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "ATAAW");
		wakeLock.acquire();

		preview_current = getString(R.string.video_text1);
		preview_next = getString(R.string.video_text1);

		ActivityStack.add(this);

		// Sets the bound for category cycling in the key handlers and in leftListView and
		// rightListView.
		type_max = ValidateActivity.tv.typeSize();
		myStrkeyCode = new StringBuffer();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		myVideoView = (VideoView) findViewById(R.id.videoView);
		myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				int decodeMode = getSharedPreferences("myconfig123",
						Context.MODE_PRIVATE).getInt("decode", 1);
				// restart a finished p2p stream from the local relay
				if (url != null && url.startsWith("p2p://")
						&& (decodeMode == 1 || decodeMode == 2)) {
					String[] opts = url.split("/")[3].split("\\.");
					String path = "http://127.0.0.1:9906/" + opts[0] + "."
							+ opts[1];
					myVideoView.setVideoPath(path);
					myVideoView.start();
				}
			}

		});

		// Must follow the findViewById of myVideoView, because vlc_init takes its surface holder.
		// vlc_init ends with tv.sleep(2000) on the main thread.
		vlc_init();

		myDataList = new ArrayList<HashMap<String, Object>>();

		int size = ValidateActivity.tv.urlSize();
		for (int i = 0; i < size; i++) {

			HashMap<String, Object> map = new HashMap<String, Object>();

			// BitmapFactory.decodeFile returns null when the icon file is missing. The ViewBinder
			// then returns false and the image is left to SimpleAdapter.
			map.put("ItemView", BitmapFactory.decodeFile(getFilesDir()
					+ "/../temp/icon/" + ValidateActivity.tv.imageGet(i)));

			map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
			// For example, id 7 is stored as "007". Integer.parseInt reads it back as 7 wherever
			// the id is used.
			map.put("ItemId",
					String.format("%03d", ValidateActivity.tv.idGet(i)));

			myDataList.add(map);
		}

		myListView = (ListView) findViewById(R.id.listView);
		myListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long rowId) {

						String id = (String) ((HashMap<String, Object>) myListView
								.getItemAtPosition(position)).get("ItemId");

						// The guide names are updated before timeVideo, so the banner that
						// timeVideo refreshes 500 ms later shows the new channel's programmes.
						getPreviewCurrentById(id);

						timeVideo(id);

						mLayoutGone();
					}

				});

		myListView.setTextFilterEnabled(true);

		pageView();

		myListLayout = (LinearLayout) findViewById(R.id.linearLayout1);

		myNumView = (TextView) findViewById(R.id.numView);
		myNumLayout = (LinearLayout) findViewById(R.id.numLayout);

		upDownView = (TextView) findViewById(R.id.updownView);
		upDownLayout = (LinearLayout) findViewById(R.id.updownLayout);

		// Both arrow buttons are kept out of focus so that the D-pad keeps moving within the list.
		buttonleft = (ImageButton) findViewById(R.id.imgBtnleft);
		buttonleft.setFocusable(false);
		buttonleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				leftListView();
			}
		});

		buttonright = (ImageButton) findViewById(R.id.imgBtnright);
		buttonright.setFocusable(false);
		buttonright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				rightListView();
			}
		});

		myTimerHandler = new Handler();
		// Hides the list after 30 s without activity. showListView and the up/down keys while the
		// list is open post it again to restart that wait.
		myTimerRunnable1 = new Runnable() {
			@Override
			public void run() {
				if (myListLayout.isShown()) {
					mLayoutGone();
				}
			}
		};
		// Hides the up/down banner 2 s after the last up or down press.
		myTimerRunnable2 = new Runnable() {
			@Override
			public void run() {
				if (upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
				}
			}
		};
		// Applies a typed channel number 2 s after the last digit, then selects that channel's row
		// in the list.
		myTimerRunnable3 = new Runnable() {
			@Override
			public void run() {
				if (myNumLayout.isShown()) {
					String id = myStrkeyCode.toString();
					myStrkeyCode.delete(0, myStrkeyCode.length());

					getPreviewCurrentById(id);
					timeVideo(id);

					myListView.setSelection(ValidateActivity.tv
							.getVideoNum(Integer.parseInt(id)));

					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
				}
			}
		};

		layout = (LinearLayout) findViewById(R.id.progressBar);
		progressBar = (LinearLayout) findViewById(R.id.vprogressBar);

		mHandler = new Handler();
		// Runs every second on the main thread. It shows the loading overlay while neither player
		// plays. When mediaplayerreopen() returns 1, it calls tv.sleep(1000) and plays murl again.
		// onDestroy, the exit dialog and decodeActivity remove it.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if ((myVideoView != null && myVideoView.isPlaying())
						|| (mLibVLC != null && mLibVLC.isPlaying())) {
					layout.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				} else {
					layout.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				}
				if (ValidateActivity.tv.mediaplayerreopen() == 1) {
					ValidateActivity.tv.sleep(1000);
					play_video_all(murl);
				}
				mHandler.postDelayed(this, 1000);
			}
		};
		mHandler.postDelayed(mRunnable, 1000);

		checkRunHandler = new Handler();
		checkRunRunnable = new Runnable() {
			@Override
			public void run() {
				if (p2pId != null && url != null
						&& ValidateActivity.tv.checkrunurl != null) {
					// For example, a checkrunurl of "X" and channel 5 give "X&chid=5".
					final String cmd = ValidateActivity.tv.checkrunurl
							+ "&chid=" + p2pId;
					// The report is sent off the main thread; its answer is handled back on it.
					new Thread(new Runnable() {

						@Override
						public void run() {
							final String data = ValidateActivity.tv
									.sendServerCmd(cmd);
							System.out
									.println("====== checkRunRunnable =======");
							checkRunHandler.post(new Runnable() {

								@Override
								public void run() {
									ValidateActivity.tv.getCheckCmd(
											VideoPadActivity.this, data);
								}
							});
						}
					}).start();
				}
				// Reposts every checkruntimes seconds, e.g. 30 gives 30000 ms, and at least every
				// second. A report is sent only once a channel and checkrunurl are set.
				checkRunHandler.postDelayed(checkRunRunnable,
						Math.max(1, ValidateActivity.tv.checkruntimes) * 1000);
			}
		};
		// The first run waits checkruntimes seconds without the clamp, so a value of 0 or less
		// makes it run on the next loop pass.
		checkRunHandler.postDelayed(checkRunRunnable,
				ValidateActivity.tv.checkruntimes * 1000);

		speedHandler = new Handler();
		// Every 2 s, while the loading overlay is shown, writes getUidRxBytes() followed by "kb/s"
		// into video_speed. A value of 0 or less leaves the old text.
		speedRunnable = new Runnable() {
			@Override
			public void run() {
				if (layout.isShown()) {
					TextView speed = (TextView) findViewById(R.id.video_speed);
					speed.setFocusable(false);

					// Until a channel url exists, it only reschedules itself.
					if (url == null) {
						speedHandler.postDelayed(this, 2000);
						return;
					}
					long speed_v = ValidateActivity.tv.getUidRxBytes();

					if (speed_v > 0)
						speed.setText(speed_v + "kb/s");
				}
				speedHandler.postDelayed(this, 2000);
			}
		};
		speedHandler.postDelayed(speedRunnable, 1000);

		// Resumes the last channel, or "1" on first start. p2pId is set at once so the check loop
		// can report it.
		String id = getSharedPreferences("myconfig123",
				Context.MODE_PRIVATE).getString("current_id", "1");
		p2pId = id;

		// Only a numeric saved id starts playback and the banner. Otherwise nothing plays until a
		// channel is picked.
		if (ValidateActivity.tv.isNumeric(id)) {
			int mid = Integer.parseInt(id);

			String temp = "";
			// Builds the guide string "time#name|...", for example "08:00#News|09:30#Film|". When
			// there is no result, it builds "tip#<video_text6>", which getPreviewCurrent turns
			// into video_text6 for both names.
			List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
			if (infos == null) {
				temp = "tip#" + getString(R.string.video_text6);
			} else {
				for (PreviewInfo info : infos) {
					temp += info.getTime() + "#" + info.getName() + "|";
				}
			}

			String preview = temp;

			// The string is empty only when the result list is empty. In that case preview_current
			// and preview_next keep video_text1.
			if (preview != null && !preview.equals(""))
				getPreviewCurrent(preview);

			playVideo(id);

			showLayerText();

			// Opens the update screen when a positive net_version is newer than current_version.
			if (ValidateActivity.current_version < ValidateActivity.net_version
					&& ValidateActivity.net_version > 0) {
				updateActivity();
			}
		}
	}

	/**
	 * Fills the info banner with the padded channel number, the title, the icon and
	 * preview_current and preview_next. It does not change the banner's visibility. tips must hold
	 * at least three entries, because indices 0 to 2 are read.
	 */
	private void showLayerText() {
		MarqueeTextView channelView = (MarqueeTextView) findViewById(R.id.text6);
		MarqueeTextView currentView = (MarqueeTextView) findViewById(R.id.text2);
		MarqueeTextView nextView = (MarqueeTextView) findViewById(R.id.text7);
		channelView.setText(String.format("%03d", ValidateActivity.tv.iid) + "  "
				+ ValidateActivity.tv.ttile);
		currentView.setText(preview_current);
		nextView.setText(preview_next);

		MarqueeTextView tipsView = (MarqueeTextView) findViewById(R.id.text3);

		ImageView channel_image = (ImageView) findViewById(R.id.channel_image);

		channel_image.setImageBitmap(BitmapFactory.decodeFile(getFilesDir()
				+ "/../temp/icon/" + ValidateActivity.tv.iimage));
		tipsView.setText(ValidateActivity.tips.get(0) + ValidateActivity.tips.get(1)
				+ ValidateActivity.tips.get(2));

	}

	/**
	 * Maps 1 to 7 onto the strings day1 to day7. Any other value returns null.
	 */
	@SuppressWarnings("unused")
	private String week(int id) {
		String string = null;

		switch (id) {
		case 1: {
			string = getString(R.string.day1);
			break;
		}
		case 2: {
			string = getString(R.string.day2);
			break;
		}
		case 3: {
			string = getString(R.string.day3);
			break;
		}
		case 4: {
			string = getString(R.string.day4);
			break;
		}
		case 5: {
			string = getString(R.string.day5);
			break;
		}
		case 6: {
			string = getString(R.string.day6);
			break;
		}
		case 7: {
			string = getString(R.string.day7);
			break;
		}
		}

		return string;
	}

	/**
	 * Hides the channel list and stops the guide redraw timer that scrollPreview started.
	 */
	public void mLayoutGone() {
		myListLayout.setVisibility(View.GONE);
		myListLayout.clearFocus();

		if (preview_Timer != null) {
			preview_Timer.cancel();
			preview_Timer = null;
		}
	}

	/**
	 * Skips the switch when the computed address equals the playing url. Otherwise it stops
	 * playback and schedules playVideo 200 ms later on a daemon timer. Fast presses cancel each
	 * other, so only the last switch loads. Integer.parseInt throws on an id that is not numeric.
	 */
	public void timeVideo(final String id) {
		int mid = Integer.parseInt(id);

		String new_url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid), ValidateActivity.tv.urlpassword);

		if (url != null && url.equals(new_url)) {

			up_down_index = -1;
		} else {

			// Called on the main thread, so stop_video_all skips its 2 s sleep here.
			if (myVideoView != null && myVideoView.isPlaying()) {
				stop_video_all();
			}

			// Cancels a switch that is still waiting. For example, three presses within 200 ms run
			// playVideo only for the third channel.
			if (pTimer != null) {
				pTimer.cancel();
				pTimer = null;
			}

			// switch channel shortly after, off the UI thread
			final Timer timer = new Timer(true);
			pTimer = timer;
			pTimerTask = new TimerTask() {

				@Override
				public void run() {
					playVideo(id);

					// The task cancels its own timer after the first run, so the 100000 ms period
					// is not normally reached. A newer switch's timer is left to run.
					timer.cancel();
					if (pTimer == timer)
						pTimer = null;
					up_down_index = -1;
				}
			};
			pTimer.schedule(pTimerTask, 200, 100000);

			// The banner is refreshed 500 ms later on the main thread, after the 200 ms switch
			// delay.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showLayerText();
				}
			}, 500);
		}
	}

	/**
	 * Runs on the switch timer thread when called from timeVideo and on the main thread when
	 * called from onCreate. commit() writes current_id at once, so showListView and the next start
	 * see the new channel.
	 */
	public void playVideo(final String id) {
		SharedPreferences settings = getSharedPreferences(
				"myconfig123", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("current_id", id);
		editor.commit();

		p2pId = id;

		// A media player load is still running when it was started and has no port yet. The call
		// returns if another switch is already making that load exit, and asks it to exit
		// otherwise.
		if (gplayer_thread_started && gplayer_port < 0) {
			if (gplayer_exiting) {
				return;
			} else {
				ValidateActivity.tv.mediaplayerexit();
			}
		}

		// stop whatever the previous url was playing
		if (url != null) {
			// For a p2p source, nothing is stopped here. For http and rtsp, the VideoView is
			// stopped only while it plays. For rtmp, udp and mms, a load that ended with a port is
			// unloaded and the players are stopped.
			if (url.startsWith("p2p://")) {
			} else if (url.startsWith("http://") || url.startsWith("rtsp://")) {
				if (myVideoView != null && myVideoView.isPlaying()) {
					stop_video_all();
				}
			} else if (url.startsWith("rtmp://") || url.startsWith("udp://")
					|| url.startsWith("mms://")) {
				if (!gplayer_thread_started && gplayer_port > 0) {
					ValidateActivity.tv.mediaplayerunload();
				}

				if (myVideoView != null) {
					stop_video_all();
				}
			}
		}

		// The id must be numeric. onCreate checks this, and the other callers pass ItemId values
		// or typed digits.
		int mid = Integer.parseInt(id);
		// urlpassword counts as absent when it is null, the text "null" or empty.
		if (ValidateActivity.tv.urlpassword != null
				&& !ValidateActivity.tv.urlpassword.equals("null")
				&& ValidateActivity.tv.urlpassword.length() > 0) {
			url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid), ValidateActivity.tv.urlpassword);
		} else {
			url = ValidateActivity.tv.getVideoUrl(mid);
			url = "http://127.0.0.1/";
		}

		System.out.println("=====mediaplayerurl:=====" + url);

		SharedPreferences settings4 = getSharedPreferences(
				"myconfig123", Context.MODE_PRIVATE);

		// With decode 3, any url that is not p2p goes to message 91, whatever its scheme.
		int decodeMode = settings4.getInt("decode", 1);

		// Each branch sends its message from a new thread. That thread reads the url field when it
		// runs, not when it was started. removeMessages drops a queued message of the same type,
		// so only the newest address plays.
		if (url != null) {

			if (decodeMode == 3) {
				if (url.startsWith("p2p://")) {

					new Thread(new Runnable() {

						@Override
						public void run() {
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("url", url);
							data.putString("password", ValidateActivity.tv.hotlink);

							msg.setData(data);
							msg.what = 90;

							if (rHandler.hasMessages(90))
								rHandler.removeMessages(90);

							rHandler.sendMessage(msg);
						}
					}).start();
				} else {
					new Thread(new Runnable() {

						@Override
						public void run() {
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("url", url);

							msg.setData(data);
							msg.what = 91;

							if (rHandler.hasMessages(91))
								rHandler.removeMessages(91);

							rHandler.sendMessage(msg);
						}
					}).start();
				}
			} else {
				if (url.startsWith("p2p://")) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("url", url);
							data.putString("password", ValidateActivity.tv.hotlink);

							msg.setData(data);
							msg.what = 90;

							if (rHandler.hasMessages(90))
								rHandler.removeMessages(90);

							rHandler.sendMessage(msg);
						}
					}).start();
				} else if (url.startsWith("http://")
						|| url.startsWith("rtsp://")) {
					// Before an http or rtsp source plays, a media player load that is still
					// running is told to exit.
					if (gplayer_thread_started && gplayer_port < 0) {
						ValidateActivity.tv.mediaplayerexit();
					}

					new Thread(new Runnable() {

						@Override
						public void run() {
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putString("url", url);

							msg.setData(data);
							msg.what = 91;

							if (rHandler.hasMessages(91))
								rHandler.removeMessages(91);

							rHandler.sendMessage(msg);
						}
					}).start();
				} else if (url.startsWith("rtmp://") || url.startsWith("udp://")
						|| url.startsWith("mms://")) {
					new Thread(new Runnable() {

						@Override
						public void run() {

							// Holds the address that this thread loads. It is copied inside the
							// lock, so a later switch that changes url cannot change what this
							// thread loads.
							String load_url;

							// The checks, the waits and the claim are one step, so two switches
							// never load at once; the load takes the url set at the claim.
							synchronized (VideoPadActivity.this) {
								// wait for a previous media player load to exit
								if (gplayer_thread_started && gplayer_port < 0) {
									// If another thread is already making the earlier load exit,
									// this one gives up. Otherwise it unloads, marks exiting,
									// waits 2 s, asks the load to exit and then polls once per
									// second, up to 10 times, for gplayer_thread_started to turn
									// false.
									if (gplayer_exiting) {
										return;
									}
									ValidateActivity.tv.mediaplayerunload();
									gplayer_exiting = true;
									ValidateActivity.tv.sleep(2000);
									if (gplayer_thread_started
											&& gplayer_port < 0) {
										ValidateActivity.tv.mediaplayerexit();

										for (int ii = 0; ii < 10; ii++) {
											ValidateActivity.tv.sleep(1000);
											if (gplayer_thread_started == false) {
												gplayer_exiting = false;
												break;
											}
										}

									}
								} else if (gplayer_thread_started == false
										&& gplayer_port > 0) {
									ValidateActivity.tv.mediaplayerunload();
									ValidateActivity.tv.sleep(1000);
								} else if (gplayer_thread_started) {
									return;
								}

								gplayer_exiting = false;
								gplayer_thread_started = true;

								gplayer_port = -1;
								load_url = url;
							}
							// The load runs outside the lock. While it runs, gplayer_port is -1,
							// so a newer switch sees a load in progress and takes the exit path
							// above.
							gplayer_port = ValidateActivity.tv.mediaplayerload(
									load_url, 1);

							System.out
									.println("#################### port: "
											+ gplayer_port);

							// A negative port means the load failed. Clearing the flag lets the
							// next switch start without waiting.
							if (gplayer_port < 0) {
								gplayer_thread_started = false;
							} else {
								try {
									FileOutputStream outStream = openFileOutput(
											"playlist.m3u8",
											Context.MODE_WORLD_READABLE);
									String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\nhttp://127.0.0.1:"
											+ gplayer_port
											+ "/"
											+ "video.ts"
											+ "\n#EXT-X-ENDLIST\n";

									try {
										outStream.write(text.getBytes());
										outStream.flush();
										outStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}

								String murl = getFilesDir()
										+ "/playlist.m3u8";

								Message msg = new Message();
								Bundle data = new Bundle();
								// The local playlist is played on the AML8726 CPU or for udp
								// sources. Every other case plays the fixed address on port 8084,
								// whatever port the load returned.
								if (ValidateActivity.tv.getCpuName().equals(
										"AML8726")
										|| load_url.startsWith("udp://")) {
									data.putString("url", murl);
								} else {
									data.putString("url",
											"http://127.0.0.1:8084/video.ts");
								}

								msg.setData(data);
								msg.what = 92;

								if (rHandler.hasMessages(92))
									rHandler.removeMessages(92);

								rHandler.sendMessage(msg);

								// Only the started flag is cleared. gplayer_port keeps the port,
								// so the next rtmp, udp or mms switch unloads it through the port
								// > 0 branch.
								gplayer_thread_started = false;
							}
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Any finger lift opens the channel list if it is hidden. The event is still passed on as
	 * usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP: {
			showListView();
			break;
		}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Handles ACTION_DOWN only. Cases that return true consume the key, and every other key also
	 * reaches super.dispatchKeyEvent.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();

			// digit keys 0-9 build a channel number
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && myListLayout.isShown() == false) {

				// Each digit restarts the 2 s wait before the typed number is applied.
				myTimerHandler.removeCallbacks(myTimerRunnable3);
				myTimerHandler.postDelayed(myTimerRunnable3, 2000);

				if (upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
				}

				// Appends the digit and parses the whole entry. For example, 1 then 2 gives 12,
				// and 0, 0, 7 gives 7.
				keyCodeAdd = Integer.parseInt((myStrkeyCode
						.append(keyCode - KeyEvent.KEYCODE_0)).toString());

				// Every prefix typed must be an existing channel. To reach 123, channels 1 and 12
				// must exist, or the entry is rejected after the first missing one.
				if (ValidateActivity.tv.existVideoId(keyCodeAdd) == false
						|| keyCodeAdd < 0) {
					Toast.makeText(this, getString(R.string.video_text7),
							Toast.LENGTH_SHORT).show();

					myNumView.setText("");

					myStrkeyCode.delete(0, myStrkeyCode.length());
					myTimerHandler.removeCallbacks(myTimerRunnable3);

					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
					return true;
				} else {
					myNumView.setText(getString(R.string.video_text8)
							+ keyCodeAdd);

					myNumLayout.setVisibility(View.VISIBLE);
					myNumLayout.requestFocus();
				}
			}

			switch (keyCode) {
			// BACK first closes the list, then the number box, then the up/down banner, consuming
			// the key each time. With nothing open, it asks whether to exit.
			case KeyEvent.KEYCODE_BACK: {
				if (myListLayout.isShown()) {
					mLayoutGone();
					return true;
				} else {
					if (myNumLayout.isShown()) {
						myNumView.setText("");
						myStrkeyCode = new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
						myNumLayout.clearFocus();
						return true;
					} else if (upDownLayout.isShown()) {
						upDownView.setText("");
						upDownLayout.setVisibility(View.GONE);
						upDownLayout.clearFocus();
						return true;
					} else {

						new AlertDialog.Builder(this)
								.setTitle(getString(R.string.video_text9))
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton(getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// The exit runs in this order: stop the playback
												// poll, release the wake lock, unload the media
												// player, report exit_url, stop the relay on port
												// 9906, finish all activities, release the players.
												// System.exit(1) then ends the process.
												mHandler.removeCallbacks(mRunnable);

												wakeLock.release();

												ValidateActivity.tv.mediaplayerunload();

												if (ValidateActivity.tv.exit_url != null) {
													ValidateActivity.tv
															.sendServerCmd(ValidateActivity.tv.exit_url);
												}

												ValidateActivity.tv
														.sendHttpRequestStopAll(9906);

												finish();

												ActivityStack.finish();

												destroy_video_all();

												System.exit(1);
											}
										})
								.setNegativeButton(getString(R.string.cancel),
										null).show();

					}
				}
				break;
			}
			// While the list is open, UP only extends the list's 30 s timeout and the list moves
			// its own selection. Otherwise it cancels any typed number and moves to the next
			// channel.
			case KeyEvent.KEYCODE_DPAD_UP: {
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);

					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index));

				} else {
					myTimerHandler.removeCallbacks(myTimerRunnable2);
					myTimerHandler.postDelayed(myTimerRunnable2, 2000);

					if (myNumLayout.isShown()) {
						keyCodeAdd = 0;
						myNumView.setText("");
						myStrkeyCode = new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
						myNumLayout.clearFocus();
					}

					// The position is computed each time from the channel in tv.iid, not from the
					// last up_down_index. The step wraps, so with 50 channels position 49 goes to
					// 0.
					up_down_index = ValidateActivity.tv
							.getVideoNum(ValidateActivity.tv.iid);
					up_down_index++;
					if (up_down_index >= myDataList.size()) {
						up_down_index = 0;
					}

					Log.i("MYTAG index:", "" + up_down_index);
					Log.i("MYTAG page:", "" + myPageCurrent);
					myListView.setSelection(up_down_index);

					String id = myDataList.get(up_down_index).get("ItemId")
							.toString();
					String title = myDataList.get(up_down_index)
							.get("ItemTitle").toString();

					upDownView.setText(id + "  " + title);

					upDownLayout.setVisibility(View.VISIBLE);
					upDownLayout.requestFocus();

					getPreviewCurrentById(id);
					timeVideo(id);
				}

				break;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);

					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index));

				} else {
					myTimerHandler.removeCallbacks(myTimerRunnable2);
					myTimerHandler.postDelayed(myTimerRunnable2, 2000);

					if (myNumLayout.isShown()) {
						keyCodeAdd = 0;
						myNumView.setText("");
						myStrkeyCode = new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
						myNumLayout.clearFocus();
					}

					up_down_index = ValidateActivity.tv
							.getVideoNum(ValidateActivity.tv.iid);
					// DOWN wraps the other way, so position 0 goes to the last channel.
					up_down_index--;
					if (up_down_index < 0) {
						up_down_index = myDataList.size() - 1;
					}

					Log.i("MYTAG index:", "" + up_down_index);
					myListView.setSelection(up_down_index);

					String id = myDataList.get(up_down_index).get("ItemId")
							.toString();
					String title = myDataList.get(up_down_index)
							.get("ItemTitle").toString();

					upDownView.setText(id + "  " + title);

					upDownLayout.setVisibility(View.VISIBLE);
					upDownLayout.requestFocus();

					getPreviewCurrentById(id);
					timeVideo(id);
				}
				break;
			}
			// With the list open, LEFT shows the previous category. Otherwise it lowers the music
			// volume by one step, not below 0, and shows the system volume bar with a sound.
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				if (myListLayout.isShown()) {
					leftListView();
				} else {
					AudioManager audioManager = (AudioManager) this
							.getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					--currentVolume;
					if (currentVolume < 0) {
						currentVolume = 0;
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume, AudioManager.FLAG_SHOW_UI
									| AudioManager.FLAG_PLAY_SOUND);
				}

				break;
			}
			// With the list open, RIGHT shows the next category. Otherwise it raises the volume by
			// one step, up to getStreamMaxVolume.
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				if (myListLayout.isShown()) {
					rightListView();
				} else {
					AudioManager audioManager = (AudioManager) this
							.getSystemService(Context.AUDIO_SERVICE);
					int maxVolume = audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int currentVolume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					++currentVolume;
					if (currentVolume > maxVolume) {
						currentVolume = maxVolume;
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume, AudioManager.FLAG_SHOW_UI
									| AudioManager.FLAG_PLAY_SOUND);
				}

				break;
			}
			// CENTER or ENTER closes the number box and the banner and opens the list if it is
			// hidden. With the list open, the key falls through to super, so the list gets the
			// click.
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: {

				if (myNumLayout.isShown()) {
					keyCodeAdd = 0;
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
				}

				if (upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
				}

				if (myListLayout.isShown() == false) {
					showListView();
					return true;
				}

				break;
			}
			// Moves to the next category and wraps, so with type_max 3 the order is 0, 1, 2, 0.
			// The list reloads only when more than one category exists.
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_PAGE_DOWN: {
				if (type_index < (type_max - 1))
					type_index++;
				else
					type_index = 0;

				if (type_max > 1) {
					pageViewType(type_index);
					myListView.requestFocus();
					myListView.setSelection(0);

					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index));
				}
				break;
			}
			// Moves to the previous category and wraps, so 0 goes to type_max - 1.
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_PAGE_UP: {
				if (type_index > 0)
					type_index--;
				else
					type_index = type_max - 1;

				if (type_max > 1) {
					pageViewType(type_index);
					myListView.requestFocus();
					myListView.setSelection(0);

					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index));
				}
				break;
			}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Shows every channel from myDataList in the list, using the map rows as they are, and sets
	 * the title for type_index.
	 */
	private void pageView() {

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		System.out.println("#################### pageView : " + myPageCurrent
				+ "####################");

		for (int i = 0; i < myDataList.size(); i++) {
			if (i <= (myDataList.size() - 1)) {
				list.add(myDataList.get(i));
			}
		}

		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.listitem, new String[] { "ItemView", "ItemId",
						"ItemTitle" }, new int[] { R.id.ItemView,
						R.id.ItemId, R.id.ItemTitle });

		myListView.setAdapter(adapter);

		// The binder sets Bitmap values on ImageViews and returns false for everything else, so
		// SimpleAdapter binds the ID and title text itself.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object value,
					String textRepresentation) {
				boolean flag = false;
				if ((view instanceof ImageView) & (value instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) value;
					iv.setImageBitmap(bm);
					flag = true;
				}
				return flag;
			}
		});

		TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
		listTitle.setText(ValidateActivity.tv.typeNameGet(type_index));

	}

	/**
	 * Category 0 shows all channels, category 1 shows the favourites, and any other category
	 * filters channels by type id. The filter branch does not set the list title, so its callers
	 * do.
	 */
	private void pageViewType(int type) {

		if (type == 0) {
			pageView();
		} else if (type == 1) {
			pageCollectView();
		} else {
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

			int size = ValidateActivity.tv.urlSize();
			for (int i = 0; i < size; i++) {

				// A channel's types are a comma list such as "2,5"; only whole ids match.
				if (("," + ValidateActivity.tv.typeGet(i) + ",").indexOf(
						"," + ValidateActivity.tv.typeIdGet(type) + ",") >= 0) {
					// For example, types "2,5" become ",2,5,". Type id 2 matches through ",2,",
					// while type id 25 would not match.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemView", BitmapFactory.decodeFile(getFilesDir()
							+ "/../temp/icon/" + ValidateActivity.tv.imageGet(i)));

					map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
					map.put("ItemId",
							String.format("%03d", ValidateActivity.tv.idGet(i)));

					list.add(map);
				}
			}

			SimpleAdapter adapter = new SimpleAdapter(this, list,
					R.layout.listitem,
					new String[] { "ItemView", "ItemId", "ItemTitle" },
					new int[] { R.id.ItemView, R.id.ItemId, R.id.ItemTitle });

			myListView.setAdapter(adapter);

			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				public boolean setViewValue(View view, Object value,
						String textRepresentation) {
					boolean flag = false;
					if ((view instanceof ImageView) & (value instanceof Bitmap)) {
						ImageView iv = (ImageView) view;
						Bitmap bm = (Bitmap) value;
						iv.setImageBitmap(bm);
						flag = true;
					}
					return flag;
				}
			});
		}
	}

	/**
	 * Builds the favourites list from the "channel" column of the collecter cursor. These ids are
	 * used unpadded, and their names and icons are looked up by id. An empty cursor leaves the
	 * list empty. The collecter is opened before the fetch and closed after the adapter is set.
	 */
	private void pageCollectView() {

		TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
		listTitle.setText(ValidateActivity.tv.typeNameGet(1));

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		ValidateActivity.collecter.open();
		Cursor cur = ValidateActivity.collecter.fetchAllData();

		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			String id = cur.getString(cur.getColumnIndex("channel"));
			String image = ValidateActivity.tv.getVideoImage(Integer.parseInt(id));
			String name = ValidateActivity.tv.getVideoName(Integer.parseInt(id));

			System.out.println("image id name" + image + "#" + id + "id" + name
					+ "name");

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemView",
					BitmapFactory.decodeFile(getFilesDir() + "/../temp/icon/" + image));

			map.put("ItemTitle", name);
			map.put("ItemId", id);

			list.add(map);
			cur.moveToNext();
		}
		cur.close();

		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.listitem, new String[] { "ItemView", "ItemId",
						"ItemTitle" }, new int[] { R.id.ItemView,
						R.id.ItemId, R.id.ItemTitle });

		myListView.setAdapter(adapter);

		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object value,
					String textRepresentation) {
				boolean flag = false;
				if ((view instanceof ImageView) & (value instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) value;
					iv.setImageBitmap(bm);
					flag = true;
				}
				return flag;
			}
		});
		ValidateActivity.collecter.close();
	}

	/**
	 * Sets the on-air and next names, then redraws the guide every 3 s from a daemon timer through
	 * preview_Handler. Any earlier timer is cancelled first. If the guide string is empty, the
	 * guide list is cleared.
	 */
	private void scrollPreview(String id) {

		if (preview_Timer != null) {
			preview_Timer.cancel();
			preview_Timer = null;
		}

		int mid = Integer.parseInt(id);

		String temp = "";
		List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
		if (infos == null) {
			temp = "tip#" + getString(R.string.video_text6);
		} else {
			for (PreviewInfo info : infos) {
				temp += info.getTime() + "#" + info.getName() + "|";
			}
		}

		String preview = temp;

		if (preview != null && !preview.equals("")) {
			getPreviewCurrent(preview);
			preview_Timer = new Timer(true);
			preview_TimerTask = new TimerTask() {

				@Override
				public void run() {

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("preview", preview);

					msg.setData(data);
					msg.what = 0;

					preview_Handler.sendMessage(msg);
				}
			};
			preview_Timer.schedule(preview_TimerTask, 0, 3000);
		} else {
			previewClear();
		}
	}

	/**
	 * Builds the same "time#name|" guide string as onCreate and lets getPreviewCurrent pick the
	 * on-air and next names.
	 */
	private void getPreviewCurrentById(String id) {
		int mid = Integer.parseInt(id);

		String temp = "";
		List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
		if (infos == null) {
			temp = "tip#" + getString(R.string.video_text6);
		} else {
			for (PreviewInfo info : infos) {
				temp += info.getTime() + "#" + info.getName() + "|";
			}
		}

		getPreviewCurrent(temp);

	}

	// preview entries are "HH:mm#name" separated by '|'
	private void getPreviewCurrent(String preview) {

		// index counts the entries whose start is at or before the current time. Because it is
		// then used as a position, the entries are expected in time order. For example, at 09:45
		// the guide "08:00#News|09:30#Film|11:00#Sport|" gives index 2, current Film and next
		// Sport.
		System.out.println("getPreviewCurrent:" + preview);

		Calendar calendar = Calendar.getInstance();
		int nhour = calendar.get(Calendar.HOUR_OF_DAY);
		int nminute = calendar.get(Calendar.MINUTE);

		// The text "null" counts as no guide and leaves both names unchanged.
		if (preview != null && preview.equals("null") == false) {
			String[] previews = preview.split("\\|");

			int index = 0;

			for (int ii = 0; ii < previews.length; ii++) {
				if (previews[ii] == null || previews[ii].equals("")) {
					continue;
				}
				String[] items = previews[ii].split("#");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("PreviewTime", items[0]);

				String[] times = items[0].split(":");

				// An entry whose time has no colon, such as the "tip#" placeholder, sets both
				// names to video_text6 and ends the method.
				if (times.length < 2) {
					preview_current = getString(R.string.video_text6);
					preview_next = getString(R.string.video_text6);

					preview_page = 0;

					return;
				}

				// A non-numeric hour or minute throws NumberFormatException.
				int hour = Integer.parseInt(times[0]);
				int minute = Integer.parseInt(times[1]);

				if (hour < nhour) {
					index++;
				} else if (hour == nhour) {
					if (minute <= nminute) {
						index++;
					}
				}

				// This is the page that holds the entry on air. For example, index 14 gives page
				// 1.
				preview_page = index / 12;
				if (index % 12 > 0) {
					preview_page++;
					preview_page--;
				}
			}

			System.out.println("getPreviewCurrent index :" + index);

			// index entries have started: previews[index - 1] is on air and previews[index] comes
			// next. Before the first entry or after the last, the missing one shows video_text12.
			String[] items = index < previews.length ? previews[index].split("#")
					: new String[0];

			// An empty items array, past the last entry, also ends up here and shows video_text12.
			if (items.length >= 2) {
				preview_next = items[1];
			} else {
				preview_next = getString(R.string.video_text12);
			}

			if (((index - 1) >= 0) && previews.length > 0) {
				String[] items_current = previews[index - 1].split("#");
				if (items_current.length >= 2) {
					preview_current = items_current[1];
				} else {
					preview_current = getString(R.string.video_text12);
				}
			} else {
				preview_current = getString(R.string.video_text12);
			}
		}
	}

	/**
	 * Lists every guide entry from preview_page * 12 to the end, then moves preview_page on and
	 * wraps it. For example, 30 entries give 3 pages, shown in the order 0, 1, 2, 0. index starts
	 * at -1 and counts the started entries in the listed rows, so it ends at the row of the entry
	 * on air (-1 if none) for setCurrentIndex.
	 */
	private void previewView(String preview) {
		Calendar calendar = Calendar.getInstance();
		int nhour = calendar.get(Calendar.HOUR_OF_DAY);
		int nminute = calendar.get(Calendar.MINUTE);

		String[] previews = preview.split("\\|");

		if (previews.length > 0) {
			int preview_page_total = previews.length / 12;
			if (previews.length % 12 > 0) {
				preview_page_total++;
			}

			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

			int index = -1;

			for (int ii = preview_page * 12; ii < previews.length; ii++) {
				System.out.println("previewView length " + previews.length);
				if ((previews.length - 1) < ii || ii < 0) {
					break;
				}
				String[] items = previews[ii].split("#");

				HashMap<String, Object> map = new HashMap<String, Object>();
				// Entries without a name after '#' are left out of the list and do not count
				// toward index.
				if (items.length >= 2) {
					String[] times = items[0].split(":");
					if (times.length >= 2) {
						map.put("PreviewTime", items[0]);

						int hour = Integer.parseInt(times[0]);
						int minute = Integer.parseInt(times[1]);

						if (hour < nhour) {
							index++;
						} else if (hour == nhour) {
							if (minute <= nminute) {
								index++;
							}
						}

					} else {
						map.put("PreviewTime", "");
					}

					map.put("PreviewText", items[1]);

					list.add(map);
				}
			}

			preview_page++;
			if (preview_page >= preview_page_total) {
				preview_page = 0;
			}

			MySimpleAdapter adapter = new MySimpleAdapter(this, list,
					R.layout.pre_listitem, new String[] { "PreviewTime",
							"PreviewText" }, new int[] { R.id.PreviewTime,
							R.id.PreviewText });

			System.out.println("time:" + nhour + ":" + nminute);

			System.out.println(index);
			adapter.setCurrentIndex(index);

			pre_ListView.setAdapter(adapter);
		}
	}

	/**
	 * Opens the list only when it is hidden, and returns whether it did. It always resets to
	 * category 0 and selects the saved current_id channel, which defaults to "0" here. The list
	 * hides itself after 30 s without activity.
	 */
	public boolean showListView() {
		boolean flag = false;
		if (myListLayout.isShown() == false) {

			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 30000);

			myListView.setFocusable(true);
			myListView.requestFocus();

			myListLayout.setVisibility(View.VISIBLE);

			SharedPreferences settings3 = getSharedPreferences(
					"myconfig123", Context.MODE_PRIVATE);
			String currentId = settings3.getString("current_id", "0");
			int index = ValidateActivity.tv.getVideoNum(Integer.parseInt(currentId));

			type_index = 0;
			pageViewType(type_index);

			myListView.setFocusable(true);

			myListLayout.setVisibility(View.VISIBLE);

			myListLayout.requestFocus();

			myListView.requestFocus();
			myListView.setSelection(index);

			System.out.println("#################### " + index
					+ " ####################");

			flag = true;
		}
		return flag;
	}

	/**
	 * Acts only while the list is open. It steps to the previous category and wraps, in the same
	 * way as the page-up keys.
	 */
	public void leftListView() {

		if (myListLayout.isShown()) {
			if (type_index > 0) {
				type_index--;
			} else {
				type_index = type_max - 1;
			}

			if (type_max > 1) {
				pageViewType(type_index);
				myListView.requestFocus();
				myListView.setSelection(0);

				TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
				listTitle.setText(ValidateActivity.tv.typeNameGet(type_index));
			}
		}
	}

	/**
	 * Acts only while the list is open. It steps to the next category and wraps, in the same way
	 * as the page-down keys.
	 */
	public void rightListView() {

		if (myListLayout.isShown()) {
			if (type_index < (type_max - 1)) {
				type_index++;
			} else {
				type_index = 0;
			}

			if (type_max > 1) {
				pageViewType(type_index);
				myListView.requestFocus();
				myListView.setSelection(0);

				TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
				listTitle.setText(ValidateActivity.tv.typeNameGet(type_index));
			}
		}

	}

	public void createPlaylist(String id, int port) {
		try {
			FileOutputStream outStream = openFileOutput("playlist.m3u8",
					Context.MODE_WORLD_READABLE);
			String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\nhttp://127.0.0.1:"
					+ Integer.toString(port) + "/" + id + "\n#EXT-X-ENDLIST\n";
			try {
				outStream.write(text.getBytes());
				outStream.flush();
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the guide list by giving it an adapter with no rows.
	 */
	private void previewClear() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		MySimpleAdapter adapter = new MySimpleAdapter(this, list,
				R.layout.pre_listitem, new String[] { "PreviewTime",
						"PreviewText" }, new int[] { R.id.PreviewTime,
						R.id.PreviewText });

		pre_ListView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item ids 0 to 4 are the cases in onOptionsItemSelected. The order argument differs
		// from the id, so the panel item (id 4) is shown third.
		menu.add(0, 0, 0, getString(R.string.collect)).setIcon(
				R.drawable.setting);
		menu.add(0, 1, 1, getString(R.string.decode)).setIcon(
				R.drawable.setting);
		menu.add(0, 4, 2, getString(R.string.panel_text1))
				.setIcon(R.drawable.setting);
		menu.add(0, 2, 3, getString(R.string.tip_text5)).setIcon(
				R.drawable.setting);
		menu.add(0, 3, 4, getString(R.string.tip_text6)).setIcon(
				R.drawable.update2);

		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Every item, known or not, is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: {
			collectActivity();
			break;
		}
		case 1: {
			decodeActivity();
			break;
		}
		case 2: {
			setwebviewActivity();
			break;
		}
		case 3: {
			updateActivity();
			break;
		}
		case 4: {
			panelActivity();
			break;
		}
		}

		return true;

	}

	/**
	 * Shows the three decoder choices with the saved one checked. setChecked runs before the
	 * listener is attached, so opening the dialog does not restart anything. Picking another
	 * choice stops playback, saves it and restarts this activity.
	 */
	private void decodeActivity() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.decode, null);

		RadioGroup radiogroup = (RadioGroup) view.findViewById(R.id.RadioGroup);

		RadioButton radiobutton1 = (RadioButton) view
				.findViewById(R.id.RadioDecode1);
		RadioButton radiobutton2 = (RadioButton) view
				.findViewById(R.id.RadioDecode2);
		RadioButton radiobutton3 = (RadioButton) view
				.findViewById(R.id.RadioDecode3);

		SharedPreferences settings4 = getSharedPreferences(
				"myconfig123", Context.MODE_PRIVATE);

		int decodeMode = settings4.getInt("decode", 1);
		if (decodeMode == 3) {
			radiobutton3.setChecked(true);
			radiobutton3.setFocusable(true);
			radiobutton3.requestFocus();
		} else if (decodeMode == 2) {
			radiobutton2.setChecked(true);
			radiobutton2.setFocusable(true);
			radiobutton2.requestFocus();
		} else {
			radiobutton1.setChecked(true);
			radiobutton1.setFocusable(true);
			radiobutton1.requestFocus();
		}

		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				int radioButtonId = group.getCheckedRadioButtonId();

				System.out.println("radioButtonId = " + radioButtonId);

				SharedPreferences settings = getSharedPreferences(
						"myconfig123", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				stop_video_all();

				switch (radioButtonId) {
				case R.id.RadioDecode1: {
					editor.putInt("decode", 1);
					editor.commit();
					break;
				}
				case R.id.RadioDecode2: {
					editor.putInt("decode", 2);
					editor.commit();
					break;
				}
				case R.id.RadioDecode3: {
					editor.putInt("decode", 3);
					editor.commit();
					break;
				}
				}

				if (dialog != null)
					dialog.cancel();

				// The playback poll is removed before finish so it cannot fire into the closing
				// instance.
				mHandler.removeCallbacks(mRunnable);

				// the restarted activity takes its own wake lock
				wakeLock.release();

				// The media player load is unloaded before the new instance starts its own
				// playback.
				ValidateActivity.tv.mediaplayerunload();

				// restart the activity so the new decoder is used
				finish();
				ActivityStack.finish();

				Intent intent = new Intent();
				intent.setClass(VideoPadActivity.this, VideoPadActivity.class);
				startActivity(intent);
			}
		});

		dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.decode4)).setView(view).show();
	}

	/**
	 * Stored as stbtype in the "data" preferences.
	 */
	private void panelActivity() {
		// Shows the box and pad choices, preselected from stbtype with "box" as the default. A
		// pick is saved and closes the dialog without a restart.
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.panel, null);

		RadioGroup radiogroup = (RadioGroup) view.findViewById(R.id.RadioGroup);

		RadioButton radiobutton1 = (RadioButton) view
				.findViewById(R.id.RadioDecode1);
		RadioButton radiobutton2 = (RadioButton) view
				.findViewById(R.id.RadioDecode2);

		SharedPreferences settings4 = getSharedPreferences(
				"data", Context.MODE_PRIVATE);

		String type = settings4.getString("stbtype", "box");
		if (type.equals("pad")) {
			radiobutton2.setChecked(true);
			radiobutton2.setFocusable(true);
			radiobutton2.requestFocus();
		} else {
			radiobutton1.setChecked(true);
			radiobutton1.setFocusable(true);
			radiobutton1.requestFocus();
		}

		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				int radioButtonId = group.getCheckedRadioButtonId();

				System.out.println("radioButtonId = " + radioButtonId);

				SharedPreferences settings = getSharedPreferences(
						"data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				switch (radioButtonId) {
				case R.id.RadioDecode1: {
					editor.putString("stbtype", "box");
					editor.commit();
					break;
				}
				case R.id.RadioDecode2: {
					editor.putString("stbtype", "pad");
					editor.commit();
					break;
				}
				}

				if (dialog != null)
					dialog.cancel();
			}
		});

		dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.panel_text1)).setView(view).show();

	}

	/**
	 * Opens the favourites screen and passes the current channel as the "id" extra when one is
	 * known.
	 */
	private void collectActivity() {
		Intent intent = new Intent();
		if (p2pId != null)
			intent.putExtra("id", p2pId);
		intent.setClass(this, CollectActivity.class);
		startActivity(intent);
	}

	@SuppressWarnings("unused")
	private void setupActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SetupActivity.class);
		startActivity(intent);
	}

	private void setwebviewActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SetWebview.class);
		startActivity(intent);
	}

	/**
	 * Called from the menu, and from onCreate when a newer version is reported.
	 */
	private void updateActivity() {
		Intent intent = new Intent();
		intent.setClass(this, UpdateActivity.class);
		startActivity(intent);
	}

	/**
	 * Got from Util.getLibVlcInstance in vlc_init. It stays null if that call fails, and the stop,
	 * destroy and surface-destroyed paths check for null.
	 */
	private LibVLC mLibVLC;

	private SurfaceHolder mSurfaceHolder;

	private int mVideoHeight = 0;
	private int mVideoWidth = 0;
	private int mVideoVisibleHeight = 0;
	private int mVideoVisibleWidth = 0;
	/**
	 * Calculated as 16 / bytes-per-pixel - 1: RGBX_8888 (4 bytes) gives 3, RGB_565 (2) gives 7,
	 * and YV12 (12 bits / 8 = 1) gives 15.
	 */
	private int mSurfaceAlign;
	/**
	 * Sample aspect ratio numerator and denominator from the latest setSurfaceSize call.
	 */
	private int mSarNum;
	private int mSarDen;
	/**
	 * changeSurfaceSize uses this mode. The default SURFACE_FILL keeps the full window size.
	 */
	private int mCurrentSize = SURFACE_SIZE;

	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;
	/**
	 * Value 3 is also the message code that setSurfaceSize sends to VideoPlayerHandler.
	 */
	private static final int SURFACE_SIZE = SURFACE_FILL;

	private String TAG = "VLC";
	private String uri = null;
	/**
	 * Set by VideoEventHandler from LibVLC playback and video-output events.
	 */
	private boolean mIsPlaying;
	private boolean mIsPlayVout;

	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder surfaceholder, int format,
				int width, int height) {
			if (format == PixelFormat.RGBX_8888)
				Log.d(TAG, "Pixel format is RGBX_8888");
			else if (format == PixelFormat.RGB_565)
				Log.d(TAG, "Pixel format is RGB_565");
			else if (format == ImageFormat.YV12)
				Log.d(TAG, "Pixel format is YV12");
			else
				Log.d(TAG, "Pixel format is other/unknown");

			// The surface is attached again on every change, and the activity is passed as the
			// IVideoPlayer that receives setSurfaceSize.
			mLibVLC.attachSurface(surfaceholder.getSurface(),
					VideoPadActivity.this);
			Log.d(TAG, "Playing" + uri);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		// The LibVLC instance (Util's one for the whole app) is kept for a new surface.
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Only the surface is detached. The player itself is stopped elsewhere.
			if (mLibVLC != null) {
				mLibVLC.detachSurface();
			}
		}
	};

	private EventHandler mEventManager;

	private final VideoEventHandler mEventHandler = new VideoEventHandler(this);

	/**
	 * Chooses the surface pixel format from the chroma_format preference: YV12 on Gingerbread or
	 * later, RV16 for RGB_565, and RGBX_8888 otherwise, including the default "". It then
	 * registers the surface callback, enables IOMX, gets the LibVLC instance and registers for
	 * player events. On a LibVLC error it returns before registering the events.
	 */
	public void vlc_init() {
		mSurfaceHolder = myVideoView.getHolder();

		String chroma = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("chroma_format", "");
		int pitch = 0;
		if (Util.isGingerbreadOrLater() && chroma.equals("YV12")) {
			mSurfaceHolder.setFormat(ImageFormat.YV12);
			pitch = ImageFormat.getBitsPerPixel(ImageFormat.YV12) / 8;
		} else if (chroma.equals("RV16")) {
			mSurfaceHolder.setFormat(PixelFormat.RGB_565);
			final PixelFormat info = new PixelFormat();
			PixelFormat.getPixelFormatInfo(PixelFormat.RGB_565, info);
			pitch = info.bytesPerPixel;
		} else {
			mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
			final PixelFormat info = new PixelFormat();
			PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
			pitch = info.bytesPerPixel;
		}
		mSurfaceAlign = 16 / pitch - 1;

		mSurfaceHolder.addCallback(mSurfaceCallback);

		// This runs before getLibVlcInstance, so the setting is written and LibVLC restarted
		// before the instance is fetched.
		enableIOMX(true);

		try {
			mLibVLC = Util.getLibVlcInstance();
		} catch (LibVlcException e) {
			Log.i(TAG, "LibVLC.getInstance() error:" + e.toString());
			e.printStackTrace();
			return;
		}
		mEventManager = EventHandler.getInstance();
		mEventManager.addHandler(mEventHandler);

		ValidateActivity.tv.sleep(2000);
	}

	/**
	 * Replaces the media list with a single new Media and plays the last index, which is the item
	 * just added. The password is only logged.
	 */
	private void vlc_play_video(final String mLocation, final String password) {
		Log.i(TAG, "url=" + mLocation + " password=" + password);
		mLibVLC.setMediaList();
		mLibVLC.getMediaList().add(new Media(mLibVLC, mLocation));
		int savedIndexPosition = mLibVLC.getMediaList().size() - 1;
		mLibVLC.playIndex(savedIndexPosition);
	}

	/**
	 * Stops LibVLC only while it is playing.
	 */
	private void vlc_stop_video() {
		if (mLibVLC != null && mLibVLC.isPlaying()) {
			mLibVLC.stop();
		}
	}

	/**
	 * Pauses and finalizes LibVLC only while it is playing. An idle instance is left as it is.
	 */
	private void vlc_destroy_video() {
		if (mLibVLC != null && mLibVLC.isPlaying()) {
			mLibVLC.pause();
			mLibVLC.finalize();
		}
	}

	/**
	 * Writes enable_iomx to the application's default preferences, then calls LibVLC.restart with
	 * this activity.
	 */
	private void enableIOMX(boolean enableIomx) {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(VLCApplication.getAppContext());
		p.edit().putBoolean("enable_iomx", enableIomx).commit();
		LibVLC.restart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sizes the video view for mCurrentSize. For example, with a 1280x720 window, a 720x576
	 * visible frame and a 16:15 SAR, vw is 768 and ar is 1.333. Best fit then gives dw = 720 *
	 * 1.333 = 960, and a frame width of 720 gives lp.width = 720 * 960 / 720 = 960.
	 */
	void changeSurfaceSize() {
		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// Width and height are swapped when they do not match the orientation. For example,
		// 1280x720 reported in portrait becomes 720x1280.
		if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
			int d = dw;
			dw = dh;
			dh = d;
		}

		if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}

		double ar, vw;
		double density = (double) mSarNum / (double) mSarDen;
		if (density == 1.0) {
			vw = mVideoVisibleWidth;
			ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
		} else {
			vw = mVideoVisibleWidth * density;
			ar = vw / mVideoVisibleHeight;
		}

		double dar = (double) dw / (double) dh;

		switch (mCurrentSize) {
		case SURFACE_BEST_FIT:
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case SURFACE_FIT_HORIZONTAL:
			dh = (int) (dw / ar);
			break;
		case SURFACE_FIT_VERTICAL:
			dw = (int) (dh * ar);
			break;
		case SURFACE_FILL:
			break;
		case SURFACE_16_9:
			ar = 16.0 / 9.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case SURFACE_4_3:
			ar = 4.0 / 3.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case SURFACE_ORIGINAL:
			dh = mVideoVisibleHeight;
			dw = (int) vw;
			break;
		}

		// The surface gets the full decoded size, and the view is scaled by full size over visible
		// size, so the cropped borders fall outside the view.
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) myVideoView
				.getLayoutParams();
		lp.width = mVideoWidth * dw / mVideoVisibleWidth;
		lp.height = mVideoHeight * dh / mVideoVisibleHeight;
		myVideoView.setLayoutParams(lp);
		myVideoView.invalidate();
	}

	/**
	 * Stops LibVLC, drops the event handler, removes the three self-reposting loops and cancels
	 * the switch and guide timers.
	 */
	@Override
	protected void onDestroy() {
		if (mLibVLC != null) {
			if (mLibVLC.isPlaying()) {
				mLibVLC.stop();
			}
		}
		if (mEventManager != null) {
			mEventManager.removeHandler(mEventHandler);
		}

		mHandler.removeCallbacks(mRunnable);
		checkRunHandler.removeCallbacks(checkRunRunnable);
		speedHandler.removeCallbacks(speedRunnable);

		// pTimer is copied into a local first, because the switch task on its timer thread may set
		// pTimer to null at the same moment.
		Timer timer = pTimer;
		if (timer != null)
			timer.cancel();
		if (preview_Timer != null)
			preview_Timer.cancel();
		super.onDestroy();
	}

	/**
	 * Holds the activity only weakly, so a queued size message does not keep a destroyed activity
	 * alive, and drops the message when the owner is gone.
	 */
	private static class VideoPlayerHandler extends
			WeakHandler<VideoPadActivity> {
		public VideoPlayerHandler(VideoPadActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoPadActivity activity = getOwner();
			if (activity == null)
				return;

			switch (msg.what) {
			case SURFACE_SIZE: // video size changed
				activity.changeSurfaceSize();
				break;
			}
		}
	};

	/**
	 * Built with the activity on the main thread, so changeSurfaceSize runs there whichever thread
	 * calls setSurfaceSize.
	 */
	private final Handler vHandler = new VideoPlayerHandler(this);

	/**
	 * Stores the new frame geometry and queues a layout pass through vHandler. A zero width or
	 * height is ignored and keeps the old values.
	 */
	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		if (width * height == 0)
			return;

		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		Message msg = vHandler.obtainMessage(SURFACE_SIZE);
		vHandler.sendMessage(msg);
	}

	/**
	 * Sends the stored geometry through setSurfaceSize again so the view is resized for the new
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth,
				mVideoVisibleHeight, mSarNum, mSarDen);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reads the LibVLC event code from the "event" key of the message data. Playing sets
	 * mIsPlaying, Paused and Stopped clear it, Vout sets mIsPlayVout, and events not listed are
	 * logged as errors.
	 */
	private static class VideoEventHandler extends
			WeakHandler<VideoPadActivity> {
		public VideoEventHandler(VideoPadActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoPadActivity activity = getOwner();
			if (activity == null)
				return;

			switch (msg.getData().getInt("event")) {
			case EventHandler.MediaPlayerPlaying:
				Log.i(activity.TAG, "MediaPlayerPlaying");
				activity.mIsPlaying = true;
				break;
			case EventHandler.MediaPlayerPaused:
				Log.i(activity.TAG, "MediaPlayerPaused");
				activity.mIsPlaying = false;
				break;
			case EventHandler.MediaPlayerStopped:
				Log.i(activity.TAG, "MediaPlayerStopped");
				activity.mIsPlaying = false;
				break;
			case EventHandler.MediaPlayerEndReached:
				Log.i(activity.TAG, "MediaPlayerEndReached");
				break;
			case EventHandler.MediaPlayerPositionChanged:
				break;
			case EventHandler.MediaPlayerVout:
				Log.i(activity.TAG, "MediaPlayerVout");
				activity.mIsPlayVout = true;
				break;
			default:
				Log.e(activity.TAG,
						String.format("Event not handled (0x%x)", msg.getData()
								.getInt("event")));
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Decode 1 or 2 plays through the VideoView using the murl field, which rHandler sets before
	 * calling. Decode 3 plays the url parameter through LibVLC. Any other decode value plays
	 * nothing.
	 */
	public void play_video_all(final String url) {
		int decodeMode = getSharedPreferences("myconfig123",
				Context.MODE_PRIVATE).getInt("decode", 1);
		if (decodeMode == 1 || decodeMode == 2) {
			myVideoView.pause();
			myVideoView.setVideoPath(murl);
			myVideoView.start();
		} else if (decodeMode == 3) {
			vlc_play_video(url, null);
		}
	}

	/**
	 * Stops both players whatever the decoder setting, then, off the main thread only, calls
	 * tv.sleep(2000) so the next load waits for the stop.
	 */
	public void stop_video_all() {
		if (url != null && url.startsWith("p2p://")) {

		} else {

		}

		// The media player load is unloaded on every call, whatever the source.
		ValidateActivity.tv.mediaplayerunload();

		if (myVideoView != null) {
			// The view is stopped on the main thread; from the switch timer this is queued
			// ahead of the next play.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					myVideoView.stopPlayback();
					myVideoView.pause();
				}
			});
		}

		vlc_stop_video();

		if (Looper.myLooper() != Looper.getMainLooper())
			ValidateActivity.tv.sleep(2000);
	}

	/**
	 * Releases only the player that matches the saved decode mode: the VideoView for decode 1 or
	 * 2, and LibVLC for decode 3.
	 */
	public void destroy_video_all() {
		int decodeMode = getSharedPreferences("myconfig123",
				Context.MODE_PRIVATE).getInt("decode", 1);
		if (decodeMode == 1 || decodeMode == 2) {
			if (myVideoView != null) {
				myVideoView.stopPlayback();
				myVideoView.pause();
			}
		} else if (decodeMode == 3) {
			vlc_destroy_video();
		}
	}
}
