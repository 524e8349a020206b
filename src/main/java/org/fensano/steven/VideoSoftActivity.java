/*
 * Plays live channels full screen and lays a channel list, a number-entry box, an up/down channel
 * banner and a programme-guide strip over the video. onCreate builds the channel rows from
 * ValidateActivity.tv, sets up LibVLC on the VideoView's surface, starts several self-reposting
 * handlers and plays the channel id saved in preferences. A channel change goes from key, touch or
 * list input through timeVideo, which delays and collapses rapid requests, to playVideo, which
 * works out url and picks a path by its scheme. Each path ends as a message 90, 91 or 92 to
 * rHandler, which settles murl on the main thread and calls play_video_all. That method picks the
 * VideoView or LibVLC from the "decode" preference. url, murl and the gplayer_* flags are read and
 * written from the main thread, timer threads and worker threads.
 */
package org.fensano.steven;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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

/**
 * Implementing IVideoPlayer lets LibVLC report the video's size through setSurfaceSize, and the
 * activity is passed to attachSurface as that player.
 */
public class VideoSoftActivity extends Activity implements
		IVideoPlayer {
	private final String myTag = "MYTAG";

	/**
	 * Plays decode modes 1 and 2 itself, and in mode 3 lends its SurfaceHolder to LibVLC, so the
	 * field must be set before vlc_init runs.
	 */
	private VideoView myVideoView = null;
	/**
	 * Holds one map per channel, in the order of ValidateActivity.tv's indexes 0 to urlSize()-1,
	 * with keys ItemView (icon bitmap), ItemTitle and ItemId (zero-padded id string).
	 */
	private ArrayList<HashMap<String, Object>> myDataList = null;
	private int myPageCurrent = 0;
	private int myIndexCurrent = 0;

	private TextView pageNumView = null;
	private TextView pageAllView = null;
	private TextView leftDayView = null;
	private TextView textViewid = null;
	/**
	 * Channel list inside myListLayout; MyListView pages it and is filled through setList by
	 * pageView and pageViewType.
	 */
	private MyListView myListView = null;
	private MyListView pre_ListView = null;
	private AbsoluteLayout myListLayout = null;
	private TextView myNumView = null;
	private LinearLayout myNumLayout = null;
	private TextView upDownView = null;
	private LinearLayout upDownLayout = null;
	private Button buttonleft, buttonright;

	/**
	 * One handler runs three auto-hide jobs: runnable 1 closes the channel list, 2 closes the
	 * up/down banner, and 3 commits typed digits as a channel change.
	 */
	private Handler myTimerHandler = null;
	private Runnable myTimerRunnable1 = null;
	private Runnable myTimerRunnable2 = null;
	private Runnable myTimerRunnable3 = null;
	/**
	 * Digits typed on the remote, joined as text; keyCodeAdd holds their parsed value.
	 */
	private StringBuffer myStrkeyCode = null;
	private int keyCodeAdd = 0;

	private Runnable mRunnable = null;
	private Handler mHandler = null;

	/**
	 * Set while the native player load for rtmp, udp or mms is running, and cleared when that load
	 * fails or has been handed to rHandler.
	 */
	private boolean gplayer_thread_started = false;
	private boolean gplayer_playing = false;
	/**
	 * Marks an unload and exit sequence under way, so playVideo and the load thread return rather
	 * than start another one.
	 */
	private boolean gplayer_exiting = false;
	/**
	 * Port returned by mediaplayerload, or -1 before a load and after one fails; a positive value
	 * means a finished load is still loaded and must be unloaded first.
	 */
	private int gplayer_port = -1;
	/**
	 * Final location given to the player by rHandler; play_video_all in modes 1 and 2 reads this
	 * field, not its argument.
	 */
	private String murl = null;
	/**
	 * Resolved address of the current channel; its scheme (p2p, http, rtsp, rtmp, udp, mms) picks
	 * the playback path and is also used to stop the previous one.
	 */
	private String url = null;

	/**
	 * Delay timer of timeVideo; only the latest one is kept so that quick presses tune only the
	 * last channel.
	 */
	private Timer pTimer = null;
	private TimerTask pTimerTask = null;
	/**
	 * Row in myDataList last reached with up/down, reset to -1 once a switch is played or when the
	 * same channel is chosen again.
	 */
	private int up_down_index = -1;
	private boolean showLayer = false;
	/**
	 * Category shown in the list, from 0 to type_max-1 and wrapping at both ends: 0 lists all
	 * channels, 1 lists favourites, higher values filter by type id.
	 */
	private int type_index = 0;
	private int type_max = 0;

	/**
	 * Start offset, in steps of 12 entries, of the next guide view drawn by previewView;
	 * getPreviewCurrent resets it from the count of started entries.
	 */
	private int preview_page = 0;
	/**
	 * Names of the programme on now and the one after it, shown by showLayerText.
	 */
	private String preview_current = null;
	private String preview_next = null;
	private String preview_id = null;
	private Timer preview_Timer = null;
	private TimerTask preview_TimerTask = null;

	/**
	 * Repeating report of the current channel to checkrunurl, sent only while p2pId, url and
	 * checkrunurl are all set.
	 */
	private Runnable checkRunRunnable = null;
	private Handler checkRunHandler = null;
	/**
	 * Current channel id as text, set from preferences in onCreate and by playVideo; also passed
	 * to CollectActivity.
	 */
	private String p2pId = null;
	private Handler timeHandler = null;
	private Runnable timeRunnable = null;
	private Handler speedHandler = null;
	private Runnable speedRunnable = null;
	/**
	 * Loading overlay; mRunnable shows it while neither player is playing, and speedRunnable
	 * refreshes the speed text only while it is shown.
	 */
	private ProgressBar progressBar = null;
	private LinearLayout layout = null;
	/**
	 * Scrolling tip line, looked up only when ValidateActivity.tip_text8 has text.
	 */
	private ScrollTextView tip_text8 = null;

	/**
	 * Created in a field initializer of the activity, so it runs on the main thread; worker
	 * threads post 90 for p2p, 91 for http or rtsp and 92 for native player output.
	 */
	private Handler rHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Cleared first so that an unknown message code leaves murl null and plays nothing.
			murl = null;
			switch (msg.what) {
			case 90:
				String url = msg.getData().getString("url");
				String password = msg.getData().getString("password");

				String[] arrs = url.split("/");
				String[] opts = arrs[3].split("\\.");
				// 发送P2P通道信息
				if (password != null && !password.equals(""))
					ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2],
							"switch_chan", password);
				else
					ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2],
							"switch_chan");

				// Decode mode defaults to 1; mode 1 on an HI3716M CPU plays a playlist file that
				// points at port 9906, and every other case plays the port 9906 address directly.
				int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getInt(
						"decode", 1);
				if (ValidateActivity.tv.getCpuName().equals("HI3716M")
						&& decodeMode == 1) {
					// createPlaylist overwrites the same playlist.m3u8 that the native load path
					// also writes.
					createPlaylist(opts[0] + "." + opts[1], 9906); // 绑定端口创建文件
					murl = getFilesDir() + "/playlist.m3u8";
				} else
					murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
				break;
			case 91:
			case 92:
				murl = msg.getData().getString("url");
				System.out
						.println("#################### gplayer called ####################");
				break;
			}

			// play_video_all receives the same value it reads from the field in modes 1 and 2.
			if (murl != null)
				play_video_all(murl);
		};
	};

	/**
	 * Receives a guide string from preview_Timer's thread every 3 s and draws it on the main
	 * thread.
	 */
	private Handler preview_Handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				String preview = msg.getData().getString("preview");
				previewView(preview);
				break;
			}
		}
	};

	/**
	 * The order matters: vlc_init needs myVideoView, the listeners need myListView, and the timers
	 * and first play need the layouts and progressBar found earlier.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoinfo);

		// Both banner lines start with the placeholder until getPreviewCurrent fills them.
		preview_current = getString(R.string.video_text1);
		preview_next = getString(R.string.video_text1);

		// Registering here lets ActivityStack.finish close this screen on exit and on a decode
		// change.
		ActivityStack.add(this);

		// Number of categories; left and right wrap type_index within it.
		type_max = ValidateActivity.tv.typeSize();

		myStrkeyCode = new StringBuffer();

		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		myVideoView = (VideoView) findViewById(R.id.videoView);
		// vlc_init blocks the main thread for 2 s through the sleep at its end.
		vlc_init();
		// For a p2p channel in decode mode 1 or 2, a finished stream is restarted from the port
		// 9906 address built from url; in mode 3 and for other schemes nothing is restarted here.
		myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getInt(
						"decode", 1);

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

		// One row per channel; a missing icon file gives a null bitmap from decodeFile.
		myDataList = new ArrayList<HashMap<String, Object>>();
		int size = ValidateActivity.tv.urlSize();
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemView", BitmapFactory.decodeFile(getFilesDir()
					+ "/../temp/icon/" + ValidateActivity.tv.imageGet(i)));
			map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
			// %03d pads ids, so 7 becomes "007"; Integer.parseInt("007") gives 7 again wherever
			// the id is read back.
			map.put("ItemId",
					String.format("%03d", ValidateActivity.tv.idGet(i)));
			myDataList.add(map);
		}

		myListView = (MyListView) findViewById(R.id.listView);
		// A click changes the banner's guide lines, starts the delayed switch and closes the list.
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				String id = (String) ((HashMap) myListView
						.getItemAtPosition(position)).get("ItemId");

				getPreviewCurrentById(id);
				timeVideo(id);
				mLayoutGone();
			}
		});
		// Moving the highlight only cycles the highlighted channel's guide in the strip; it does
		// not tune.
		myListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				System.out.println("onItemSelected:" + parent.getSelectedItemId());

				String id = (String) ((HashMap) myListView
						.getItemAtPosition(position)).get("ItemId");
				scrollPreview(id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		myListView.setTextFilterEnabled(true);
		// Fills the list with every channel before the list is first shown.
		pageView();

		// The guide list never takes focus, so remote keys stay with the channel list.
		pre_ListView = (MyListView) findViewById(R.id.preview_listView);
		pre_ListView.setFocusable(false);
		pre_ListView.setTextFilterEnabled(true);

		String days = null;
		leftDayView = (TextView) findViewById(R.id.textView_leftday);
		textViewid = (TextView) findViewById(R.id.textView_id);

		// The days text shows only when leftdaysshow is 1; "-1" selects a text of its own, any
		// other value is placed between two strings.
		days = getSharedPreferences("myconfig123", 0).getString("leftdays", "0");
		int show = getSharedPreferences("myconfig123", 0).getInt("leftdaysshow", 0);
		String serial = getSharedPreferences("data", 0).getString("serial", getString(R.string.error_id));
		
		textViewid.setText(getString(R.string.video_text2) + serial);
		if (show == 1) {
		if (days.equals("-1")) {
			leftDayView.setText(getString(R.string.video_text3));
		} else {
			leftDayView.setText(getString(R.string.video_text4) + days
					+ getString(R.string.video_text5));
		}
		}
		
		myListLayout = (AbsoluteLayout) findViewById(R.id.linearLayout1);
		Resources resources = this.getResources();
		Drawable drawable = null;
		// Language and country joined and lowercased, e.g. zh and CN give "zh-cn"; any locale
		// other than zh-cn or zh-tw gets the English background.
		String lan = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		lan = lan.toLowerCase();
		if (lan.equals("zh-cn")) {
		drawable = resources.getDrawable(R.drawable.list_interface2);
		} else if (lan.equals("zh-tw")) {
		drawable = resources.getDrawable(R.drawable.list_interface_tw);
		} else {
		drawable = resources.getDrawable(R.drawable.list_interface_en);
		}
		myListLayout.setBackgroundDrawable(drawable);
		
		myNumView = (TextView) findViewById(R.id.numView);
		myNumLayout = (LinearLayout) findViewById(R.id.numLayout);
		upDownView = (TextView) findViewById(R.id.updownView);
		upDownLayout = (LinearLayout) findViewById(R.id.updownLayout);

		buttonleft = (Button) findViewById(R.id.buttonleft);
		buttonleft.setFocusable(false);
		buttonleft.setText("<<");
		buttonleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				leftListView();
			}
		});

		buttonright = (Button) findViewById(R.id.buttonright);
		buttonright.setFocusable(false);
		buttonright.setText(">>");
		buttonright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rightListView();
			}
		});

		// All three runnables check isShown first, so a timer that fires after its layout was
		// hidden does nothing.
		myTimerHandler = new Handler();
		myTimerRunnable1 = new Runnable() {
			public void run() {
				if (myListLayout.isShown()) {
					mLayoutGone();
				}
			}
		};
		myTimerRunnable2 = new Runnable() {
			public void run() {
				if (upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
				}
			}
		};
		myTimerRunnable3 = new Runnable() {
			public void run() {
				if (myNumLayout.isShown()) {
					// The buffer is read and cleared before use; typing 1 then 2 commits "12",
					// which tunes channel 12 and selects its row through getVideoNum(12).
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
		if (lan.equals("zh-cn")) {
			drawable = resources.getDrawable(R.drawable.item_bg);
			} else if (lan.equals("zh-tw")) {
			drawable = resources.getDrawable(R.drawable.item_bg_tw);
			} else {
			drawable = resources.getDrawable(R.drawable.item_bg_en);
			}
		layout.setBackgroundDrawable(drawable);
		progressBar = (ProgressBar) findViewById(R.id.vprogressBar);

		// The list's size from the layout is kept before any change so that the smaller of it and
		// the screen can be used.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) myListLayout
				.getLayoutParams();
		int myListLayoutwidth = lp.width;
		int myListLayoutheight = lp.height;

		Log.i("MYTAG ValidateActivity.screenWidth:",
				ValidateActivity.screenWidth + "#####");
		Log.i("MYTAG ValidateActivity.screenHeight:",
				ValidateActivity.screenHeight + "#####");

		// small screens: fit the channel list into the screen
		if (ValidateActivity.screenWidth <= 800
				&& ValidateActivity.screenHeight <= 600) {
			lp.x = 0;
			lp.y = 0;
			// The list is capped at the screen size: an 800-wide screen with a 900-wide list gives
			// 800, and a 700-wide list stays 700.
			lp.width = ValidateActivity.screenWidth <= myListLayoutwidth ? ValidateActivity.screenWidth
					: myListLayoutwidth;
			lp.height = ValidateActivity.screenHeight <= myListLayoutheight ? ValidateActivity.screenHeight
					: myListLayoutheight;
			// FixStyle takes the list's height in px: the screen height less 80, as VideoInfoActivity
			// gives the same list when it opens.
			myListLayout.setLayoutParams(lp);

// 调整lisy列表内容数
FixStyle.setListViewHeightBasedOnChildren(myListView,ValidateActivity.screenHeight-80);
		}
		mHandler = new Handler();
		// Once a second: shows the loading overlay while neither player is playing, and replays
		// murl when the native player asks for a reopen. It reposts itself until removeCallbacks
		// in the exit or decode-change paths or in onDestroy.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				// Either player counts as playing, so the overlay hides in every decode mode.
				if ((myVideoView != null && myVideoView.isPlaying())
						|| (mLibVLC != null && mLibVLC.isPlaying())) {
					// 停止进度条显示
					layout.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				} else {
					// 开始进度条显示
					layout.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				}

				// A reopen request sleeps 1 s on the main thread and then replays murl.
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
				// The report carries the current id as chid, appended to checkrunurl.
				if (p2pId != null && url != null && ValidateActivity.tv.checkrunurl != null) {
					final String cmd = ValidateActivity.tv.checkrunurl + "&chid=" + p2pId;
					// The report is sent off the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							ValidateActivity.tv.sendServerCmd(cmd);
							System.out.println("====== checkRunRunnable =======");
						}
					}).start();
				}
				// checkruntimes is in seconds; it reposts at least every second.
				checkRunHandler.postDelayed(checkRunRunnable, Math.max(1, ValidateActivity.tv.checkruntimes) * 1000);
			}
		};

		// With checkruntimes at 0 the first report runs at once; the reposts are clamped to at
		// least 1 s.
		checkRunHandler.postDelayed(checkRunRunnable, ValidateActivity.tv.checkruntimes * 1000);

		timeHandler = new Handler();
		// Clock and date are refreshed once a minute, the first time after 1 s.
		timeRunnable = new Runnable() {
			public void run() {
				Calendar mCalendar = Calendar.getInstance();
				int mYear = mCalendar.get(Calendar.YEAR);
				// Calendar.MONTH starts at 0, so one is added to show 1 to 12.
				int mMonth = mCalendar.get(Calendar.MONTH) + 1;
				int mDay = mCalendar.get(Calendar.DATE);
				int mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
				int mMin = mCalendar.get(Calendar.MINUTE);
				int mSe = mCalendar.get(Calendar.SECOND);
				int mWay = mCalendar.get(Calendar.DAY_OF_WEEK);
				TextView hourView = (TextView) findViewById(R.id.time_hour);
				TextView dateView = (TextView) findViewById(R.id.time_year);
				TextView weekView = (TextView) findViewById(R.id.time_week);
				hourView.setText(String.format("%02d", mHour) + ":"
						+ String.format("%02d", mMin));
				dateView.setText(mYear + "/" + mMonth + "/" + mDay);
				weekView.setText(week(mWay));

				timeHandler.postDelayed(this, 60000);
			}
		};
		timeHandler.postDelayed(timeRunnable, 1000);

		speedHandler = new Handler();
		// Speed text is refreshed every 2 s, only while the loading overlay is visible and a url
		// has been set.
		speedRunnable = new Runnable() {
			public void run() {
				if (layout.isShown()) {
					TextView speed = (TextView) findViewById(R.id.video_speed);
					speed.setFocusable(false);
					if (url == null) {
						speedHandler.postDelayed(this, 2000);
						return;
					}

					// The value from getUidRxBytes is shown as it is, followed by "kb/s".
					long speed_v = ValidateActivity.tv.getUidRxBytes();

					speed.setText(speed_v + "kb/s");
				}
				speedHandler.postDelayed(this, 2000);
			}
		};
		speedHandler.postDelayed(speedRunnable, 1000);

		// The saved channel defaults to "1"; isNumeric guards the parseInt, and a non-numeric id
		// skips the first play, the banner, the update check and the scroll text.
		String id = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getString(
				"current_id", "1");
		p2pId = id;
		if (ValidateActivity.tv.isNumeric(id)) {
			int mid = Integer.parseInt(id);
			String temp = "";
			// Guide entries are joined as "time#name|time#name|"; without data the string is
			// "tip#" plus a notice, which getPreviewCurrent turns into placeholders because "tip"
			// has no colon.
			List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
			if (infos == null) {
				temp = "tip#" + getString(R.string.video_text6);
			} else {
				for (PreviewInfo info : infos) {
					temp = temp + info.getTime() + '#' + info.getName() + '|';
				}
			}

			final String preview = temp;
			// temp is empty only when getResult returns an empty list, and then the banner keeps
			// its placeholders.
			if (preview != null && !preview.equals("")) {
				getPreviewCurrent(preview);
			}

			playVideo(id);
			showLayerText();

			// UpdateActivity opens only when the server version is above the installed one and
			// also positive.
			if (ValidateActivity.current_version < ValidateActivity.net_version) {
				if (ValidateActivity.net_version > 0) {
					updateActivity();
				}
			}
		
			// init is also called again inside ScrollText after the text is set.
			if (ValidateActivity.tip_text8 != null) {
				tip_text8 = (ScrollTextView) findViewById(R.id.text8);
				tip_text8.init(getWindowManager());
				ScrollText(ValidateActivity.tip_text8, (float) 3.5, 28, "FFFFFF");
			}
		}
	}

	/**
	 * Refreshes the banner from ValidateActivity.tv's iid, ttile and iimage and from
	 * preview_current and preview_next; it needs at least three entries in ValidateActivity.tips.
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
	 * Maps Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7, to the day strings; any other
	 * value gives null.
	 */
	private String week(int id) {
		String w = null;
		switch (id) {
		case 1:
			w = getString(R.string.day1);
			break;
		case 2:
			w = getString(R.string.day2);
			break;
		case 3:
			w = getString(R.string.day3);
			break;
		case 4:
			w = getString(R.string.day4);
			break;
		case 5:
			w = getString(R.string.day5);
			break;
		case 6:
			w = getString(R.string.day6);
			break;
		case 7:
			w = getString(R.string.day7);
			break;
		}

		return w;
	}

	/**
	 * Closing the list also stops the guide cycle started by scrollPreview.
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
	 * Builds the channel's address with j2 and the url password and compares it with url; the same
	 * address means the channel is already on, so nothing is scheduled.
	 */
	public void timeVideo(String id) {
		int mid = Integer.parseInt(id);
		String new_url = ValidateActivity.tv.j2(
				ValidateActivity.tv.getVideoUrl(mid),
				ValidateActivity.tv.urlpassword);
		if (url != null && url.equals(new_url)) {
			up_down_index = -1;
			return;
		}

		// Playback is stopped here only when the VideoView is playing; playVideo stops the other
		// paths itself.
		if (myVideoView != null && myVideoView.isPlaying()) {
			stop_video_all();
		}

		if (pTimer != null) {
			pTimer.cancel();
			pTimer = null;
		}

		// Any pending tune is cancelled, so fast up/down presses only play the last channel
		// chosen. The task cancels its own timer after one run, so the 100000 ms period never
		// fires; a newer timer set meanwhile is left running. playVideo therefore runs on this
		// timer's thread, not the main thread.
		final Timer timer = new Timer(true);
		pTimer = timer;
		pTimerTask = new TimerTask() {
			@Override
			public void run() {
				playVideo(id);
				timer.cancel();
				if (pTimer == timer)
					pTimer = null;
				up_down_index = -1;
			}
		};
		pTimer.schedule(pTimerTask, 200, 100000);
		// The banner refresh is posted for 500 ms, after the 200 ms play delay, so that it shows
		// the new channel's data.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				showLayerText();
			}

		}, 500);

	}

	/**
	 * Runs on the main thread from onCreate and on a timer thread from timeVideo; it saves the id,
	 * stops the old stream by its scheme and starts the new one by the new scheme.
	 */
	public void playVideo(String id) {
		SharedPreferences settings = getSharedPreferences("myconfig123", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("current_id", id);
		editor.commit();
		p2pId = id;

		// A native load without a port is still running; an exit already under way makes this call
		// give up, otherwise that session is told to exit.
		if (gplayer_thread_started && gplayer_port < 0) {
			if (gplayer_exiting)
				return;

			ValidateActivity.tv.mediaplayerexit();
		}

		// Uses the old url, before it is replaced, to choose how the previous stream is stopped.
		if (url != null && !url.startsWith("p2p://")) {
			if ((url.startsWith("http://") || url.startsWith("rtsp://"))) {
				if (myVideoView != null && myVideoView.isPlaying())
					stop_video_all();
			} else if (url.startsWith("rtmp://") || url.startsWith("udp://")
					|| url.startsWith("mms://")) {
				if (!gplayer_thread_started && gplayer_port > 0) {
					ValidateActivity.tv.mediaplayerunload();
				}

				if (myVideoView != null)
					stop_video_all();
			}
		}

		// The encoded address is used when urlpassword is set, not the text "null" and not empty.
		int mid = Integer.parseInt(id);
		if (ValidateActivity.tv.urlpassword != null
				&& !ValidateActivity.tv.urlpassword.equals("null")
				&& ValidateActivity.tv.urlpassword.length() > 0) {

			url = ValidateActivity.tv.j2(
					ValidateActivity.tv.getVideoUrl(mid),
					ValidateActivity.tv.urlpassword);
		} else {
			url = ValidateActivity.tv.getVideoUrl(mid);

			url = "http://127.0.0.1/";
		}

		System.out.println("=====mediaplayerurl:=====" + url);

		// Each path hands off to a worker thread that posts to rHandler; a scheme other than those
		// listed starts nothing.
		if (url != null) {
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
						// A pending message of the same code is dropped so that only the newest
						// address is played.
						if (rHandler.hasMessages(90))
							rHandler.removeMessages(90);
						rHandler.sendMessage(msg);
					}
				}).start();
			} else if ((url.startsWith("http://") || url.startsWith("rtsp://"))) {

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
						// The checks and the claim below are one step under the activity's lock,
						// so two requests cannot both pass them; the load runs outside it.
						synchronized (VideoSoftActivity.this) {
							// A running load without a port is unloaded and told to exit, then
							// polled once a second for up to 10 s; a finished load with a port is
							// unloaded with a 1 s wait; a running load with a port makes this
							// request return.
							if (gplayer_thread_started && gplayer_port < 0) {
								if (gplayer_exiting)
									return;

								ValidateActivity.tv.mediaplayerunload();
								gplayer_exiting = true;

								ValidateActivity.tv.sleep(2000);
								if (gplayer_thread_started && gplayer_port < 0) {
									ValidateActivity.tv.mediaplayerexit();

									for (int ii = 0; ii < 10; ii++) {
										ValidateActivity.tv.sleep(1000);
										if (!gplayer_thread_started) {
											gplayer_exiting = false;
											break;
										}
									}
								}
							} else if (!gplayer_thread_started && gplayer_port > 0) {
								ValidateActivity.tv.mediaplayerunload();

								ValidateActivity.tv.sleep(1000);
							} else if (gplayer_thread_started)
								return;

							gplayer_exiting = false;
							gplayer_thread_started = true;
							gplayer_port = -1;
						}
						// The load runs outside the lock; a negative port means it failed and
						// clears the running flag.
						gplayer_port = ValidateActivity.tv.mediaplayerload(url,
								1);

						System.out
								.println("#################### port: "
										+ gplayer_port);

						if (gplayer_port < 0) {
							gplayer_thread_started = false;
						} else {
							try {
								FileOutputStream outStream = openFileOutput(
										"playlist.m3u8", Context.MODE_WORLD_READABLE);
								String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\n"
										+ "http://127.0.0.1:"
										+ gplayer_port
										+ "/video.ts\n#EXT-X-ENDLIST\n";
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
							String murl = getFilesDir() + "/playlist.m3u8";

							Message msg = new Message();
							Bundle data = new Bundle();
							// The playlist is played on an AML8726 CPU or for udp; otherwise the
							// fixed port 8084 address is played whatever port was returned.
							if (ValidateActivity.tv.getCpuName().equals("AML8726")
									|| url.startsWith("udp://"))
								data.putString("url", murl);
							else
								data.putString("url",
										"http://127.0.0.1:8084/video.ts");
							msg.setData(data);
							msg.what = 92;
							if (rHandler.hasMessages(92))
								rHandler.removeMessages(92);
							rHandler.sendMessage(msg);

							// Cleared once the address is sent while the port stays positive, so
							// the next request takes the unload branch first.
							gplayer_thread_started = false;
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Any touch release opens the channel list; every event is still passed on to the superclass.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			showListView();
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		default:
			return super.dispatchTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are handled; key-up and repeats of other actions go straight to the
		// superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();

			// 首先检查数字键控制
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) // 检查是否为数字键
			{
				// While the list is shown, digits skip this block and reach the superclass.
				if (myListLayout.isShown()) {
					// digits are ignored while the channel list is shown
				} else {
					myTimerHandler.removeCallbacks(myTimerRunnable3);
					myTimerHandler.postDelayed(myTimerRunnable3, 2000);
					if (upDownLayout.isShown()) {
						upDownLayout.setVisibility(View.GONE);
						upDownLayout.clearFocus();
					}

					// Each digit extends the buffer and the 2 s commit timer restarts; pressing 0
					// then 7 gives "07", which parses as 7.
					keyCodeAdd = Integer.parseInt(myStrkeyCode.append(keyCode
							- KeyEvent.KEYCODE_0).toString());

					// An id that does not exist shows a toast, clears the typed digits and
					// consumes the key.
					if (ValidateActivity.tv.existVideoId(keyCodeAdd)
							&& keyCodeAdd >= 0) {
						myNumView.setText(getString(R.string.video_text8)
								+ keyCodeAdd);
						myNumLayout.setVisibility(View.VISIBLE);
						myNumLayout.requestFocus();
					} else {
						Toast.makeText(VideoSoftActivity.this,
								getString(R.string.video_text7),
								Toast.LENGTH_SHORT).show();

						myNumView.setText("");
						myStrkeyCode.delete(0, myStrkeyCode.length());
						myTimerHandler.removeCallbacks(myTimerRunnable3);
						myNumLayout.setVisibility(View.GONE);
						myNumLayout.clearFocus();
						return true;
					}
				}
			}
			// Page keys move the list a page and refresh its title, and are consumed even when the
			// list is hidden.
			switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: // 遥控器上一页
			case KeyEvent.KEYCODE_MEDIA_REWIND: // 遥控器上一页
			case KeyEvent.KEYCODE_PAGE_UP: // 遥控器上一页
			{
				myListView.page_before();

				TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
				listTitle.setText(ValidateActivity.tv.typeNameGet(type_index)
						+ "      " + getString(R.string.video_text10)
						+ (myListView.getPage() + 1) + "/"
						+ myListView.getTotalPage()
						+ getString(R.string.video_text11));
				return true;
			}
			case KeyEvent.KEYCODE_MEDIA_NEXT: // 遥控器下一页
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: // 遥控器下一页
			case KeyEvent.KEYCODE_PAGE_DOWN: // 遥控器下一页
			{
				myListView.page_next();

				TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
				listTitle.setText(ValidateActivity.tv.typeNameGet(type_index)
						+ "      " + getString(R.string.video_text10)
						+ (myListView.getPage() + 1) + "/"
						+ myListView.getTotalPage()
						+ getString(R.string.video_text11));
				return true;
			}
			case KeyEvent.KEYCODE_DPAD_UP:
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);

					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index)
							+ "     " + getString(R.string.video_text10)
							+ (myListView.getPage() + 1) + "/"
							+ myListView.getTotalPage()
							+ getString(R.string.video_text11));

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

					// Starts from the row of the channel in ValidateActivity.tv.iid and wraps past
					// the end: with 50 channels, row 49 goes to row 0.
					up_down_index = ValidateActivity.tv
							.getVideoNum(ValidateActivity.tv.iid);
					up_down_index++;
					if (up_down_index >= myDataList.size())
						up_down_index = 0;

					Log.i("MYTAG index:", String.valueOf(up_down_index));
					Log.i("MYTAG page:", String.valueOf(myPageCurrent));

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
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);
					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index)
							+ "      " + getString(R.string.video_text10)
							+ (myListView.getPage() + 1) + "/"
							+ myListView.getTotalPage()
							+ getString(R.string.video_text11));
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

					// Moving down wraps from row 0 to the last row, size()-1.
					up_down_index = ValidateActivity.tv
							.getVideoNum(ValidateActivity.tv.iid);
					up_down_index--;
					if (up_down_index < 0)
						up_down_index = myDataList.size() - 1;

					Log.i("MYTAG index:", String.valueOf(up_down_index));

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
			// Back closes the topmost overlay first, in the order list, number entry, banner; with
			// none shown it asks whether to exit.
			case KeyEvent.KEYCODE_BACK:
				if (myListLayout.isShown()) {
					mLayoutGone();
					return true;
				} else if (myNumLayout.isShown()) {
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
											// The exit path stops the repeat loop, unloads the
											// native player, reports exit_url when set, and then
											// stops both players.
											mHandler.removeCallbacks(mRunnable);
											ValidateActivity.tv
													.mediaplayerunload();

											if (ValidateActivity.tv.exit_url != null)
												ValidateActivity.tv
														.sendServerCmd(ValidateActivity.tv.exit_url);

											// 停止HTTP Server
											 ValidateActivity.tv.sendHttpRequestStopAll(9906);

											destroy_video_all();

											finish();
											ActivityStack.finish();

											// Ending the process also ends every handler and timer
											// that is still posted.
											System.exit(1);
										}
									}).setNegativeButton(getString(R.string.cancel),
									null).show();
				}
				break;
			// Centre or Enter closes the number and banner overlays and opens the list; when the
			// list is already open the key goes on to the superclass, so the list handles it.
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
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

				if (!(myListLayout.isShown())) {
					return showListView();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (myListLayout.isShown()) {
					// With the list shown, right goes to the next category and wraps to 0; with
					// only one category the list is not rebuilt.
					if (type_index < type_max - 1)
						type_index++;
					else
						type_index = 0;

					if (type_max > 1) {
						pageViewType(type_index);
						myListView.setSelection(0);
						myListView.setFocusable(true);
						myListView.requestFocus();
						myListLayout.setVisibility(View.VISIBLE);
						TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
						listTitle.setText(ValidateActivity.tv.typeNameGet(type_index)
								+ "      " + getString(R.string.video_text10)
								+ (myListView.getPage() + 1) + "/"
								+ myListView.getTotalPage()
								+ getString(R.string.video_text11));
					}
				} else {
					// With the list hidden, right raises the music volume one step, capped at the
					// stream's maximum, and shows the system volume UI.
					AudioManager audio = (AudioManager) getSystemService("audio");
					int maxVolume = audio
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

					// The pre-increment means the step is taken before the cap: max 15 and current
					// 15 stay at 15.
					if (++current > maxVolume) {
						current = maxVolume;
					}

					audio.setStreamVolume(AudioManager.STREAM_MUSIC, current,
							AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				}
				break;
			// Left goes to the previous category and wraps to type_max-1; unlike right it always
			// consumes the key while the list is shown.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (myListLayout.isShown()) {
					if (type_index > 0)
						type_index--;
					else
						type_index = type_max - 1;

					if (type_max > 1) {
						pageViewType(type_index);
						myListView.setSelection(0);
						myListView.setFocusable(true);
						myListView.requestFocus();
						myListLayout.setVisibility(View.VISIBLE);
						TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
						listTitle.setText(ValidateActivity.tv.typeNameGet(type_index)
								+ "      " + getString(R.string.video_text10)
								+ (myListView.getPage() + 1) + "/"
								+ myListView.getTotalPage()
								+ getString(R.string.video_text11));
					}
					return true;
				} else {
					AudioManager audio = (AudioManager) getSystemService("audio");
					int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

					// Volume down stops at 0.
					if (--current < 0) {
						current = 0;
					}

					audio.setStreamVolume(AudioManager.STREAM_MUSIC, current,
							AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				}
				break;
			}
		}

		return super.dispatchKeyEvent(event);

	}

	/**
	 * Every channel in myDataList goes into the list, and the title is refreshed with the page and
	 * page count.
	 */
	private void pageView() {
		ArrayList<HashMap<String, Object>> myList = new ArrayList<HashMap<String, Object>>();

		System.out.println("#################### pageView : "
				+ myPageCurrent + "####################");
		for (int i = 0; i < myDataList.size(); i++) {
			if (i <= myDataList.size() - 1) {
				myList.add(myDataList.get(i));
			}
		}

		// 12 is passed as setList's second argument in all four places the list is filled.
		myListView.setList(myList, 12);
		TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
		listTitle.setText(ValidateActivity.tv.typeNameGet(type_index) + "      "
				+ getString(R.string.video_text10)
				+ (myListView.getPage() + 1) + "/" + myListView.getTotalPage()
				+ getString(R.string.video_text11));
	}

	/**
	 * Type 0 lists all channels, type 1 lists favourites from the database, and each higher type
	 * keeps channels whose type list holds typeIdGet(type).
	 */
	private void pageViewType(int type) {
		if (type == 0) {
			pageView();
		} else if (type == 1) {
			pageCollectView();
		} else {
			ArrayList<HashMap<String, Object>> myList = new ArrayList<HashMap<String, Object>>();

			int size = ValidateActivity.tv.urlSize();

			// Commas on both sides stop partial matches: type id 1 is not found in ",12," because
			// that string has no ",1,".
			for (int i = 0; i < size; i++) {
				// A channel's types are a comma list such as "2,5"; it is included when one of them
				// is the id.
				if (("," + ValidateActivity.tv.typeGet(i) + ",").indexOf(
						"," + ValidateActivity.tv.typeIdGet(type) + ",") >= 0) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemView", BitmapFactory.decodeFile(getFilesDir()
							+ "/../temp/icon/" + ValidateActivity.tv.imageGet(i)));
					map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
					map.put("ItemId",
							String.format("%03d", ValidateActivity.tv.idGet(i)));
					myList.add(map);
				}
			}

			myListView.setList(myList, 12);
		}
	}

	/**
	 * Favourite rows hold channel ids from the "channel" column, used unpadded as ItemId; each id
	 * must parse as an integer.
	 */
	private void pageCollectView() {
		TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
		listTitle.setText(ValidateActivity.tv.typeNameGet(1));

		ArrayList<HashMap<String, Object>> myList = new ArrayList<HashMap<String, Object>>();
		ValidateActivity.collecter.open();
		// On an empty cursor moveToFirst leaves it past the end, so the loop is skipped and the
		// list is emptied.
		Cursor cur = ValidateActivity.collecter.fetchAllData();
		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			String id = cur.getString(cur.getColumnIndex("channel"));
			String image = ValidateActivity.tv.getVideoImage(Integer.parseInt(id));
			String name = ValidateActivity.tv.getVideoName(Integer.parseInt(id));

			System.out.println("image id name" + image + "#" + id + "id"
					+ name + "name");

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemView", BitmapFactory.decodeFile(getFilesDir()
					+ "/../temp/icon/" + image));
			map.put("ItemTitle", name);
			map.put("ItemId", id);
			myList.add(map);
			cur.moveToNext();
		}

		myListView.setList(myList, 12);
		cur.close();
		ValidateActivity.collecter.close();
	}

	/**
	 * Cancels the previous cycle, sets the banner lines and redraws the guide strip every 3 s
	 * starting at once; an empty entry list clears the strip.
	 */
	private void scrollPreview(String id) {
		if (preview_Timer != null) {
			preview_Timer.cancel();
			preview_Timer = null;
		}

		int mid = Integer.parseInt(id);
		String temp = "";
		List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
		if (infos == null)
			temp = "tip#" + getString(R.string.video_text6);
		else {
			for (PreviewInfo info : infos) {
				temp = temp + info.getTime() + '#' + info.getName() + '|';
			}
		}

		final String preview = temp;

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

			// Each tick calls previewView, which moves preview_page on and wraps it, so long
			// guides are shown in steps.
			preview_Timer.schedule(preview_TimerTask, 0, 3000);
		} else {
			previewClear();
		}
	}

	/**
	 * Builds the guide string as onCreate and scrollPreview do, but only updates the banner lines.
	 */
	private void getPreviewCurrentById(String id) {
		int mid = Integer.parseInt(id);
		String temp = "";
		List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
		if (infos == null) {
			temp = "tip#" + getString(R.string.video_text6);
		} else {
			for (PreviewInfo info : infos) {
				temp = temp + info.getTime() + '#' + info.getName() + '|';
			}
		}

		getPreviewCurrent(temp);
	}

	/**
	 * Counts the entries whose start time is at or before now and uses that count as a position,
	 * so entries are expected in time order; at 20:30 with 19:00, 20:30 and 21:00 the count is 2,
	 * current is the 20:30 entry and next is the 21:00 one.
	 */
	private void getPreviewCurrent(final String preview) {
		System.out.println("getPreviewCurrent:" + preview);

		Calendar c = Calendar.getInstance();
		int nhour = c.get(Calendar.HOUR_OF_DAY);
		int nminute = c.get(Calendar.MINUTE);

		// Null input or the text "null" leaves the current values unchanged.
		if (preview == null || preview.equals("null"))
			return;

		// split drops trailing empty strings, so the final "|" adds no entry.
		String[] previews = preview.split("\\|");
		int index = 0;

		for (int ii = 0; ii < previews.length; ii++) {
			if (previews[ii] != null && !previews[ii].equals("")) {
				String[] items = previews[ii].split("#");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("PreviewTime", items[0]);

				String[] t = items[0].split(":");
				if (t.length < 2) {
					preview_current = getString(R.string.video_text6);
					preview_next = getString(R.string.video_text6);
					preview_page = 0;
					return;
				}
				int hour = Integer.parseInt(t[0]);
				int minute = Integer.parseInt(t[1]);

				// Minutes are compared only when the hours are equal, so 20:30 counts as started
				// at 20:30 and 20:31 does not.
				if (hour < nhour)
					index++;
				else if (hour == nhour) {
					if (minute <= nminute)
						index++;
				}

				// The start page comes from the count: 25 started entries give page 2.
				preview_page = index / 12;
				if (index % 12 > 0) {
					preview_page++;
					preview_page--;
				}
			}
		}

		System.out.println("getPreviewCurrent index :" + index);

		// preview_current is the last entry that has started, index - 1; when none has started
		// it gets the placeholder text.
		if ((index - 1 >= 0) && previews.length > 0) {
			String[] items = previews[index - 1].split("#");
			if (items.length >= 2) {
				preview_current = items[1];
			} else {
				preview_current = getString(R.string.video_text12);
			}
		} else
			preview_current = getString(R.string.video_text12);

		// preview_next is the entry after it, index; when every entry has started it gets the
		// placeholder text.
		if (index < previews.length) {
			String[] items_next = previews[index].split("#");
			if (items_next.length >= 2) {
				preview_next = items_next[1];
			} else {
				preview_next = getString(R.string.video_text12);
			}
		} else
			preview_next = getString(R.string.video_text12);
	}

	/**
	 * Lists the entries from preview_page times 12 to the end of the guide, and marks the last
	 * started one among them by counting from -1.
	 */
	private void previewView(String preview) {
		Calendar c = Calendar.getInstance();
		int nhour = c.get(Calendar.HOUR_OF_DAY);
		int nminute = c.get(Calendar.MINUTE);

		String[] previews = preview.split("\\|");
		if (previews.length > 0) {
			// Page count rounds up: 30 entries give 2 full pages plus 1, so 3 pages.
			int preview_page_total = previews.length / 12;
			if (previews.length % 12 > 0)
				preview_page_total++;

			ArrayList<HashMap<String, Object>> myList = new ArrayList<HashMap<String, Object>>();

			int index = -1;
			// Entries without a "#" part are skipped; entries whose time has no colon show an
			// empty time and are not counted.
			for (int ii = preview_page * 12; ii < previews.length; ii++) {
				System.out.println("previewView length " + previews.length);
				if ((previews.length - 1) < ii || ii < 0) {
					break;
				}
				String[] items = previews[ii].split("#");
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (items.length >= 2) {
					String[] t = items[0].split(":");
					if (t.length >= 2) {
						map.put("PreviewTime", items[0]);
						int hour = Integer.parseInt(t[0]);
						int minute = Integer.parseInt(t[1]);

						if (hour < nhour)
							index++;
						else if (hour == nhour) {
							if (minute <= nminute)
								index++;
						}
					} else {
						map.put("PreviewTime", "");
					}
					map.put("PreviewText", items[1]);
					myList.add(map);
				}
			}
			// The next tick starts one page further on, back at 0 after the last page: with 3
			// pages the offsets go 0, 12, 24, 0.
			preview_page++;
			if (preview_page >= preview_page_total)
				preview_page = 0;

			MySimpleAdapter adapter = new MySimpleAdapter(VideoSoftActivity.this,
					myList, R.layout.pre_listitem, new String[] { "PreviewTime",
							"PreviewText" }, new int[] { R.id.PreviewTime,
							R.id.PreviewText });
			System.out.println("time:" + nhour + ":" + nminute);
			System.out.println(index);
			// -1 is passed when no entry from this offset on has started.
			adapter.setCurrentIndex(index);
			pre_ListView.setAdapter(adapter);
		}
	}

	/**
	 * Always opens on category 0 with the saved channel selected and a 30 s auto-hide; it returns
	 * false if the list is already open, so the caller passes the event on.
	 */
	public boolean showListView() {
		if (!myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 30000);
			type_index = 0;
			pageViewType(type_index);

			// The default here is "0", while onCreate's default is "1".
			String currentId = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getString(
					"current_id", "0");

			int index = ValidateActivity.tv.getVideoNum(Integer.parseInt(currentId));

			myListView.setSelection(index);
			myListView.setFocusable(true);
			myListView.requestFocus();
			myListLayout.setVisibility(View.VISIBLE);
			return true;
		}

		return false;
	}

	/**
	 * myPageCurrent counts pages of 10 channels: 25 channels give 3 pages, and going left from
	 * page 0 wraps to page 2; any click also resets the auto-hide to 5 s.
	 */
	public void leftListView() {
		if (myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 5000);

			int total = myDataList.size() / 10;
			if ((myDataList.size()) % 10 != 0) {
				total++;
			}
			if ((myPageCurrent) > 0) {
				myPageCurrent--;
				pageView();
			} else {
				myPageCurrent = total - 1;
				pageView();
			}
		}
	}

	/**
	 * The test (p+1)+1 <= total moves on while p is below total-1: with 3 pages, page 1 goes to 2
	 * and page 2 wraps to 0.
	 */
	public void rightListView() {
		if (myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 5000);
			int total = myDataList.size() / 10;
			if ((myDataList.size()) % 10 != 0) {
				total++;
			}
			if ((myPageCurrent + 1) + 1 <= total) {
				myPageCurrent++;
				pageView();
			} else {
				myPageCurrent = 0;
				pageView();
			}
		}
	}

	public void createPlaylist(String id, int port) {
		try {
			FileOutputStream outStream = openFileOutput("playlist.m3u8",
					Context.MODE_WORLD_READABLE);
			String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\n"
					+ "http://127.0.0.1:" + Integer.toString(port) + "/" + id + "\n#EXT-X-ENDLIST\n";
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
	 * An empty adapter blanks the guide strip.
	 */
	private void previewClear() {
		ArrayList<HashMap<String, Object>> myList = new ArrayList<HashMap<String, Object>>();
		MySimpleAdapter adapter = new MySimpleAdapter(VideoSoftActivity.this, myList,
				R.layout.pre_listitem, new String[] { "PreviewTime",
						"PreviewText" }, new int[] { R.id.PreviewTime,
						R.id.PreviewText });
		pre_ListView.setAdapter(adapter);
	}

	/**
	 * The color is a hex string without '#', as in "FFFFFF"; init runs again after setText, before
	 * scrolling starts.
	 */
	private void ScrollText(String text, float speed, int fontsize, String color) {
		tip_text8.setVisibility(ScrollTextView.VISIBLE);
		tip_text8.setTextSize(fontsize);
		tip_text8.speedScroll(speed);
		tip_text8.setColor(color);
		tip_text8.setText(text);
		// This init follows setText, so it sees the new text.
		tip_text8.init(getWindowManager());
		tip_text8.startScroll();
	}

	// menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are not in display order: id 4 is shown third, and onOptionsItemSelected
		// dispatches by id.
		menu.add(0, 0, 0, getString(R.string.collect)).setIcon(R.drawable.setting);
		menu.add(0, 1, 1, getString(R.string.decode)).setIcon(R.drawable.setting);
		menu.add(0, 4, 2, getString(R.string.panel_text1)).setIcon(R.drawable.setting);
		menu.add(0, 2, 3, getString(R.string.tip_text5)).setIcon(R.drawable.setting);
		menu.add(0, 3, 4, getString(R.string.tip_text6)).setIcon(R.drawable.update2);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			collectActivity();
			break;
		case 1:
			decodeActivity();
			break;
		case 2:
			setupActivity();
			break;
		case 3:
			updateActivity();
			break;
		case 4:
			panelActivity();
			break;
		}
		return true;
	}

	/**
	 * Shared by the decode and panel dialogs; their listeners cancel whichever one was shown last.
	 */
	private AlertDialog dialog = null;

	/**
	 * The current mode is checked and focused; any stored value other than 2 or 3 checks the first
	 * button.
	 */
	private void decodeActivity() {
		View decodeView = LayoutInflater.from(this).inflate(
				R.layout.decode, null);
		final RadioGroup radiogroup = (RadioGroup) decodeView
				.findViewById(R.id.RadioGroup);
		final RadioButton radiobutton1 = (RadioButton) decodeView
				.findViewById(R.id.RadioDecode1);
		final RadioButton radiobutton2 = (RadioButton) decodeView
				.findViewById(R.id.RadioDecode2);
		final RadioButton radiobutton3 = (RadioButton) decodeView
				.findViewById(R.id.RadioDecode3);

		int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getInt("decode", 1);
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
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 获取变更后的选中项的ID
				int radioButtonId = group.getCheckedRadioButtonId();
				System.out.println("radioButtonId = " + radioButtonId);
				SharedPreferences settings = getSharedPreferences(
						"myconfig123", 0);
				SharedPreferences.Editor editor = settings.edit();

				// Runs on the main thread, so stop_video_all does not sleep here.
				stop_video_all();

				switch (radioButtonId) {
				case R.id.RadioDecode1:
					editor.putInt("decode", 1);
					editor.commit();
					break;
				case R.id.RadioDecode2:
					editor.putInt("decode", 2);
					editor.commit();
					break;
				case R.id.RadioDecode3:
					editor.putInt("decode", 3);
					editor.commit();
					break;
				}
				// A new decoder setting only takes effect through a fresh activity, so this screen
				// is torn down and started again.
				if (dialog != null)
					dialog.cancel();

				// restart the activity so the new decoder setting takes effect
				mHandler.removeCallbacks(mRunnable);
				ValidateActivity.tv.mediaplayerunload();
				finish();
				ActivityStack.finish();

				Intent intent = new Intent();
				intent.setClass(VideoSoftActivity.this, VideoSoftActivity.class);
				startActivity(intent);
			}
		});

		dialog = new AlertDialog.Builder(VideoSoftActivity.this).setTitle(getString(R.string.decode4))
				.setView(decodeView).show();
	}

	/**
	 * Stores "box" or "pad" as stbtype in the "data" preferences; unlike the decode dialog it does
	 * not restart the screen.
	 */
	private void panelActivity() {
		View panelView = LayoutInflater.from(this).inflate(R.layout.panel, null);
		final RadioGroup radiogroup = (RadioGroup) panelView.findViewById(R.id.RadioGroup);
		final RadioButton radiobutton1 = (RadioButton) panelView.findViewById(R.id.RadioDecode1);
		final RadioButton radiobutton2 = (RadioButton) panelView.findViewById(R.id.RadioDecode2);
		
		// Any stored value other than "pad" checks the first button.
		String type = getSharedPreferences("data", Context.MODE_PRIVATE).getString("stbtype", "box");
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
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 获取变更后的选中项的ID
				int radioButtonId = group.getCheckedRadioButtonId();
				System.out.println("radioButtonId = " + radioButtonId);

				SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				switch (radioButtonId) {
				case R.id.RadioDecode1:
					editor.putString("stbtype", "box");
					editor.commit();
					break;
				case R.id.RadioDecode2:
					editor.putString("stbtype", "pad");
					editor.commit();
					break;
				}
				if (dialog != null)
					dialog.cancel();
			}
		});

		dialog = new AlertDialog.Builder(VideoSoftActivity.this)
				.setTitle(getString(R.string.panel_text1))
				.setView(panelView).show();
	}

	/**
	 * The current channel id is passed as "id" when one is set.
	 */
	private void collectActivity() {
		Intent intent = new Intent();
		if (p2pId != null)
			intent.putExtra("id", p2pId);
		intent.setClass(VideoSoftActivity.this, CollectActivity.class);
		startActivity(intent);
	}

	private void setupActivity() {
		Intent intent = new Intent();
		intent.setClass(VideoSoftActivity.this, SetupActivity.class);
		startActivity(intent);
	}

	private void updateActivity() {
		Intent intent = new Intent();
		intent.setClass(VideoSoftActivity.this, UpdateActivity.class);
		startActivity(intent);
	}

	// VLC library code
	private EventHandler mEventManager;
	// display surface
	private SurfaceHolder mSurfaceHolder;

	/**
	 * Obtained in vlc_init and left null if that fails; every use checks for null.
	 */
	private LibVLC mLibVLC;
	/**
	 * The video's buffer and visible size and its sample aspect ratio, stored by setSurfaceSize
	 * and read by changeSurfaceSize.
	 */
	private int mVideoHeight;
	private int mVideoWidth;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;
	/**
	 * Set as (16 / bytes per pixel) - 1: 4-byte RGBX gives 3, 2-byte RGB565 gives 7, and YV12's 12
	 * bits give 1 byte and thus 15.
	 */
	private int mSurfaceAlign;
	private int mSarNum;
	private int mSarDen;
	private final static int SURFACE_BEST_FIT = 0;
	private final static int SURFACE_FIT_HORIZONTAL = 1;
	private final static int SURFACE_FIT_VERTICAL = 2;
	private final static int SURFACE_FILL = 3;
	private final static int SURFACE_16_9 = 4;
	private final static int SURFACE_4_3 = 5;
	private final static int SURFACE_ORIGINAL = 6;
	private final static int SURFACE_SIZE = 3;
	/**
	 * SURFACE_SIZE is 3, the same value as SURFACE_FILL, so changeSurfaceSize takes the fill
	 * branch; 3 is also the message code vHandler handles.
	 */
	private int mCurrentSize = SURFACE_SIZE;
	private boolean mIsPlaying;
	private boolean mIsPlayVout;

	/**
	 * Created in a field initializer, so changeSurfaceSize runs on the main thread.
	 */
	private final Handler vHandler = new VideoPlayerHandler(this);

	/**
	 * Holds the activity through WeakHandler; once getOwner returns null, messages are dropped.
	 */
	private static class VideoPlayerHandler extends
			WeakHandler<VideoSoftActivity> {
		public VideoPlayerHandler(VideoSoftActivity owner) {
			super(owner);
		}

		public void handleMessage(Message msg) {
			VideoSoftActivity activity = getOwner();
			if (activity == null)
				return;

			switch (msg.what) {
			case SURFACE_SIZE:
				activity.changeSurfaceSize();
				break;
			}
		}
	}

	/**
	 * The surface format comes from the chroma_format preference: YV12 needs Gingerbread or later,
	 * RV16 uses RGB_565, and anything else uses RGBX_8888.
	 */
	public void vlc_init() {
		// Configure the surface
		mSurfaceHolder = myVideoView.getHolder();
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int pitch;
		// The default is an empty string, which takes the RGBX_8888 branch.
		String chroma = sharedPrefs.getString("chroma_format", "");
		if (Util.isGingerbreadOrLater() && chroma.equals("YV12")) {
			mSurfaceHolder.setFormat(ImageFormat.YV12);
			pitch = ImageFormat.getBitsPerPixel(ImageFormat.YV12) / 8;
		} else if (chroma.equals("RV16")) {
			mSurfaceHolder.setFormat(PixelFormat.RGB_565);
			PixelFormat info = new PixelFormat();
			PixelFormat.getPixelFormatInfo(PixelFormat.RGB_565, info);
			pitch = info.bytesPerPixel;
		} else {
			mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
			PixelFormat info = new PixelFormat();
			PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
			pitch = info.bytesPerPixel;
		}

		mSurfaceAlign = (16 / pitch) - 1;
		mSurfaceHolder.addCallback(mSurfaceCallback);
		// enable_iomx is written and LibVLC restarted before the instance is fetched.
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

		// A failed LibVLC fetch returns before this line, so no event handler is added and there
		// is no wait.
		ValidateActivity.tv.sleep(2000);
	}

	private void vlc_play_video(String mLocation, String password) {
		Log.i(TAG, "url=" + mLocation);
		String url = mLocation;

		// The media list is replaced and the item just added is played, so only one stream is ever
		// queued. Without a LibVLC instance nothing is played.
		if (mLibVLC == null)
			return;
		// setMediaList is called before the add, so the new item is the only one and its index is
		// size()-1, that is 0.
		mLibVLC.setMediaList();
		mLibVLC.getMediaList().add(new Media(mLibVLC, url));

		// start playback
		final int savedIndexPosition = mLibVLC.getMediaList().size() - 1;
		mLibVLC.playIndex(savedIndexPosition);
	}

	/**
	 * Stops LibVLC only while it is playing.
	 */
	private void vlc_stop_video() {
		if (mLibVLC != null && mLibVLC.isPlaying())
			mLibVLC.stop();
	}

	/**
	 * Only a playing LibVLC is paused and finalized; when it is idle nothing is released here.
	 */
	private void vlc_destroy_video() {
		if (mLibVLC != null && mLibVLC.isPlaying()) {
			mLibVLC.pause();
			mLibVLC.finalize();
		}
	}

	/**
	 * The value is committed to the app's default preferences before LibVLC.restart runs.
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
	 * Log tag of the LibVLC code.
	 */
	private String TAG = "VLC";

	/**
	 * Handle resize of the surface
	 */
	void changeSurfaceSize() {
		// get screen size
		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();

		// getWindow().getDecorView() doesn't always take orientation into
		// account, we have to correct the values
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Swaps when the shape disagrees with the orientation: 720x1280 in landscape becomes
		// 1280x720.
		if (dw > dh && isPortrait || dw < dh && !isPortrait) {
			int d = dw;
			dw = dh;
			dh = d;
		}

		// A zero screen or video size returns early, which also keeps the ratios below from
		// dividing by zero.
		if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}

		// compute the aspect ratio
		double ar, vw;
		// With SAR 16:15 and a visible 720x576, vw is 768 and ar is 768/576, about 1.33; with SAR
		// 1:1, vw stays 720 and ar is 1.25.
		double density = (double) mSarNum / (double) mSarDen;
		if (density == 1.0) {
			/* No indication about the density, assuming 1:1 */
			vw = mVideoVisibleWidth;
			ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
		} else {
			/* Use the specified aspect ratio */
			vw = mVideoVisibleWidth * density;
			ar = vw / mVideoVisibleHeight;
		}

		// compute the display aspect ratio
		double dar = (double) dw / dh;

		// Best fit on 1280x720 (dar about 1.78) with ar 1.33 keeps dh 720 and gives dw 960; the
		// fill case keeps the whole screen.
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

		// set display size
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		// The layout is scaled so the visible part fills dw by dh: a 736-wide buffer, 720 visible
		// and dw 960 give a width of 736*960/720, which is 981.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) myVideoView
				.getLayoutParams();
		lp.width = mVideoWidth * dw / mVideoVisibleWidth;
		lp.height = mVideoHeight * dh / mVideoVisibleHeight;
		myVideoView.setLayoutParams(lp);
		myVideoView.invalidate();
	}

	/**
	 * Attach and disattach surface to the lib
	 */
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		// Every surface change re-attaches the surface to LibVLC; the format is only logged.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			if (format == PixelFormat.RGBX_8888)
				Log.d(TAG, "Pixel format is RGBX_8888");
			else if (format == PixelFormat.RGB_565)
				Log.d(TAG, "Pixel format is RGB_565");
			else if (format == ImageFormat.YV12)
				Log.d(TAG, "Pixel format is YV12");
			else
				Log.d(TAG, "Pixel format is other/unknown");
			if (mLibVLC != null)
				mLibVLC.attachSurface(holder.getSurface(), VideoSoftActivity.this);
			Log.d(TAG, "Playing" + uri);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Only the surface is detached; the LibVLC instance (Util's one for the whole app) is
			// kept for the next surface.
			if (mLibVLC != null)
				mLibVLC.detachSurface();
		}
	};

	private String uri;

	@Override
	protected void onDestroy() {
		// The repeating callbacks, the timers and the LibVLC event handler end with the screen.
		mHandler.removeCallbacks(mRunnable);
		checkRunHandler.removeCallbacks(checkRunRunnable);
		timeHandler.removeCallbacks(timeRunnable);
		speedHandler.removeCallbacks(speedRunnable);
		if (pTimer != null)
			pTimer.cancel();
		if (preview_Timer != null)
			preview_Timer.cancel();
		if (mEventManager != null)
			mEventManager.removeHandler(mEventHandler);

		if (mLibVLC != null) {
			if (mLibVLC.isPlaying())
				mLibVLC.stop();
		}

		super.onDestroy();
	}

	/**
	 * LibVLC calls this through IVideoPlayer; a zero width or height is ignored and the layout is
	 * redone through vHandler.
	 */
	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		if (width * height == 0)
			return;

		// Stored before the message is sent, because changeSurfaceSize reads these fields.
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		// SURFACE_SIZE is handled by changeSurfaceSize on the thread that created vHandler.
		Message msg = vHandler.obtainMessage(SURFACE_SIZE);
		vHandler.sendMessage(msg);
	}
	
	/**
	 * Resends the stored size so the layout is recomputed for the new screen shape; before any
	 * video size is known the early return in setSurfaceSize skips it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth,
				mVideoVisibleHeight, mSarNum, mSarDen);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Receives LibVLC events registered in vlc_init and removed in onDestroy, and keeps mIsPlaying
	 * and mIsPlayVout up to date.
	 */
	private class VideoEventHandler extends
			WeakHandler<VideoSoftActivity> {
		public VideoEventHandler(VideoSoftActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoSoftActivity activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;

			// Only playing, paused, stopped and vout events change state; a position change is
			// ignored silently and unknown codes are logged in hex.
			switch (msg.getData().getInt("event")) {
			case EventHandler.MediaPlayerPlaying:
				Log.i(TAG, "MediaPlayerPlaying");
				mIsPlaying = true;
				break;
			case EventHandler.MediaPlayerPaused:
				Log.i(TAG, "MediaPlayerPaused");
				mIsPlaying = false;
				break;
			case EventHandler.MediaPlayerStopped:
				Log.i(TAG, "MediaPlayerStopped");
				mIsPlaying = false;
				break;
			case EventHandler.MediaPlayerEndReached:
				Log.i(TAG, "MediaPlayerEndReached");
				break;
			case EventHandler.MediaPlayerVout:
				Log.i(TAG, "MediaPlayerVout");
				// Set on the vout event and never cleared here.
				mIsPlayVout = true;
				break;
			case EventHandler.MediaPlayerPositionChanged:
				break;
			default:
				Log.e(TAG,
						String.format("Event not handled (0x%x)", msg.getData()
								.getInt("event")));
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Created when the activity is built, so vlc_init can register it.
	 */
	private final VideoEventHandler mEventHandler = new VideoEventHandler(this);
	
	/**
	 * Modes 1 and 2 pause the VideoView and start it on the field murl, mode 3 plays the argument
	 * in LibVLC, and any other mode plays nothing.
	 */
	public void play_video_all(String url) {
		int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getInt("decode", 1);
		if (decodeMode == 1 || decodeMode == 2) {
			myVideoView.pause();
			myVideoView.setVideoPath(murl);
			myVideoView.start();
		} else if (decodeMode == 3) {
			vlc_play_video(url, null);
		}
	}

	/**
	 * Stops both players and the native player whatever the decode mode; off the main thread it
	 * then waits 2 s so the next load follows the stop.
	 */
	public void stop_video_all() {
		if (url != null && url.startsWith("p2p://")) {
		}

		// The native player is unloaded on every call, before either player is stopped.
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
		// Off the main thread only, so the next load waits for the stop without freezing input.
		if (Looper.myLooper() != Looper.getMainLooper())
			ValidateActivity.tv.sleep(2000);
	}
	
	/**
	 * Unlike stop_video_all, only the player of the current decode mode is released.
	 */
	public void destroy_video_all() {
		int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getInt("decode", 1);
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
