/*
 * Runs a full-screen channel player: it builds a channel list from ValidateActivity.tv, lets the
 * user switch channels by D-pad, typed digits, touch or a list click, and shows a programme guide,
 * clock and info banner over the video. A switch goes timeVideo → playVideo (on a Timer thread 200
 * ms later) → a worker thread that posts message 90, 91 or 92 to rHandler by URL scheme →
 * play_video_all on the main thread. That last step hands the address to the VideoView for decode
 * modes 1 and 2, or to LibVLC for mode 3. The fields url and murl and the gplayer_* flags are
 * shared across those threads, and the decode mode and current channel are kept in the
 * "myconfig123" preferences. Several self-rescheduling Handler runnables poll playback state,
 * server commands, the clock and a speed figure until onDestroy removes them.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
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

public class VideoTypesActivity extends Activity implements
		IVideoPlayer {
	/**
	 * Surface sizing modes for changeSurfaceSize, chosen through mCurrentSize; the values 0 to 6
	 * are the switch labels there.
	 */
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;
	/**
	 * Doubles as the message code sent to vHandler and as the starting value of mCurrentSize;
	 * since it equals SURFACE_FILL (3), the video starts out stretched to the whole window.
	 */
	private static final int SURFACE_SIZE = 3;
	private final String myTag = "MYTAG";
	private VideoView myVideoView = null;
	private ArrayList<HashMap<String, Object>> myDataList = null;
	/**
	 * Page counter moved only by the on-screen arrow buttons, counted in pages of 10 channels.
	 */
	private int myPageCurrent = 0;
	private int myIndexCurrent = 0;
	private TextView pageNumView = null, pageAllView = null, leftDayView = null,
			textViewid = null;
	private MyListView myListView = null, pre_ListView = null;
	private AbsoluteLayout myListLayout = null, myListLayout2 = null;
	private TextView myNumView = null;
	private LinearLayout myNumLayout = null;
	private TextView upDownView = null;
	private LinearLayout upDownLayout = null;
	private Button buttonleft, buttonright;
	private Handler myTimerHandler = null;
	private Runnable myTimerRunnable1 = null, myTimerRunnable2 = null,
			myTimerRunnable3 = null;
	/**
	 * Digits typed so far for direct channel entry; emptied when the entry is committed, rejected
	 * or cancelled.
	 */
	private StringBuffer myStrkeyCode = null;
	private int keyCodeAdd = 0;
	private Runnable mRunnable = null;
	private Handler mHandler = null;
	/**
	 * Flags for the external player load run by the rtmp/udp/mms worker in playVideo: started
	 * marks that a load thread owns the player, the port stays -1 until mediaplayerload returns,
	 * and exiting marks that a teardown of a still-running load is under way.
	 */
	private boolean gplayer_thread_started = false;
	private boolean gplayer_playing = false;
	private boolean gplayer_exiting = false;
	private int gplayer_port = -1;
	/**
	 * url is the channel address after the tv.j2 step, plus any m3u8 key suffix; murl is the
	 * address actually given to the player, set by rHandler.
	 */
	private String url = null, murl = null;
	private Timer pTimer = null;
	private TimerTask pTimerTask = null;
	/**
	 * Channel index of a pending up/down switch; timeVideo's task and its same-channel shortcut
	 * put it back to -1.
	 */
	private int up_down_index = -1;
	private boolean showLayer = false;
	/**
	 * type_index is the highlighted category button; type_max is the category count, read once in
	 * onCreate.
	 */
	private int type_index = 0, type_max = 0;
	/**
	 * Guide page that previewView shows next; getPreviewCurrent points it at the page of the
	 * current programme, and previewView advances it with wraparound.
	 */
	private int preview_page = 0;
	private String preview_current = null, preview_next = null, preview_id;
	private Timer preview_Timer = null;
	private TimerTask preview_TimerTask = null;
	private Runnable checkRunRunnable = null;
	private Handler checkRunHandler = null;
	private String p2pId = null;
	private Handler timeHandler = null;
	private Runnable timeRunnable = null;
	private Handler speedHandler = null;
	private Runnable speedRunnable = null;
	private ProgressBar progressBar = null;
	private LinearLayout layout = null;
	private ScrollTextView tip_text8 = null;
	private AbsoluteLayout Mainlayout = null;
	private ArrayList<MarqueeTextView> ArrayList_TypeBtn = null;
	private Handler scrollPreviewHandler = null;
	private Runnable scrollPreviewRunnable = null;
	private String scrollPreviewId = null;
	/**
	 * Where D-pad focus is in the list overlay: -1 while on the category bar, otherwise the
	 * selected channel row.
	 */
	private int selectListView = 0;
	/**
	 * Set to 1 after playVideo leaves a p2p stream for a non-p2p one, and to 0 after a p2p-to-p2p
	 * switch; rHandler then sends "start_chan" or "switch_chan". Its starting value 0 makes the
	 * first p2p channel send "switch_chan".
	 */
	private int needrestartp2p = 0;
	/**
	 * Runs on the main thread and turns a play request into a playback address: what 90 is a p2p
	 * channel, 91 an http or rtsp address, and 92 a playlist or local stream from the external
	 * player. murl is cleared first, so an unknown what plays nothing.
	 */
	private Handler rHandler = new Handler() {
		public void handleMessage(Message msg) {
			murl = null;
			switch (msg.what) {
			case 90:
				String url = msg.getData().getString("url");
				String password = msg.getData().getString("password");
				String arrs[] = url.split("/");
				String opts[] = arrs[3].split("\\.");
				// hotlink, carried as "password", is passed as a fourth argument only when it is
				// non-empty.
				if ((password != null) && (!password.equals(""))) {
					if (needrestartp2p == 1) {
						ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2],
								"start_chan", password);
					} else {
						ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2],
								"switch_chan", password);
					}
				} else {
					if (needrestartp2p == 1) {
						ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2],
								"start_chan");
					} else {
						ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2],
								"switch_chan");
					}
				}
				int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE)
						.getInt("decode", 1);
				if ((ValidateActivity.tv.getCpuName().equals("HI3716M"))
						&& (decodeMode == 1)) {
					createPlaylist(opts[0] + "." + opts[1], 9906);
					murl = getFilesDir() + "/playlist.m3u8";
				} else {
					murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
				}
				break;
			case 91:
			case 92:
				// Cases 91 and 92 play the address exactly as playVideo or its worker built it.
				murl = msg.getData().getString("url");
				System.out
						.println("#################### gplayer called ####################");
				break;
			}
			if (murl != null) {
				play_video_all(murl);
			}
		}
	};
	/**
	 * Receives the 3-second ticks of scrollPreview's timer, so previewView, which touches views,
	 * runs on the main thread.
	 */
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
	 * The decode or panel dialog currently open, kept so its radio listener can cancel it.
	 */
	private AlertDialog dialog = null;

	/**
	 * Builds every view, the channel list and the periodic runnables, then resumes the channel
	 * saved as current_id. The order matters: myVideoView must be found before vlc_init takes its
	 * surface holder, and myDataList must be filled before pageView hands it to the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videotypes);
		preview_current = getString(R.string.video_text1);
		preview_next = getString(R.string.video_text1);
		ActivityStack.add(this);
		// Read once here; TypesView builds the category bar from the same count.
		type_max = ValidateActivity.tv.typeSize();
		myStrkeyCode = new StringBuffer();
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		myVideoView = (VideoView) findViewById(R.id.videoView);
		vlc_init();
		// When a p2p stream ends under decode mode 1 or 2, playback restarts on the local
		// port-9906 address, built from the same split of url as rHandler case 90. Other schemes
		// and mode 3 simply stop at the end.
		myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE)
						.getInt("decode", 1);
				if ((url != null) && (url.startsWith("p2p://"))
						&& ((decodeMode == 1) || (decodeMode == 2))) {
					String arrs[] = url.split("/");
					String opts[] = arrs[3].split("\\.");

					String path = "http://127.0.0.1:9906/" + opts[0] + "."
							+ opts[1];
					myVideoView.setVideoPath(path);
					myVideoView.start();
				}
			}
		});
		// One map per channel, in tv order: a decoded icon, the title, and the id padded to three
		// digits, so id 7 becomes "007". Later, Integer.parseInt turns "007" back into 7.
		myDataList = new ArrayList<HashMap<String, Object>>();
		int size = ValidateActivity.tv.urlSize();
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(
					"ItemView",
					BitmapFactory.decodeFile(getFilesDir() + "/../temp/icon/"
							+ ValidateActivity.tv.imageGet(i)));
			map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
			map.put("ItemId",
					String.format("%03d", ValidateActivity.tv.idGet(i)));
			myDataList.add(map);
		}

		// 将表格控件实例化为数据表格实例
		myListView = (MyListView) findViewById(R.id.listView);
		// A click loads the guide labels, switches channel through timeVideo and hides the list.
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				String id = (String) ((HashMap) myListView
						.getItemAtPosition(arg2)).get("ItemId");
				getPreviewCurrentById(id);
				timeVideo(id);
				mLayoutGone();
			}
		});

		// Selecting a row restarts a 1-second delay before its guide is loaded, so scrolling
		// quickly through rows loads only the row the user stops on.
		myListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				System.out.println("onItemSelected:" + arg0.getSelectedItemId());
				String id = (String) ((HashMap) myListView
						.getItemAtPosition(arg2)).get("ItemId");
				scrollPreviewHandler.removeCallbacks(scrollPreviewRunnable);
				scrollPreviewHandler.postDelayed(scrollPreviewRunnable, 1000);
				scrollPreviewId = id;
				System.out.println("setOnItemSelectedListener Position:" + arg2);
				// Only rows record the selection; while focus is on the category bar the value
				// stays -1, so the D-pad up/down logic still sees it.
				if (selectListView >= 0) {
					selectListView = arg2;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		scrollPreviewHandler = new Handler();
		// Shows the guide for the last selected row, but only if the list is still open when the
		// delay ends.
		scrollPreviewRunnable = new Runnable() {
			public void run() {
				if (myListLayout.isShown() && (scrollPreviewId != null)) {
					scrollPreview(scrollPreviewId);
				}
			}
		};

		myListView.setTextFilterEnabled(true);

		// Fills the list with every channel before the overlay is first shown.
		pageView();

		pre_ListView = (MyListView) findViewById(R.id.preview_listView);
		// The guide list cannot take focus, so the D-pad stays in the channel list.
		pre_ListView.setFocusable(false);
		pre_ListView.setTextFilterEnabled(true);

		leftDayView = (TextView) findViewById(R.id.textView_leftday);
		textViewid = (TextView) findViewById(R.id.textView_id);
		// The remaining-days label is set only when leftdaysshow is 1: "-1" shows video_text3, and
		// any other value is placed between video_text4 and video_text5. The serial is always
		// shown, falling back to error_id.
		String days = getSharedPreferences("myconfig123", Context.MODE_PRIVATE)
				.getString("leftdays", "0");
		int show = getSharedPreferences("myconfig123", Context.MODE_PRIVATE)
				.getInt("leftdaysshow", 0);
		SharedPreferences settings = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		String serial = settings.getString("serial", getString(R.string.error_id));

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
		myListLayout2 = (AbsoluteLayout) findViewById(R.id.linearLayout2);
		Drawable drawable = null;
		Resources resources = this.getResources();
		// Language and country are joined and lowercased, e.g. a zh_CN locale gives "zh-cn".
		// zh-cn, zh-tw and anything else pick three background variants.
		String lan = Locale.getDefault().getLanguage() + "-"
				+ Locale.getDefault().getCountry();
		lan = lan.toLowerCase();
		if (lan.equals("zh-cn")) {
			drawable = resources.getDrawable(R.drawable.list_interface2);
		} else if (lan.equals("zh-tw")) {
			drawable = resources.getDrawable(R.drawable.list_interface_tw);
		} else {
			drawable = resources.getDrawable(R.drawable.list_interface_en);
		}
		myListLayout.setBackgroundDrawable(drawable);

		// The category buttons must exist before focusTypesView or the D-pad handlers walk
		// ArrayList_TypeBtn.
		ArrayList_TypeBtn = new ArrayList<MarqueeTextView>();
		TypesView();

		myNumView = (TextView) findViewById(R.id.numView);
		myNumLayout = (LinearLayout) findViewById(R.id.numLayout);
		upDownView = (TextView) findViewById(R.id.updownView);
		upDownLayout = (LinearLayout) findViewById(R.id.updownLayout);

		buttonleft = (Button) findViewById(R.id.buttonleft);
		buttonleft.setFocusable(false);
		buttonleft.setText("<<");
		buttonleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				leftListView();
			}
		});
		buttonright = (Button) findViewById(R.id.buttonright);
		buttonright.setFocusable(false);
		buttonright.setText(">>");
		buttonright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rightListView();
			}
		});

		myTimerHandler = new Handler();
		// Auto-hide for the list overlay. Each D-pad action in the list removes and reposts it
		// with 30 s, and the arrow buttons do so with 5 s, so the list closes only after that much
		// idle time.
		myTimerRunnable1 = new Runnable() {
			public void run() {
				if (myListLayout.isShown()) {
					mLayoutGone();
				}
			}
		};

		// Hides the up/down channel banner; reposted with a 2-second delay on each up or down
		// press.
		myTimerRunnable2 = new Runnable() {
			public void run() {
				if (upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
				}
			}
		};

		// Commits the typed digits 2 s after the last digit. For "12" it clears the buffer, loads
		// the guide, switches via timeVideo and selects the channel's row, then hides the number
		// box. It does nothing if Enter or Back already closed the box.
		myTimerRunnable3 = new Runnable() {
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

		// Loading overlay with a locale-specific background, shown by mRunnable whenever neither
		// player is playing.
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

		AbsoluteLayout.LayoutParams mylp = (AbsoluteLayout.LayoutParams) myListLayout
				.getLayoutParams();
		// Sizes from the layout file, used as upper bounds when clamping to small screens.
		int w = mylp.width;
		int h = mylp.height;
		Log.i("MYTAG ValidateActivity.screenWidth:",
				ValidateActivity.screenWidth + "#####");
		Log.i("MYTAG ValidateActivity.screenHeight:",
				ValidateActivity.screenHeight + "#####");
		// On screens up to 800x600 the list is pinned to the top left and clamped, and the list
		// gets the screen height less 80 px, as the other players give it.
		if ((ValidateActivity.screenWidth <= 800)
				&& (ValidateActivity.screenHeight <= 600)) {
			mylp.x = 0;
			mylp.y = 0;
			mylp.width = ValidateActivity.screenWidth <= w ? ValidateActivity.screenWidth
					: w;
			mylp.height = ValidateActivity.screenHeight <= h ? ValidateActivity.screenHeight
					: h;
			myListLayout.setLayoutParams(mylp);
			FixStyle.setListViewHeightBasedOnChildren(myListView,
					ValidateActivity.screenHeight - 80);
		}

		// Runs every 500 ms for the life of the screen. It shows the loading overlay unless the
		// VideoView or LibVLC reports playing. When tv.mediaplayerreopen() returns 1, it plays
		// murl again after tv.sleep(1000) on the main thread.
		mHandler = new Handler();
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if (((myVideoView != null) && (myVideoView.isPlaying()))
						|| ((mLibVLC != null) && (mLibVLC.isPlaying()))) {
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
				mHandler.postDelayed(this, 500);
			}
		};
		mHandler.postDelayed(mRunnable, 500);

		checkRunHandler = new Handler();
		checkRunRunnable = new Runnable() {
			@Override
			public void run() {
				// The report needs a channel id, a current address and a configured checkrunurl;
				// without them, only the next round is scheduled.
				if ((p2pId != null) && (url != null)
						&& (ValidateActivity.tv.checkrunurl != null)) {
					final String cmd = ValidateActivity.tv.checkrunurl
							+ "&chid=" + p2pId;
					// The report is sent off the main thread; its answer is handled back on it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							final String data = ValidateActivity.tv
									.sendServerCmd(cmd);
							checkRunHandler.post(new Runnable() {
								@Override
								public void run() {
									ValidateActivity.tv.getCheckCmd(VideoTypesActivity.this, data);
								}
							});
						}
					}).start();
				}
				// At least every second, so a zero interval does not loop without a pause.
				checkRunHandler.postDelayed(checkRunRunnable,
						Math.max(1, ValidateActivity.tv.checkruntimes) * 1000);
			}
		};
		// The first round uses checkruntimes as it stands, so with 30 it runs after 30 s and with
		// 0 at once; later rounds use the clamped value.
		checkRunHandler.postDelayed(checkRunRunnable,
				ValidateActivity.tv.checkruntimes * 1000);

		timeHandler = new Handler();
		// Refreshes the clock and date once a minute after a first run at 1 s, so the shown minute
		// can trail the real one by up to a minute.
		timeRunnable = new Runnable() {
			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				// Calendar months count from 0, so 1 is added: a MONTH of 0 is shown as 1. Hour
				// and minute are zero-padded, so 9 and 5 give "09:05", while the date is not
				// padded.
				int month = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DATE);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				int second = cal.get(Calendar.SECOND);
				int week_day = cal.get(Calendar.DAY_OF_WEEK);
				TextView hourView = (TextView) findViewById(R.id.time_hour);
				TextView dateView = (TextView) findViewById(R.id.time_year);
				TextView weekView = (TextView) findViewById(R.id.time_week);
				hourView.setText(String.format("%02d", hour) + ":"
						+ String.format("%02d", minute));
				dateView.setText(year + "/" + month + "/" + day);
				weekView.setText(week(week_day));
				timeHandler.postDelayed(this, 1000 * 60);
			}
		};
		timeHandler.postDelayed(timeRunnable, 1000);

		speedHandler = new Handler();
		// Every 2 s, while the loading overlay is visible and an address is set, writes the value
		// of tv.getUidRxBytes() followed by "kb/s". The runnable keeps rescheduling while the
		// overlay is hidden.
		speedRunnable = new Runnable() {
			@Override
			public void run() {
				if (layout.isShown()) {
					TextView speed = (TextView) findViewById(R.id.video_speed);
					speed.setFocusable(false);
					if (url == null) {
						speedHandler.postDelayed(this, 2000);
						return;
					}
					long speed_v = ValidateActivity.tv.getUidRxBytes();
					speed.setText(speed_v + "kb/s");
				}
				speedHandler.postDelayed(this, 2000);
			}
		};
		speedHandler.postDelayed(speedRunnable, 1000);

		// Startup channel is current_id from preferences, "1" when none is saved. Nothing plays
		// when the stored value is not numeric.
		String id = getSharedPreferences("myconfig123", Context.MODE_PRIVATE)
				.getString("current_id", "1");
		this.p2pId = id;
		if (ValidateActivity.tv.isNumeric(id)) {
			int mid = Integer.parseInt(id);

			String temp = "";
			// The guide string has one "time#name|" entry per programme. With no data it is "tip#"
			// plus video_text6; the "tip" time has no colon, so getPreviewCurrent sets both labels
			// to video_text6. An empty result list gives "", which skips getPreviewCurrent and
			// keeps the labels set at the top of onCreate.
			List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
			if (infos == null) {
				temp = "tip#" + getString(R.string.video_text6);
			} else {
				for (PreviewInfo info : infos) {
					temp += info.getTime() + "#" + info.getName() + "|";
				}
			}

			String preview = temp;
			if ((preview != null) && (!preview.equals(""))) {
				getPreviewCurrent(preview);
			}
			playVideo(id);
			showLayerText();
			// The update screen opens only when a positive net_version is above current_version.
			if ((ValidateActivity.current_version < ValidateActivity.net_version)
					&& (ValidateActivity.net_version > 0)) {
				updateActivity();
			}
			// Scrolling notice at speed 3.5, size 28 and colour "FFFFFF", shown only when
			// ValidateActivity.tip_text8 is set.
			if (ValidateActivity.tip_text8 != null) {
				tip_text8 = (ScrollTextView) findViewById(R.id.text8);
				tip_text8.init(getWindowManager());
				ScrollText(ValidateActivity.tip_text8, (float) 3.5, 28, "FFFFFF");
			}
		}
	}

	/**
	 * Fills the info banner from tv.iid, tv.ttile and tv.iimage, the guide labels, and the first
	 * three tips joined together. ValidateActivity.tips needs at least three entries, or get
	 * throws. timeVideo calls this 500 ms after each switch, so it shows whatever those fields
	 * hold then.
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
	 * Maps Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, to the day1 to day7 strings;
	 * any other value gives null.
	 */
	private String week(int id) {
		String myString = null;
		switch (id) {
		case 1:
			myString = getString(R.string.day1);
			break;
		case 2:
			myString = getString(R.string.day2);
			break;
		case 3:
			myString = getString(R.string.day3);
			break;
		case 4:
			myString = getString(R.string.day4);
			break;
		case 5:
			myString = getString(R.string.day5);
			break;
		case 6:
			myString = getString(R.string.day6);
			break;
		case 7:
			myString = getString(R.string.day7);
			break;
		}
		return myString;
	}

	/**
	 * Hides the list and stops the guide rotation timer. The pending auto-hide runnable stays
	 * posted but finds the list hidden and does nothing.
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
	 * Switches channel after a short delay. If the channel's address, run through tv.j2 with
	 * urlpassword, equals url, the channel is already on and only up_down_index is reset.
	 * Otherwise a playing VideoView is stopped, any earlier pending switch is cancelled, and
	 * playVideo runs 200 ms later on a Timer. Several presses within 200 ms therefore load only
	 * the last channel.
	 */
	public void timeVideo(final String id) {
		int mid = Integer.parseInt(id);
		String new_url1 = ValidateActivity.tv.getVideoUrl(mid);
		String new_url = ValidateActivity.tv.j2(new_url1, ValidateActivity.tv.urlpassword);
		if ((this.url != null) && (this.url.equals(new_url))) {
			up_down_index = -1;
			return;
		}
		if (myVideoView != null) {
			if (myVideoView.isPlaying()) {
				stop_video_all();
			}
		}
		if (pTimer != null) {
			pTimer.cancel();
			pTimer = null;
		}
		// A daemon Timer, so a pending switch does not keep the JVM alive.
		final Timer timer = new Timer(true);
		pTimer = timer;
		pTimerTask = new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer thread, not the main thread. The task cancels its own
				// timer after the first run, so the 100000 ms period never repeats; a newer
				// switch's timer is left to run.
				playVideo(id);
				timer.cancel();
				if (pTimer == timer) {
					pTimer = null;
				}
				up_down_index = -1;
			}
		};
		timer.schedule(pTimerTask, 200, 100000);
		new Handler().postDelayed(new Runnable() {// 延长0.5秒换台标
			@Override
			public void run() {
				showLayerText();
			}
		}, 500);
	}

	/**
	 * Saves the channel as current_id, so a recreated screen resumes it. It then tears down the
	 * player of the previous address by its scheme, builds the new url and hands it to a worker
	 * thread by scheme. It runs on the main thread from onCreate and on the Timer thread from
	 * timeVideo.
	 */
	public void playVideo(String id) {
		SharedPreferences.Editor editor = getSharedPreferences("myconfig123",
				Context.MODE_PRIVATE).edit();
		editor.putString("current_id", id);
		editor.commit();
		this.p2pId = id;
		// A started load with no port yet is still running. If that load is already being torn
		// down, nothing more is done; otherwise tv.mediaplayerexit() is called.
		if ((gplayer_thread_started) && (gplayer_port < 0)) {
			if (gplayer_exiting) {
				return;
			}
			ValidateActivity.tv.mediaplayerexit();
		}
		if (url != null) {
			if (url.startsWith("p2p://")) {
				// Leaving p2p for a non-p2p channel stops the old p2p channel by name (opts[0],
				// split as in rHandler). It also sets needrestartp2p, so the next p2p channel is
				// started rather than switched.
				int mid = Integer.parseInt(id);
				String new_url = ValidateActivity.tv.j2(
						ValidateActivity.tv.getVideoUrl(mid), ValidateActivity.tv.urlpassword);
				if (!new_url.startsWith("p2p://")) {
					System.out.println("####################stop p2p:" + url
							+ "####################");
					String arrs[] = url.split("/");
					String opts[] = arrs[3].split("\\.");
					ValidateActivity.tv.sendHttpRequestStop(opts[0]);
					needrestartp2p = 1;
				} else {
					needrestartp2p = 0;
				}
				if (myVideoView != null) {
					if (myVideoView.isPlaying()) {
						myVideoView.stopPlayback();
						myVideoView.pause();
					}
				}
			} else if (url.startsWith("http://") || url.startsWith("rtsp://")) {
				if (myVideoView != null) {
					if (myVideoView.isPlaying()) {
						stop_video_all();
					}
				}
			} else if (url.startsWith("rtmp://") || url.startsWith("udp://")
					|| url.startsWith("mms://")) {
				// Only a finished load (no thread, port above 0) is unloaded here; a load still
				// running is handled inside the worker below.
				if ((!gplayer_thread_started) && (gplayer_port > 0)) {
					ValidateActivity.tv.mediaplayerunload();
				}
				if (myVideoView != null) {
					stop_video_all();
				}
			}
		}
		int mid = Integer.parseInt(id);
		// urlpassword counts as set only when it is non-null, not the text "null", and non-empty.
		if ((ValidateActivity.tv.urlpassword != null)
				&& (!ValidateActivity.tv.urlpassword.equals("null"))
				&& (ValidateActivity.tv.urlpassword.length() > 0)) {
			url = ValidateActivity.tv
					.j2(ValidateActivity.tv.getVideoUrl(mid), ValidateActivity.tv.urlpassword);
		} else {
			url = ValidateActivity.tv.getVideoUrl(mid);
			url = "http://127.0.0.1/";
		}
		System.out.println("=====mediaplayerurl:=====" + url);

		// Each branch posts from a new thread and first removes any queued message of the same
		// kind, so only the newest request of each kind waits in rHandler. The thread reads the
		// url field when it runs, not when it is created.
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
						if (rHandler.hasMessages(90)) {
							rHandler.removeMessages(90);
						}
						rHandler.sendMessage(msg);
					}
				}).start();
			} else if (url.startsWith("http://") || url.startsWith("rtsp://")) {
				if ((gplayer_thread_started) && (gplayer_port < 0)) {
					ValidateActivity.tv.mediaplayerexit();
				}
				// When m3u8_key is set, an http address containing any non-empty one of m3u8_key1
				// to m3u8_key3 gets tv.j2(m3u8_key, urlpassword) appended. Empty keys never match
				// because of the length checks.
				if (url.startsWith("http://")
						&& (ValidateActivity.m3u8_key != null)) {
					if ((((ValidateActivity.m3u8_key1.length() > 0) && (url
							.contains(ValidateActivity.m3u8_key1)))
							|| ((ValidateActivity.m3u8_key2.length() > 0) && (url
									.contains(ValidateActivity.m3u8_key2))) || ((ValidateActivity.m3u8_key3
							.length() > 0) && (url.contains(ValidateActivity.m3u8_key3))))) {
						url = url
								+ ValidateActivity.tv.j2(ValidateActivity.m3u8_key,
										ValidateActivity.tv.urlpassword);
					}
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("url", url);
						msg.setData(data);
						msg.what = 91;
						if (rHandler.hasMessages(91)) {
							rHandler.removeMessages(91);
						}
						rHandler.sendMessage(msg);
					}
				}).start();
			} else if (url.startsWith("rtmp://") || url.startsWith("udp://")
					|| url.startsWith("mms://")) {
				// Worker for rtmp, udp and mms. Inside the lock it settles the previous load. A
				// load still running is unloaded, marked exiting and given 2 s, then told to exit
				// and polled up to 10 times at 1-second steps for its flag to clear. A finished
				// load is unloaded with a 1-second wait, and a started one that has a port makes
				// this worker return. The worker then claims the player by setting started and
				// port -1.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The check and the set are one step, so two requests never load at once.
						synchronized (VideoTypesActivity.this) {
							if ((gplayer_thread_started)
									&& (gplayer_port < 0)) {
								if (gplayer_exiting) {
									return;
								}
								ValidateActivity.tv.mediaplayerunload();
								gplayer_exiting = true;
								ValidateActivity.tv.sleep(2000);
								if ((gplayer_thread_started)
										&& (gplayer_port < 0)) {
									ValidateActivity.tv.mediaplayerexit();
									for (int ii = 0; ii < 10; ii++) {
										ValidateActivity.tv.sleep(1000);
										if (!gplayer_thread_started) {
											gplayer_exiting = false;
											break;
										}
									}
								}
							} else if ((!gplayer_thread_started)
									&& (gplayer_port > 0)) {
								ValidateActivity.tv.mediaplayerunload();
								ValidateActivity.tv.sleep(1000);
							} else if (gplayer_thread_started) {
								return;
							}
							gplayer_exiting = false;
							gplayer_thread_started = true;
							gplayer_port = -1;
						}
						// The load runs outside the lock. A negative port means failure and
						// releases the started flag, so the next request can load.
						gplayer_port = ValidateActivity.tv.mediaplayerload(url, 1);
						System.out.println("#################### port: "
								+ gplayer_port);
						if (gplayer_port < 0) {
							gplayer_thread_started = false;
						} else {
							try {
								FileOutputStream outStream = openFileOutput(
										"playlist.m3u8", 1);
								String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\nhttp://127.0.0.1:"
										+ gplayer_port
										+ "/video.ts" + "\n#EXT-X-ENDLIST\n";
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
							// AML8726 CPUs and udp addresses play that playlist file; everything
							// else plays the fixed port-8084 address. The started flag is cleared
							// after the message is posted, while the port stays set, so the next
							// request unloads this player.
							if (ValidateActivity.tv.getCpuName().equals("AML8726")
									|| (url.startsWith("udp://"))) {
								data.putString("url", murl);
							} else {
								data.putString("url", "http://127.0.0.1:8084/video.ts");
							}
							msg.setData(data);
							msg.what = 92;
							if (rHandler.hasMessages(92)) {
								rHandler.removeMessages(92);
							}
							rHandler.sendMessage(msg);
							gplayer_thread_started = false;
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Any finger lift opens the channel list if it is hidden; the event is still passed on to the
	 * views.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			showListView();
			break;

		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Handles key presses only on ACTION_DOWN. Digits go to channel entry when the list is hidden,
	 * and the switch then routes D-pad, page, media, Enter and Back keys. Cases that break fall
	 * through to super, so the views still get those keys.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			// keyCode - KEYCODE_0 is the digit. Digits 1 then 2 build "12", which is 12. Every
			// prefix is checked as it is typed, and the first unknown one clears the entry.
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				// Typed digits are ignored while the list is open. Each digit resets the 2-second
				// commit delay of myTimerRunnable3 and closes the up/down banner.
				if (!myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable3);
					myTimerHandler.postDelayed(myTimerRunnable3, 2000);
					if (upDownLayout.isShown()) {
						upDownLayout.setVisibility(View.GONE);
						upDownLayout.clearFocus();
					}
					keyCodeAdd = Integer.parseInt(myStrkeyCode.append(
							keyCode - KeyEvent.KEYCODE_0).toString());
					if (!ValidateActivity.tv.existVideoId(keyCodeAdd)
							|| keyCodeAdd < 0) {
						Toast toast = Toast.makeText(this, getString(R.string.video_text7),
								Toast.LENGTH_SHORT);
						toast.show();
						myNumView.setText("");
						myStrkeyCode.delete(0, myStrkeyCode.length());
						myTimerHandler.removeCallbacks(myTimerRunnable3);
						myNumLayout.setVisibility(View.GONE);
						myNumLayout.clearFocus();
						return true;
					}
					// The box shows video_text8 followed by the number typed so far.
					myNumView.setText(getString(R.string.video_text8) + keyCodeAdd);
					myNumLayout.setVisibility(View.VISIBLE);
					myNumLayout.requestFocus();

				}
			}

			switch (keyCode) {
			// In the list, Up on the first row (selectListView 0) moves focus to the category bar
			// by setting it to -1 and highlighting the current category. Outside the list, Up
			// cancels number entry and steps to the next channel after tv.iid, wrapping: with 50
			// channels, index 49 becomes 50, which is reset to 0.
			case KeyEvent.KEYCODE_DPAD_UP:
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);
					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText((myListView.getPage() + 1) + "/"
							+ myListView.getTotalPage());
					if (selectListView == 0) {
						selectListView = -1;
						myListView.setFocusable(false);
						focusTypesView(type_index, 1);
					}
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
					// The step starts from the position of tv.iid in the full channel list, not
					// from the filtered list on screen.
					up_down_index = ValidateActivity.tv
							.getVideoNum(ValidateActivity.tv.iid);
					up_down_index += 1;
					if (up_down_index >= myDataList.size()) {
						up_down_index = 0;
					}
					Log.i("MYTAG index:", up_down_index + "");
					Log.i("MYTAG page:", myPageCurrent + "");
					myListView.setSelection(up_down_index);
					String id = (myDataList.get(up_down_index)).get("ItemId")
							.toString();
					String title = (myDataList.get(up_down_index))
							.get("ItemTitle").toString();
					upDownView.setText(id + "  " + title);
					upDownLayout.setVisibility(View.VISIBLE);
					upDownLayout.requestFocus();
					getPreviewCurrentById(id);
					timeVideo(id);
				}
				break;
			// In the list, Down from the category bar (-1) puts focus back on row 0. Outside the
			// list, Down steps to the previous channel, wrapping from index 0 to size - 1.
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);
					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText((myListView.getPage() + 1) + "/"
							+ myListView.getTotalPage());
					if (selectListView < 0) {
						selectListView = 0;
						myListView.setSelectionPrivate(selectListView);
						myListView.setFocusable(true);
						myListView.requestFocus();
						focusTypesView(type_index, 0);
					}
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
					up_down_index -= 1;
					if (up_down_index < 0) {
						up_down_index = myDataList.size() - 1;
					}
					Log.i("MYTAG index:", up_down_index + "");
					myListView.setSelection(up_down_index);
					String id = (myDataList.get(up_down_index)).get("ItemId")
							.toString();
					String title = (myDataList.get(up_down_index))
							.get("ItemTitle").toString();
					upDownView.setText(id + "  " + title);
					upDownLayout.setVisibility(View.VISIBLE);
					upDownLayout.requestFocus();
					getPreviewCurrentById(id);
					timeVideo(id);
				}
				break;
			// Page and media keys move the channel list a page even while it is hidden, and the
			// key is consumed.
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_PAGE_UP:
				myListView.page_before();
				TextView t = (TextView) findViewById(R.id.textView_list_title);
				t.setText((myListView.getPage() + 1) + "/"
						+ myListView.getTotalPage());
				return true;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_PAGE_DOWN:
				myListView.page_next();
				TextView t3 = (TextView) findViewById(R.id.textView_list_title);
				t3.setText((myListView.getPage() + 1) + "/"
						+ myListView.getTotalPage());
				return true;
			// In the list, Right on a row pages forward. On the category bar it moves to the next
			// category, wrapping: with type_max 5, index 4 becomes 0. The list is refilled only
			// when there is more than one category. Outside the list, Right raises the music
			// stream volume.
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);
					if ((selectListView >= 0)) {
						myListView.page_next();
						TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
						listTitle.setText((myListView.getPage() + 1) + "/"
								+ myListView.getTotalPage());
						return true;
					}
					if ((type_index < (type_max - 1))) {
						type_index += 1;
					} else {
						type_index = 0;
					}
					if ((type_max > 1)) {
						focusTypesView(type_index, 1);
						pageViewType(type_index);
						myListView.setFocusable(false);

						myListLayout.setVisibility(View.VISIBLE);
						TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
						listTitle.setText((myListView.getPage() + 1) + "/"
								+ myListView.getTotalPage());
					}
					return true;
				} else {
					// volume up by one step
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Clamped at the stream maximum, with the system volume UI and a sound.
					if (++current > max) {
						current = max;
					}
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, current,
							AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				}
				break;
			// Mirror of Right: on a row it pages back, and on the category bar index 0 wraps to
			// type_max - 1. Outside the list it lowers the volume, floored at 0.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);
					if ((selectListView >= 0)) {
						myListView.page_before();
						TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
						listTitle.setText((myListView.getPage() + 1) + "/"
								+ myListView.getTotalPage());
						return true;
					}
					if ((type_index > 0)) {
						type_index -= 1;
					} else {
						type_index = type_max - 1;
					}
					if ((type_max > 1)) {
						focusTypesView(type_index, 1);
						pageViewType(type_index);
						myListView.setFocusable(false);
						myListLayout.setVisibility(View.VISIBLE);
						TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
						listTitle.setText((myListView.getPage() + 1) + "/"
								+ myListView.getTotalPage());
					}
					return true;
				} else {
					// volume down by one step
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (--current < 0) {
						current = 0;
					}
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, current,
							AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				}
				break;
			// Enter cancels number entry without committing and closes the up/down banner. If the
			// list is hidden, it opens it and consumes the key. If the list is open, the key goes
			// on to super, so the list handles the click.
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
					upDownLayout.clearFocus();
				}
				if (!myListLayout.isShown()) {
					return showListView();
				}
				break;
			// 此处为back键
			case KeyEvent.KEYCODE_BACK:
				// Back closes the first open overlay, checking the list, then the number box, then
				// the banner. With none open, it asks whether to exit.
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
					new AlertDialog.Builder(VideoTypesActivity.this)
							.setTitle(getString(R.string.video_text9))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Exit removes the playback poller, unloads the
											// external player and sends exit_url if one is set. It
											// then calls tv.sendHttpRequestStopAll(9906), releases
											// the video backend, finishes the activities and ends
											// the process with System.exit(1).
											mHandler.removeCallbacks(mRunnable);
											ValidateActivity.tv.mediaplayerunload();
											if (ValidateActivity.tv.exit_url != null) {
												ValidateActivity.tv
														.sendServerCmd(ValidateActivity.tv.exit_url);
											}
											ValidateActivity.tv.sendHttpRequestStopAll(9906);
											destroy_video_all();
											finish();
											ActivityStack.finish();
											System.exit(1);
										}
									}).setNegativeButton(getString(R.string.cancel), null)
							.show();
				}
				break;

			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Shows every channel: it copies all of myDataList into a new list and passes it to setList
	 * with 12 as the second argument. It then writes the page title as getPage() + 1 over
	 * getTotalPage(), e.g. "1/5" on the first page.
	 */
	private void pageView() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		System.out.println("#################### pageView : " + myPageCurrent
				+ "####################");
		for (int i = 0; i < myDataList.size(); i++) {
			if (i <= myDataList.size() - 1) {
				list.add(myDataList.get(i));
			}
		}
		myListView.setList(list,12);

		TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
		listTitle.setText((myListView.getPage() + 1) + "/" + myListView.getTotalPage());
	}

	/**
	 * Type 0 lists every channel and type 1 lists favourites. Other types include a channel when
	 * the type id is one of the comma-separated ids of its type text.
	 */
	private void pageViewType(int type) {
		// Type 0 redraws all channels; the type-1 branch returns early because pageCollectView
		// sets the list and title itself.
		if (type == 0) {
			pageView();
		} else {
			if (type == 1) {
				pageCollectView();
				return;
			}
			TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
			listTitle.setText((myListView.getPage() + 1) + "/"
					+ myListView.getTotalPage());
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			int size = ValidateActivity.tv.urlSize();
			for (int i = 0; i < size; i++) {
				// Both sides are wrapped in commas, so only whole ids match. Type text "2,15"
				// becomes ",2,15,", which contains ",15," but not ",5,", so type id 5 does not
				// pick that channel.
				if (("," + ValidateActivity.tv.typeGet(i) + ",").indexOf(
						"," + ValidateActivity.tv.typeIdGet(type) + ",") >= 0) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemView",
							BitmapFactory.decodeFile(getFilesDir()
									+ "/../temp/icon/"
									+ ValidateActivity.tv.imageGet(i)));
					map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
					map.put("ItemId",
							String.format("%03d", ValidateActivity.tv.idGet(i)));
					list.add(map);
				}
			}
			myListView.setList(list,12);
		}
	}

	/**
	 * Builds the favourites list from the collecter store, looking up the icon and name by the
	 * numeric id of each "channel" value. The id is kept as stored, not padded to three digits. An
	 * empty cursor leaves isAfterLast true after moveToFirst, which gives an empty list; the
	 * cursor is closed before the store.
	 */
	private void pageCollectView() {
		TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
		listTitle.setText((myListView.getPage() + 1) + "/" + myListView.getTotalPage());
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
					BitmapFactory.decodeFile(getFilesDir() + "/../temp/icon/"
							+ image));
			map.put("ItemTitle", name);
			map.put("ItemId", id);
			list.add(map);
			cur.moveToNext();
		}
		myListView.setList(list,12);
		cur.close();
		ValidateActivity.collecter.close();
	}

	/**
	 * Shows the guide of the selected row. It cancels the previous rotation and sets
	 * preview_current, preview_next and preview_page. A timer then posts message 0 at once and
	 * every 3 s, so previewView pages through the guide on the main thread. A channel whose guide
	 * list is empty gets an empty guide view instead.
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
		final String preview = temp;
		if ((preview != null) && (!preview.equals(""))) {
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
	 * Sets only the guide labels for a channel about to be switched to, without starting the
	 * rotation timer.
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

	/**
	 * Sets preview_current, preview_next and preview_page from a string of the form
	 * "HH:MM#name|HH:MM#name|". index counts the entries whose start time is at or before now.
	 * Example: at 09:45 with "08:00#A|09:30#B|10:00#C|", index is 2, so preview_current is "B" and
	 * preview_next is "C".
	 */
	private void getPreviewCurrent(String preview) {
		System.out.println("getPreviewCurrent:" + preview);
		int index = 0;
		Calendar calendar = Calendar.getInstance();
		int nhour = calendar.get(Calendar.HOUR_OF_DAY);
		int nminute = calendar.get(Calendar.MINUTE);
		// A null string or the text "null" leaves all three fields unchanged.
		if (preview == null || preview.equals("null")) {
			return;
		}
		String previews[] = preview.split("\\|");
		for (int ii = 0; ii < previews.length; ii++) {
			if ((previews[ii] != null) && (!previews[ii].equals(""))) {
				String items[] = previews[ii].split("#");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("PreviewTime", items[0]);
				String times[] = items[0].split(":");
				// An entry whose time has no colon, such as the "tip" entry, sets both labels to
				// video_text6 and the page to 0, and ends the scan.
				if (times.length < 2) {
					preview_current = getString(R.string.video_text6);
					preview_next = getString(R.string.video_text6);
					preview_page = 0;
					return;
				}
				// Only hour and minute are compared, and every entry at or before now counts, so
				// index - 1 names the current programme only when the entries are in time order.
				// Non-numeric times throw NumberFormatException.
				int hour = Integer.parseInt(times[0]);
				int minute = Integer.parseInt(times[1]);
				if (hour < nhour) {
					index++;
				} else if (hour == nhour) {
					if (minute <= nminute) {
						index++;
					}
				}
				// Page of the entry at index, 12 to a page: index 14 gives page 1.
				preview_page = index / 12;
				if (index % 12 > 0) {
					preview_page++;
					preview_page--;
				}
			}
		}
		System.out.println("getPreviewCurrent index :" + index);
		// The last started entry (index - 1) is on air and the entry at index comes next. With
		// index 0 preview_current, and once every entry has started preview_next, falls back to
		// video_text12.
		if ((index - 1) >= 0) {
			String items[] = previews[index - 1].split("#");
			if (items.length >= 2) {
				preview_current = items[1];
			} else {
				preview_current = getString(R.string.video_text12);
			}
		} else {
			preview_current = getString(R.string.video_text12);
		}
		if (index < previews.length) {
			String items_next[] = previews[index].split("#");
			if (items_next.length >= 2) {
				preview_next = items_next[1];
			} else {
				preview_next = getString(R.string.video_text12);
			}
		} else {
			preview_next = getString(R.string.video_text12);
		}
	}

	/**
	 * Fills the guide list with every entry from index preview_page * 12 to the end, then advances
	 * preview_page, wrapping after the last page. For example, 30 entries give 30 / 12 = 2 plus
	 * one for the remainder, so there are 3 pages and page 2 goes back to 0.
	 */
	private void previewView(String preview) {
		// Starts at -1 and grows once for each listed entry that has started. It ends as the list
		// position of the last started programme, or -1 when none has started, and is handed to
		// the adapter through setCurrentIndex.
		int index = -1;
		Calendar calendar = Calendar.getInstance();
		int nhour = calendar.get(Calendar.HOUR_OF_DAY);
		int nminute = calendar.get(Calendar.MINUTE);
		String previews[] = preview.split("\\|");
		if (previews.length > 0) {
			int preview_page_total = previews.length / 12;
			if (previews.length % 12 > 0) {
				preview_page_total += 1;
			}
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			for (int ii = preview_page * 12; ii < previews.length; ii++) {
				System.out.println("previewView length " + previews.length);
				if (previews.length - 1 < ii) {
					break;
				}
				if (ii < 0) {
					break;
				}
				String items[] = previews[ii].split("#");
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Entries with no '#' are left out. One whose time lacks a colon, as the "tip"
				// text does, is shown with an empty time.
				if (items.length >= 2) {
					String times[] = items[0].split(":");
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
			preview_page += 1;
			if (preview_page >= preview_page_total) {
				preview_page = 0;
			}
			MySimpleAdapter adapter = new MySimpleAdapter(
					VideoTypesActivity.this, list, R.layout.pre_listitem,
					new String[] { "PreviewTime", "PreviewText" }, new int[] {
							R.id.PreviewTime, R.id.PreviewText });
			System.out.println("time:" + nhour + ":" + nminute);
			System.out.println(index);
			adapter.setCurrentIndex(index);
			pre_ListView.setAdapter(adapter);
		}
	}

	/**
	 * Opens the list on the all-channels category, with its button highlighted but unfocused. It
	 * selects the row of the saved current_id (defaulting here to "0") and gives the list focus.
	 * It returns true only when it opened the list, so Enter is consumed in that case.
	 */
	public boolean showListView() {
		if (!myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 30000);
			type_index = 0;
			pageViewType(type_index);
			focusTypesView(type_index, 0);

			SharedPreferences sharedPreferences = getSharedPreferences(
					"myconfig123", VideoTypesActivity.MODE_PRIVATE);
			String currentId = sharedPreferences.getString("current_id", "0");
			int index = ValidateActivity.tv.getVideoNum(Integer.parseInt(currentId));
			selectListView = index;
			myListView.setSelection(index);
			myListView.setFocusable(true);
			myListView.requestFocus();
			myListLayout.setVisibility(View.VISIBLE);
			TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
			listTitle.setText((myListView.getPage() + 1) + "/"
					+ myListView.getTotalPage());
			return true;
		}
		return false;
	}

	/**
	 * Moves the button page counter back one page of 10, with wraparound, and restarts a 5-second
	 * auto-hide. With 25 channels there are 3 pages, so page 0 goes to 2. pageView then redraws
	 * the full list.
	 */
	public void leftListView() {
		if (myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 5000);
			int total = myDataList.size() / 10;
			if (myDataList.size() % 10 != 0) {
				total += 1;
			}
			if (myPageCurrent > 0) {
				myPageCurrent -= 1;
				pageView();
			} else {
				myPageCurrent = total - 1;
				pageView();
			}
		}
	}

	/**
	 * Forward counterpart: page p advances while p + 2 does not exceed the total, so with 3 pages,
	 * page 2 (2 + 2 = 4) wraps to 0.
	 */
	public void rightListView() {
		if (myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 5000);
			int total = myDataList.size() / 10;
			if (myDataList.size() % 10 != 0) {
				total += 1;
			}
			if ((myPageCurrent + 2) <= total) {
				myPageCurrent += 1;
				pageView();
			} else {
				myPageCurrent = 0;
				pageView();
			}
		}
	}

	public void createPlaylist(String id, int port) {
		try {
			FileOutputStream outStream = openFileOutput("playlist.m3u8", 1);
			String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\nhttp://127.0.0.1:"
					+ Integer.toString(port)
					+ "/"
					+ id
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
	}

	/**
	 * Gives the guide panel an empty adapter, so it shows nothing for a channel without guide
	 * entries.
	 */
	private void previewClear() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		MySimpleAdapter adapter = new MySimpleAdapter(VideoTypesActivity.this, list,
				R.layout.pre_listitem, new String[] { "PreviewTime",
						"PreviewText" }, new int[] { R.id.PreviewTime,
						R.id.PreviewText });
		pre_ListView.setAdapter(adapter);
	}

	/**
	 * Applies size, speed, colour and text to the notice, runs init again once the text is set,
	 * then starts scrolling.
	 */
	private void ScrollText(String myText2, float myspeed, int fontsize,
			String color) {
		tip_text8.setVisibility(View.VISIBLE);
		tip_text8.setTextSize(fontsize);
		tip_text8.speedScroll(myspeed);
		tip_text8.setColor(color);
		tip_text8.setText(myText2);
		tip_text8.init(getWindowManager());
		tip_text8.startScroll();
	}

	/**
	 * Adds one marquee button per category to the bar, 90 x 45 at x = index * 100 and y = 3, so
	 * index 2 sits at x 200. Names of two or more characters get size 24; one-character or empty
	 * names keep the default size.
	 */
	private void TypesView() {
		for (int ii = 0; ii < ValidateActivity.tv.typeSize(); ii++) {
			MarqueeTextView TypeBtn = new MarqueeTextView(this);
			TypeBtn.setText(ValidateActivity.tv.typeNameGet(ii));
			if ((ValidateActivity.tv.typeNameGet(ii).length() == 2)) {
				TypeBtn.setTextSize(24);
			} else if ((ValidateActivity.tv.typeNameGet(ii).length() == 3)) {
				TypeBtn.setTextSize(24);
			} else if ((ValidateActivity.tv.typeNameGet(ii).length() >= 4)) {
				TypeBtn.setTextSize(24);
			}
			TypeBtn.setBackgroundResource(R.drawable.dh_a);
			TypeBtn.setGravity(Gravity.CENTER);
			TypeBtn.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			TypeBtn.setMarqueeRepeatLimit(6);
			TypeBtn.setSingleLine(true);
			ArrayList_TypeBtn.add(TypeBtn);
			AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(
					90, 45, ii * 100, 3);
			myListLayout2.addView(TypeBtn, lp1);
		}
	}

	/**
	 * Repositions every category button. The chosen one is 100 x 51 at y 0 and x = i * 100, using
	 * dh_b when focus is 1 and dh_c otherwise; the rest are 90 x 45 at y 3 and x = i * 100 + 5.
	 * Past index 7 the row shifts left by (index - 7) * 100, so the chosen button stays in the
	 * eighth slot: index 9 puts it at 900 - 200 = 700.
	 */
	private void focusTypesView(int index, int focus) {
		int totalindex = 7;
		for (int ii = 0; ii < ArrayList_TypeBtn.size(); ii++) {
			MarqueeTextView TypeBtn = ArrayList_TypeBtn.get(ii);
			if (index == ii) {
				if (focus == 1) {
					TypeBtn.setBackgroundResource(R.drawable.dh_b);
				} else {
					TypeBtn.setBackgroundResource(R.drawable.dh_c);
				}
				TypeBtn.setGravity(Gravity.CENTER);
				AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) TypeBtn
						.getLayoutParams();
				if (index > totalindex) {
					lp.x = ii * 100 + 5 - 5 - (index - totalindex) * 100;
				} else {
					lp.x = ii * 100 + 5 - 5;
				}
				lp.y = 0;
				lp.width = 100;
				lp.height = 51;
				TypeBtn.setLayoutParams(lp);
				if ((ValidateActivity.tv.typeNameGet(ii).length() == 2)) {
					TypeBtn.setTextSize(25);
				} else if ((ValidateActivity.tv.typeNameGet(ii).length() == 3)) {
					TypeBtn.setTextSize(25);
				} else if ((ValidateActivity.tv.typeNameGet(ii).length() >= 4)) {
					TypeBtn.setTextSize(25);
				}
			} else {
				TypeBtn.setBackgroundResource(R.drawable.dh_a);
				TypeBtn.setGravity(Gravity.CENTER);
				AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) TypeBtn
						.getLayoutParams();
				if (index > totalindex) {
					lp.x = ii * 100 + 5 - (index - totalindex) * 100;
				} else {
					lp.x = ii * 100 + 5;
				}
				lp.y = 3;
				lp.width = 90;
				lp.height = 45;
				TypeBtn.setLayoutParams(lp);
				if ((ValidateActivity.tv.typeNameGet(ii).length() == 2)) {
					TypeBtn.setTextSize(24);
				} else if ((ValidateActivity.tv.typeNameGet(ii).length() == 3)) {
					TypeBtn.setTextSize(24);
				} else if ((ValidateActivity.tv.typeNameGet(ii).length() >= 4)) {
					TypeBtn.setTextSize(24);
				}
			}
		}
	}

	/**
	 * The third add argument sets the order, so the panel item (id 4) appears third;
	 * onOptionsItemSelected dispatches on the second argument, the id.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 0, 0, getString(R.string.collect)).setIcon(R.drawable.setting);
		menu.add(0, 1, 1, getString(R.string.decode)).setIcon(R.drawable.setting);
		menu.add(0, 4, 2, getString(R.string.panel_text1)).setIcon(R.drawable.setting);
		menu.add(0, 2, 3, getString(R.string.tip_text5)).setIcon(R.drawable.setting);
		menu.add(0, 3, 4, getString(R.string.tip_text6)).setIcon(R.drawable.update2);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every selection is reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1:
			decodeActivity();
			break;

		case 4:
			panelActivity();
			break;
		case 3:
			updateActivity();
			break;
		case 0:
			collectActivity();

			break;
		case 2:
			setwebviewActivity();

			break;
		}
		return true;
	}

	/**
	 * Decode dialog: the saved mode picks the checked button, and any value other than 2 or 3
	 * checks the first. A change stops playback, saves 1, 2 or 3, closes the dialog, unloads the
	 * external player, finishes, and starts a new VideoTypesActivity. onCreate there reads the new
	 * mode and resumes current_id.
	 */
	private void decodeActivity() {
		View decodeView = LayoutInflater.from(this).inflate(
				R.layout.decode, null);
		RadioGroup radiogroup = (RadioGroup) decodeView
				.findViewById(R.id.RadioGroup);
		RadioButton radiobutton1 = (RadioButton) decodeView
				.findViewById(R.id.RadioDecode1);
		RadioButton radiobutton2 = (RadioButton) decodeView
				.findViewById(R.id.RadioDecode2);
		RadioButton radiobutton3 = (RadioButton) decodeView
				.findViewById(R.id.RadioDecode3);
		int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE).getInt(
				"decode", 1);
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
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				int radioButtonId = arg0.getCheckedRadioButtonId();
				System.out.println("radioButtonId = " + radioButtonId);
				SharedPreferences.Editor editor = getSharedPreferences(
						"myconfig123", Context.MODE_PRIVATE).edit();
				;
				stop_video_all();
				switch (radioButtonId) {
				case R.id.RadioDecode1:
					editor.putInt("decode", 1);
					editor.commit(); // 刷新数据
					break;
				case R.id.RadioDecode2:
					editor.putInt("decode", 2);
					editor.commit(); // 刷新数据
					break;
				case R.id.RadioDecode3:
					editor.putInt("decode", 3);
					editor.commit(); // 刷新数据
					break;
				}
				if (dialog != null) {
					dialog.cancel();
				}
				mHandler.removeCallbacks(mRunnable);
				ValidateActivity.tv.mediaplayerunload();
				finish();
				ActivityStack.finish();
				Intent intent = new Intent();
				intent.setClass(VideoTypesActivity.this, VideoTypesActivity.class);
				startActivity(intent);
			}

		});

		dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.decode4))
				.setView(decodeView).show();
	}

	/**
	 * Stores the device type "box" or "pad" under stbtype in the "data" preferences, with "box"
	 * when none is saved. A change only saves and closes the dialog, with no restart.
	 */
	private void panelActivity() {
		View panelView = LayoutInflater.from(this).inflate(R.layout.panel,
				null);
		RadioGroup radiogroup = (RadioGroup) panelView
				.findViewById(R.id.RadioGroup);
		RadioButton radiobutton1 = (RadioButton) panelView
				.findViewById(R.id.RadioDecode1);
		RadioButton radiobutton2 = (RadioButton) panelView
				.findViewById(R.id.RadioDecode2);
		String pad = getSharedPreferences("data",
				Context.MODE_PRIVATE).getString("stbtype", "box");
		if (pad.equals("pad")) {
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
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				int radioButtonId = arg0.getCheckedRadioButtonId();
				System.out.println("radioButtonId = " + radioButtonId);
				SharedPreferences.Editor editor = getSharedPreferences("data",
						Context.MODE_PRIVATE).edit();
				;
				switch (radioButtonId) {
				case R.id.RadioDecode1:
					editor.putString("stbtype", "box");
					editor.commit(); // 刷新数据
					break;
				case R.id.RadioDecode2:
					editor.putString("stbtype", "pad");
					editor.commit(); // 刷新数据
					break;
				}
				if (dialog != null) {
					dialog.cancel();
				}
			}

		});

		dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.panel_text1))
				.setView(panelView).show();
	}

	/**
	 * Opens the favourites screen, passing the current channel id as the extra "id" when one is
	 * known.
	 */
	private void collectActivity() {
		Intent intent = new Intent();
		if (p2pId != null) {
			intent.putExtra("id", p2pId);
		}
		intent.setClass(this, CollectActivity.class);
		startActivity(intent);
	}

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
	 * Reached from menu item 3 and from onCreate when a newer net_version is reported.
	 */
	private void updateActivity() {
		Intent intent = new Intent();
		intent.setClass(this, UpdateActivity.class);
		startActivity(intent);
	}

	// vlc
	private EventHandler mEventManager;
	private SurfaceHolder mSurfaceHolder;
	private String TAG = "VLC";
	private LibVLC mLibVLC;
	private boolean mIsPlaying;
	private boolean mIsPlayVout;
	private int mVideoHeight = 0;
	private int mVideoWidth = 0;
	private int mVideoVisibleHeight = 0;
	private int mVideoVisibleWidth = 0;
	private int mSarNum;
	private int mSarDen;
	/**
	 * Starts at SURFACE_SIZE (3), the value of SURFACE_FILL; nothing shown here changes it.
	 */
	private int mCurrentSize = SURFACE_SIZE;
	private int mSurfaceAlign;
	private String uri = null;

	/**
	 * surfaceChanged attaches each new surface to LibVLC, passing this activity as the
	 * IVideoPlayer whose setSurfaceSize receives the video size.
	 */
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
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
			mLibVLC.attachSurface(holder.getSurface(), VideoTypesActivity.this);
			Log.d(TAG, "Playing" + uri);

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Surface loss only detaches it; the LibVLC instance (Util's one for the whole app) is kept
			// for a new surface.
			if (mLibVLC != null) {
				mLibVLC.detachSurface();
			}
		}
	};

	/**
	 * Prepares myVideoView's surface for LibVLC. The chroma_format preference picks the pixel
	 * format: YV12 only on Gingerbread or later, RV16 gives RGB_565, and anything else gives
	 * RGBX_8888. mSurfaceAlign is 16 / bytes per pixel - 1: 3 for RGBX_8888 (4 bytes), 7 for
	 * RGB_565 (2), and 15 for YV12 (12 bits / 8 = 1). If no LibVLC instance is returned, mLibVLC
	 * stays null and no event handler is added. Since this runs inside onCreate, tv.sleep(2000)
	 * runs on the main thread.
	 */
	public void vlc_init() {
		this.mSurfaceHolder = myVideoView.getHolder();

		int pitch = 0;
		String chroma = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("chroma_format", "");
		if (Util.isGingerbreadOrLater() && chroma.equals("YV12")) {
			this.mSurfaceHolder.setFormat(ImageFormat.YV12);
			pitch = ImageFormat.getBitsPerPixel(ImageFormat.YV12) / 8;
		} else if (chroma.equals("RV16")) {
			this.mSurfaceHolder.setFormat(PixelFormat.RGB_565);
			PixelFormat info = new PixelFormat();
			PixelFormat.getPixelFormatInfo(PixelFormat.RGB_565, info);
			pitch = info.bytesPerPixel;
		} else {
			this.mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
			PixelFormat info = new PixelFormat();
			PixelFormat.getPixelFormatInfo(PixelFormat.RGBX_8888, info);
			pitch = info.bytesPerPixel;
		}
		mSurfaceAlign = (16 / pitch) - 1; // 16 byte align

		// *** this is a common code, for both MediaPlayer and LibVLC ***
		this.mSurfaceHolder.addCallback(mSurfaceCallback);
		enableIOMX(true);
		// *** this is LibVLC specific ***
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
	 * Sets a media list, adds a Media for the location and plays the last index, which is the one
	 * just added; password is only logged.
	 */
	private void vlc_play_video(String mLocation, String password) {
		Log.i(TAG, "url=" + mLocation + " password=" + password);
		String url = mLocation;
		mLibVLC.setMediaList();
		mLibVLC.getMediaList().add(new Media(mLibVLC, url));
		int savedIndexPosition = mLibVLC.getMediaList().size() - 1;
		mLibVLC.playIndex(savedIndexPosition);

	}

	/**
	 * Stops LibVLC only when it reports playing; a null instance from a failed vlc_init is
	 * skipped.
	 */
	private void vlc_stop_video() {
		if (mLibVLC != null) {
			if (mLibVLC.isPlaying()) {
				mLibVLC.stop();
			}
		}
	}

	/**
	 * Pauses and then calls finalize only while LibVLC reports playing; a stopped instance is left
	 * as it is.
	 */
	private void vlc_destroy_video() {
		if (mLibVLC != null) {
			if (mLibVLC.isPlaying()) {
				mLibVLC.pause();
				mLibVLC.finalize();
			}
		}
	}

	/**
	 * Commits enable_iomx synchronously to the app-wide default preferences before LibVLC.restart
	 * is called.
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
	 * Static and weakly bound to the activity, so queued size messages do not hold it.
	 * SURFACE_SIZE runs changeSurfaceSize, and other codes are ignored.
	 */
	private static class VideoPlayerHandler extends
			WeakHandler<VideoTypesActivity> {
		public VideoPlayerHandler(VideoTypesActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoTypesActivity activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;

			switch (msg.what) {

			case SURFACE_SIZE:
				activity.changeSurfaceSize();
				break;
			}
		}
	};

	/**
	 * Sizes myVideoView to the window using the stored video size and mCurrentSize. With a 1280 x
	 * 720 window, a fully visible 720 x 576 video and a 1:1 sample ratio, ar is 1.25 and dar is
	 * about 1.78. The default fill mode keeps 1280 x 720, while best fit would give 720 * 1.25 =
	 * 900 x 720.
	 */
	void changeSurfaceSize() {
		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();

		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// swap width and height to match the orientation
		if (dw > dh && isPortrait || dw < dh && !isPortrait) {
			int d = dw;
			dw = dh;
			dh = d;
		}

		// Stops when the window has no size yet or no video size has been reported.
		if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}

		// set video size
		double density = (double) mSarNum / mSarDen;
		double vw, ar;
		if (density == 1.0) {
			vw = mVideoVisibleWidth;
			ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
		} else {
			vw = mVideoVisibleWidth * density;
			ar = vw / mVideoVisibleHeight;
		}

		double dar = (double) dw / dh;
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
		// force surface buffer size
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		// The view is scaled by full over visible size, so the visible part fills the target:
		// width 736, visible 720 and dw 1280 give 736 * 1280 / 720 = 1308 in integer arithmetic.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) myVideoView
				.getLayoutParams();
		lp.width = mVideoWidth * dw / mVideoVisibleWidth;
		lp.height = mVideoHeight * dh / mVideoVisibleHeight;
		myVideoView.setLayoutParams(lp);
		myVideoView.invalidate();
	}

	/**
	 * Removes the four self-rescheduling runnables, cancels any pending channel switch and guide
	 * rotation, detaches the LibVLC event handler, and stops LibVLC if it is playing.
	 */
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mRunnable);
		checkRunHandler.removeCallbacks(checkRunRunnable);
		timeHandler.removeCallbacks(timeRunnable);
		speedHandler.removeCallbacks(speedRunnable);
		if (pTimer != null) {
			pTimer.cancel();
		}
		if (preview_Timer != null) {
			preview_Timer.cancel();
		}
		if (mEventManager != null) {
			mEventManager.removeHandler(mEventHandler);
		}
		if (mLibVLC != null) {
			if (mLibVLC.isPlaying()) {
				mLibVLC.stop();
			}
		}

		super.onDestroy();
	}

	/**
	 * Called with the video dimensions; a zero-area size is ignored. The values are stored and a
	 * SURFACE_SIZE message is sent to vHandler, so changeSurfaceSize runs on that handler's
	 * thread.
	 */
	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		if (width * height == 0)
			return;
		// store video size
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
	 * Re-runs sizing with the stored values after a configuration change; before any video size is
	 * known they are 0, and setSurfaceSize ignores them.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth,
				mVideoVisibleHeight, mSarNum, mSarDen);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Created as a field during construction on the main thread, so its messages run there.
	 */
	private final Handler vHandler = new VideoPlayerHandler(this);

	/**
	 * Tracks LibVLC player events from the "event" int in each message. Playing sets mIsPlaying,
	 * Paused and Stopped clear it, and Vout sets mIsPlayVout; unknown codes are logged in hex.
	 */
	private class VideoEventHandler extends WeakHandler<VideoTypesActivity> {
		public VideoEventHandler(VideoTypesActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoTypesActivity activity = getOwner();
			if (activity == null) // WeakReference could be GC'ed early
				return;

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
			case EventHandler.MediaPlayerPositionChanged:
				break;
			case EventHandler.MediaPlayerVout:
				Log.i(TAG, "MediaPlayerVout");
				mIsPlayVout = true;
				break;
			default:
				Log.e(TAG, String.format("Event not handled (0x%x)", msg
						.getData().getInt("event")));
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Registered with EventHandler in vlc_init and removed in onDestroy.
	 */
	private final VideoEventHandler mEventHandler = new VideoEventHandler(this);

	/**
	 * Starts playback on the backend of the saved decode mode. Modes 1 and 2 pause the VideoView
	 * and play the murl field, mode 3 plays the url argument through LibVLC, and any other value
	 * plays nothing. Every caller shown passes murl, so both paths get the same address.
	 */
	public void play_video_all(String url) {
		int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE)
				.getInt("decode", 1);
		if ((decodeMode == 1) || (decodeMode == 2)) {
			myVideoView.pause();
			myVideoView.setVideoPath(murl);
			myVideoView.start();
		} else if (decodeMode == 3) {
			vlc_play_video(url, null);
		}
	}

	/**
	 * Stops every backend regardless of the decode setting, then, off the main thread only, sleeps
	 * 2 s so the next load waits for the stop.
	 */
	public void stop_video_all() {
		if (url != null) {
			if (url.startsWith("p2p://")) {
			}
		}
		// Unloads the external player first, whatever the scheme.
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
		// LibVLC is stopped as well, so a stream started under decode mode 3 ends too.
		vlc_stop_video();
		// Off the main thread only, so the next load waits for the stop without freezing input.
		if (Looper.myLooper() != Looper.getMainLooper())
			ValidateActivity.tv.sleep(2000);
	}

	/**
	 * Unlike stop_video_all, releases only the backend of the saved decode mode: the VideoView for
	 * 1 and 2, LibVLC for 3.
	 */
	public void destroy_video_all() {
		int decodeMode = getSharedPreferences("myconfig123", Context.MODE_PRIVATE)
				.getInt("decode", 1);
		if ((decodeMode == 1) || (decodeMode == 2)) {
			if (myVideoView != null) {
				myVideoView.stopPlayback();
				myVideoView.pause();
			}
		} else if (decodeMode == 3) {
			vlc_destroy_video();
		}
	}
}
