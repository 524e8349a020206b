/*
 * Full-screen live TV player that lists the channels held by ValidateActivity.tv, plays the last
 * stored channel and lets a remote control zap, type a channel number, page the list, switch
 * channel types and change volume. A channel change normally goes through timeVideo, which
 * debounces it, then playVideo, which saves the id, tears down the old stream and starts a worker
 * thread that posts message 90, 91 or 92 to rHandler. rHandler sets murl and restarts the
 * VideoView on the main thread. Main-thread handlers poll playback state, report the channel to
 * the server, redraw the clock and show download speed, while myTimerHandler auto-hides the list,
 * digit box and up/down box. The "current_id" preference, written by playVideo, is the shared
 * record of the channel in play that the list and ENTER key read back.
 */
package org.fensano.steven;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class VideoInfoActivity extends Activity {
	private final String myTag = "MYTAG";
	private VideoView myVideoView = null;
	/**
	 * All channels in the order of tv's index loop; each map holds ItemView (icon bitmap),
	 * ItemTitle and ItemId (id padded to three digits). The up/down keys index it with the result
	 * of getVideoNum.
	 */
	private ArrayList<HashMap<String, Object>> myDataList = null;
	/**
	 * Zero-based page of 12 rows that pageView selects; the arrow buttons change it with
	 * wrap-around.
	 */
	private int myPageCurrent = 0;
	private int myIndexCurrent = 0;
	private TextView pageNumView = null;
	private TextView pageAllView = null;
	private TextView leftDayView = null;
	private TextView textViewid = null;
	private MyListView myListView = null;
	private MyListView pre_ListView = null;
	private AbsoluteLayout myListLayout = null;
	private TextView myNumView = null;
	private LinearLayout myNumLayout = null;
	private TextView upDownView = null;
	private LinearLayout upDownLayout = null;
	private Button buttonleft;
	private Button buttonright;
	private Handler myTimerHandler = null;
	private Runnable myTimerRunnable1 = null;
	private Runnable myTimerRunnable2 = null;
	private Runnable myTimerRunnable3 = null;
	/**
	 * Digits typed so far for a direct channel number; emptied when the number is used, rejected
	 * or cancelled.
	 */
	private StringBuffer myStrkeyCode = null;
	private int keyCodeAdd = 0;
	private Runnable mRunnable = null;
	private Handler mHandler = null;
	/**
	 * True while a gplayer load thread in playVideo is running; cleared when that thread ends.
	 */
	private boolean gplayer_thread_started = false;
	private boolean gplayer_playing = false;
	/**
	 * Set while a pending gplayer unload/exit is in progress, so a second switch does not start
	 * another one.
	 */
	private boolean gplayer_exiting = false;
	/**
	 * Port returned by mediaplayerload; negative while no load has succeeded or one is still in
	 * progress.
	 */
	private int gplayer_port = -1;
	/**
	 * Address last handed to the VideoView by rHandler; the player poller reloads it on reopen.
	 */
	private String murl = null;
	/**
	 * Address of the channel chosen by playVideo; timeVideo compares it to skip a switch to the
	 * same stream, and the speed poller parses it.
	 */
	private String url = null;
	/**
	 * Timer of the switch still waiting to run; replaced by each new timeVideo call.
	 */
	private Timer pTimer = null;
	private TimerTask pTimerTask = null;
	/**
	 * Row reached by the last up/down press; reset to -1 when the switch runs or the channel did
	 * not change.
	 */
	private int up_down_index = -1;
	private boolean showLayer = false;
	private int type_index = 0;
	private int type_max = 0;
	/**
	 * Page of 12 guide entries where previewView starts its next refresh; getPreviewCurrent sets
	 * it to the page of the program on air.
	 */
	private int preview_page = 0;
	private String preview_current = null;
	private String preview_next = null;
	private String preview_id = null;
	private Timer preview_Timer = null;
	private TimerTask preview_TimerTask = null;
	private Runnable checkRunRunnable = null;
	private Handler checkRunHandler = null;
	/**
	 * Id of the channel in play, sent as "chid" by the check-run reporter and passed to the
	 * collection screen.
	 */
	private String p2pId = null;
	private Handler timeHandler = null;
	private Runnable timeRunnable = null;
	private Handler speedHandler = null;
	private Runnable speedRunnable = null;
	private ProgressBar progressBar = null;
	private LinearLayout layout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoinfo);

		// Both labels start with the same placeholder text until getPreviewCurrent finds program
		// entries.
		preview_current = this.getString(R.string.video_text1);
		preview_next = this.getString(R.string.video_text1);

		// Registers the activity so ActivityStack.finish can close it; onDestroy removes it.
		ActivityStack.add(this);
		
		// Number of channel types the page and media keys cycle through.
		type_max = ValidateActivity.tv.typeSize();

		myStrkeyCode = new StringBuffer();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		myVideoView = (VideoView) findViewById(R.id.videoView);

		myDataList = new ArrayList<HashMap<String, Object>>();
		int size = ValidateActivity.tv.urlSize();
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Icons are read from the temp/icon folder beside the files directory;
			// BitmapFactory.decodeFile gives null when a file is missing or not an image.
			map.put("ItemView", BitmapFactory.decodeFile(getFilesDir() + "/../temp/icon/" + ValidateActivity.tv.imageGet(i)));
			map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
			// Ids are padded, so id 7 is stored as "007"; Integer.parseInt later turns it back
			// into 7.
			map.put("ItemId", String.format("%03d", ValidateActivity.tv.idGet(i)));
			myDataList.add(map);
		}

		myListView = (MyListView) findViewById(R.id.listView);
		// A click loads the program labels, requests a debounced switch and hides the list.
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				String id = (String) ((HashMap) myListView.getItemAtPosition(position)).get("ItemId");
				getPreviewCurrentById(id);
				timeVideo(id);
				mLayoutGone();
			}
		});
		// Moving the highlight only shows that channel's guide; the channel is switched on click.
		myListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				System.out.println("onItemSelected:" + parent.getSelectedItemId());
				String id = (String) ((HashMap) myListView.getItemAtPosition(position)).get("ItemId");
				scrollPreview(id);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});		
		myListView.setTextFilterEnabled(true);

		// Fills the list with every channel before any type is chosen, since type_index starts at
		// 0.
		pageView();

		pre_ListView = (MyListView) findViewById(R.id.preview_listView);
		// The guide list is not focusable, so the D-pad stays on the channel list.
		pre_ListView.setFocusable(false);
		pre_ListView.setTextFilterEnabled(true);

		leftDayView = (TextView) findViewById(R.id.textView_leftday);
		textViewid = (TextView) findViewById(R.id.textView_id);

		// "leftdays" is a string and "leftdaysshow" an int; the days label is filled only when the
		// flag is 1, with a fixed text when days is "-1".
		String days = getSharedPreferences("myconfig123", MODE_PRIVATE).getString("leftdays", "0");
		int show = getSharedPreferences("myconfig123", MODE_PRIVATE).getInt("leftdaysshow", 0);
		SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
		// Without a stored serial the error_id text is shown after the label.
		String serial = settings.getString("serial", getString(R.string.error_id));
		textViewid.setText(getString(R.string.video_text2) + serial);
		if (show == 1) {
			if (days.equals("-1")) {
				leftDayView.setText(getString(R.string.video_text3));
			} else {
				leftDayView.setText(getString(R.string.video_text4) + days + getString(R.string.video_text5));
			}
		}

		myListLayout = (AbsoluteLayout) findViewById(R.id.linearLayout1);
		Resources resources = this.getResources();
		Drawable drawable = null;
		// Default locale as "language-country" in lower case, for example "zh-cn" or "zh-tw";
		// every other locale gets the English background.
		String lan = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		lan = lan.toLowerCase();
		if (lan.equals("zh-cn")) {
			drawable = resources.getDrawable(R.drawable.list_interface);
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
			public void onClick(View v) {
				leftListView();
			}
		});
		buttonright = (Button) findViewById(R.id.buttonright);
		buttonright.setFocusable(false);
		buttonright.setText(">>");
		buttonright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rightListView();
			}
		});
		// Hosts the three auto-hide runnables below; each caller removes the runnable before
		// posting it again, so the delay restarts instead of stacking.
		myTimerHandler = new Handler();
		// Hides the channel list when its timeout ends.
		myTimerRunnable1 = new Runnable() {
			public void run() {
				if (myListLayout.isShown()) {
					mLayoutGone();
				}
			}
		};
		// Hides the up/down channel box 2 s after the last up/down press.
		myTimerRunnable2 = new Runnable() {
			public void run() {
				if (upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
				}
			}
		};
		// Runs 2 s after the last digit; takes the typed number, clears the buffer, switches to it
		// and moves the list highlight to it. For typed "12" the switch is to id 12 and the row is
		// getVideoNum(12).
		myTimerRunnable3 = new Runnable() {
			public void run() {
				if (myNumLayout.isShown()) {
					String id = myStrkeyCode.toString();
					myStrkeyCode.delete(0, myStrkeyCode.length());
					getPreviewCurrentById(id);
					timeVideo(id);
					myListView.setSelection(ValidateActivity.tv.getVideoNum(Integer.parseInt(id)));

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

		// The list sits in an AbsoluteLayout, so its params carry x and y as well as size.
		AbsoluteLayout.LayoutParams myListLayoutParams = (AbsoluteLayout.LayoutParams) myListLayout.getLayoutParams();

		int myListLayoutwidth = myListLayoutParams.width;
		int myListLayoutheight = myListLayoutParams.height;

		Log.i("MYTAG ValidateActivity.screenWidth:", ValidateActivity.screenWidth + "#####");
		Log.i("MYTAG ValidateActivity.screenHeight:", ValidateActivity.screenHeight + "#####");

		// The list is only shrunk on screens of at most 800x600. There the list gets the screen
		// height less 80 px, as showListView gives it.
		if (ValidateActivity.screenWidth <= 800) {
			if (ValidateActivity.screenHeight <= 600) {
				myListLayoutParams.x = 0;
				myListLayoutParams.y = 0;
				// Each side becomes the smaller of screen size and designed size: an 800-wide
				// screen with a 900-wide layout gives 800.
				myListLayoutParams.width = (ValidateActivity.screenWidth <= myListLayoutwidth) ? ValidateActivity.screenWidth : myListLayoutwidth;
				myListLayoutParams.height = (ValidateActivity.screenHeight <= myListLayoutheight) ? ValidateActivity.screenHeight : myListLayoutheight;
				myListLayout.setLayoutParams(myListLayoutParams);
				

				FixStyle.setListViewHeightBasedOnChildren(myListView, ValidateActivity.screenHeight - 80);
			}
		}

		// Playback poller; the first run is 1 s after creation.
		mHandler = new Handler();
		// Polled every second. The loading overlay stays visible while the video is not playing.
		// When the player asks for a reopen, the same murl is reloaded 1 s later.
		mRunnable = new Runnable() {
			public void run() {
				if (myVideoView.isPlaying()) {
					layout.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				} else {
					layout.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				}
				if (ValidateActivity.tv.mediaplayerreopen() == 1) {
					// The reload is posted as its own task, so the poll continues at its normal
					// rate.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							myVideoView.pause();
							myVideoView.setVideoPath(murl);
							myVideoView.start();
						}
					}, 1000);
				}
				// Reposting itself every second keeps this poll going until mHandler is cleared.
				mHandler.postDelayed(this, 1000);
			}
		};
		mHandler.postDelayed(mRunnable, 1000);

		// Reports the channel in play to the server's check-run address while an id and a stream
		// address exist.
		checkRunHandler = new Handler();
		checkRunRunnable = new Runnable() {
			public void run() {
				if (p2pId != null && url != null && ValidateActivity.tv.checkrunurl != null) {
					final String cmd = ValidateActivity.tv.checkrunurl + "&chid=" + p2pId;
					// The report is sent off the main thread.
					new Thread(new Runnable() {
						public void run() {
							ValidateActivity.tv.sendServerCmd(cmd);
							System.out.println("====== checkRunRunnable =======");
						}
					}).start();
				}
				// At least every second, so a zero interval does not loop without a pause.
				checkRunHandler.postDelayed(checkRunRunnable, Math.max(1, ValidateActivity.tv.checkruntimes) * 1000);
			}
		};
		// The first report uses the raw interval; a zero value runs it at once, and later runs use
		// the clamped delay.
		checkRunHandler.postDelayed(checkRunRunnable, ValidateActivity.tv.checkruntimes * 1000);

		timeHandler = new Handler();
		// Clock and date in the info bar; first drawn after 1 s, then every 60 s.
		timeRunnable = new Runnable() {
			public void run() {
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so 1 is added for display.
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				calendar.get(Calendar.SECOND);
				// Calendar gives 1 for Sunday up to 7 for Saturday; week maps these to the day1 to
				// day7 strings.
				int week = calendar.get(Calendar.DAY_OF_WEEK);

				TextView hourView = (TextView) findViewById(R.id.time_hour);
				TextView dateView = (TextView) findViewById(R.id.time_year);
				TextView weekView = (TextView) findViewById(R.id.time_week);
				// Hours and minutes are padded, so 9:05 shows as "09:05"; month and day below are
				// not padded.
				hourView.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
				dateView.setText(String.valueOf(year) + "/" +  month + "/" + day);
				weekView.setText(week(week));

				timeHandler.postDelayed(this, 60000);
			}
		};
		timeHandler.postDelayed(timeRunnable, 1000);

		speedHandler = new Handler();
		// Speed readout; it works only while the loading overlay is visible and repeats every 2 s.
		speedRunnable = new Runnable() {
			public void run() {
				if (layout.isShown()) {
					TextView speed = (TextView) findViewById(R.id.video_speed);
					if (url == null) {
						speedHandler.postDelayed(this, 2000);
						return;
					}
					String[] temp = url.split("/");
					if (temp.length < 4) {
						speedHandler.postDelayed(this, 2000);
						return;
					}
					String[] temp2 = temp[3].split("\\.");

					// The local service on port 9906 is asked for this stream's statistics.
					String info = ValidateActivity.tv.sendHttpRequestpercent(temp2[0], 9906);
					System.out.println("speed value info :" + info);
					if (info.length() <= 0) {
						speedHandler.postDelayed(this, 2000);
						return;
					}
					// "flowbyte=" is 9 characters. The extra 1 also skips the opening quote of the
					// value, and the value ends at the next quote. A reply without either is skipped.
					int start = info.indexOf("flowbyte=") + 10;
					if (start < 10 || info.indexOf("\"", start) < 0) {
						speedHandler.postDelayed(this, 2000);
						return;
					}
					// end is counted from start, so start + end is the index of the closing quote.
					// For a reply holding flowbyte="20480", value is "20480".
					int end = info.substring(start).indexOf("\"");
					String value = info.substring(start, start + end);
					System.out.println("speed value:" + value);
					int speed_v = 0;
					if (ValidateActivity.tv.isNumeric(value)) {
						// Non-digits are stripped before parsing and the byte count is divided by
						// 1024 in integer arithmetic: 20480 gives 20, and under 1024 gives 0.
						speed_v = Integer.parseInt(value.replaceAll("\\D+","").replaceAll("\r", "").replaceAll("\n", "").trim(), 10) / 1024;						
					}
					speed.setText(speed_v + "kb/s");
				}

				speedHandler.postDelayed(this, 2000);
			}
		};
		speedHandler.postDelayed(speedRunnable, 1000);

		// The stored channel is used on start, with "1" on first run; it is also recorded as
		// p2pId.
		String id = getSharedPreferences("myconfig123", MODE_PRIVATE).getString("current_id", "1");
		p2pId = id;
		int mid = Integer.parseInt(id);

		String temp = "";
		// Guide entries are joined as "time#name|", for example "08:00#A|09:30#B|". A missing
		// guide becomes the single entry "tip#…", which getPreviewCurrent reads as no program.
		List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
		if (infos == null) {
			temp += "tip#" + getString(R.string.video_text6);
		} else {
			for (PreviewInfo info:infos) {
				temp += info.getTime() + "#" + info.getName() + "|";
			}
		}

		String preview = temp;
		// An empty entry list gives an empty string and leaves the placeholder labels.
		if (preview != null && !preview.equals("")) {
			getPreviewCurrent(preview);
		}
		// The first channel is played directly, without timeVideo's 200 ms delay.
		playVideo(id);
		showLayerText();
        
		// Opens the update screen when the server reports a positive version newer than the
		// running one.
		if (ValidateActivity.current_version < ValidateActivity.net_version) {
			if (ValidateActivity.net_version > 0) 
				updateActivity();
		}
	}

	/**
	 * Runs on the main thread and turns a worker thread's message into playback. murl is cleared
	 * first, so a message other than 90, 91 or 92 changes nothing.
	 */
	private final Handler rHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			murl = null;

			switch (msg.what) {
			case 90:
				String url = msg.getData().getString("url");
				String password = msg.getData().getString("password");
				String[] arrs = url.split("/");
				String[] opts = arrs[3].split("\\.");	
				if (password != null && !password.equals("")) {
					// The hotlink password is sent with the switch command only when it is
					// non-empty.
					ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2], "switch_chan", password);
				} else {
					ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2], "switch_chan");
				}
				
				// The p2p stream is then played from the local service on port 9906 under the same
				// name and extension.
				murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];

				break;
			case 91:
			case 92:
				murl = msg.getData().getString("url");
				System.out.println("#################### gplayer called ####################");
				break;
			}
			if (murl != null) {
				// Pausing before setVideoPath lets the view drop the previous stream before the
				// new one starts.
				myVideoView.pause();
				myVideoView.setVideoPath(murl);
				myVideoView.start();
			}
		}
	};

	/**
	 * Receives message 0 from the guide timer thread every 3 s and redraws the guide on the main
	 * thread.
	 */
	private final Handler preview_Handler = new Handler() {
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
	 * Returns null for any value outside 1 to 7.
	 */
	private String week(int id) {
		String dayName = null;

		switch (id) {
		case 1:
			dayName = getString(R.string.day1);
			break;
		case 2:
			dayName = getString(R.string.day2);
			break;
		case 3:
			dayName = getString(R.string.day3);
			break;
		case 4:
			dayName = getString(R.string.day4);
			break;
		case 5:
			dayName = getString(R.string.day5);
			break;
		case 6:
			dayName = getString(R.string.day6);
			break;
		case 7:
			dayName = getString(R.string.day7);
			break;
		}

		return dayName;
	}

	/**
	 * Hides the channel list and stops the guide rotation that scrollPreview started.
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
	 * Info bar: channel number and title from tv's iid and ttile, its icon, and the current and
	 * next labels. Call it after getPreviewCurrent so the labels are up to date.
	 */
	private void showLayerText() {
		MarqueeTextView channelView = (MarqueeTextView) findViewById(R.id.text6);
		MarqueeTextView currentView = (MarqueeTextView) findViewById(R.id.text2);
		MarqueeTextView nextView = (MarqueeTextView) findViewById(R.id.text7);
		channelView.setText(String.format("%03d", ValidateActivity.tv.iid) + "  " + ValidateActivity.tv.ttile);
		currentView.setText(preview_current);
		nextView.setText(preview_next);
		MarqueeTextView tipsView = (MarqueeTextView) findViewById(R.id.text3);
		ImageView channel_image = (ImageView) findViewById(R.id.channel_image);
		channel_image.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/../temp/icon/" + ValidateActivity.tv.iimage));
		// tips must hold at least three entries; the first three are joined into one scrolling
		// line.
		tipsView.setText(ValidateActivity.tips.get(0) + ValidateActivity.tips.get(1) + ValidateActivity.tips.get(2));
	}

	/**
	 * Debounces channel changes. The same URL only resets the zapping index. A new URL stops
	 * current playback and schedules playVideo 200 ms later on a timer thread; a newer call within
	 * that time cancels the pending one, so only the last channel is loaded. The task cancels its
	 * own timer after running, so the 100000 ms period does not repeat it. The info bar is refreshed
	 * after 500 ms.
	 */
	public void timeVideo(final String id) {
		// Integer.parseInt throws on an id that is not a number, so ids must come from ItemId, the
		// digit buffer or the list data.
		int mid = Integer.parseInt(id);
		// The new address is decoded the same way playVideo decodes it, so the two can be
		// compared.
		String new_url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid), ValidateActivity.tv.urlpassword);
        if (url != null && url.equals(new_url)) {
        	up_down_index = -1;
        } else {
			// Playback is stopped at once, so the screen does not keep showing the old channel
			// during the 200 ms wait.
			if (myVideoView != null && myVideoView.isPlaying()) {
				myVideoView.stopPlayback();
				myVideoView.pause();
			}
			if (pTimer != null) {
				pTimer.cancel();
				pTimer = null;
			}
			// A daemon timer does not keep the process alive. The task runs playVideo on this
			// timer's thread, not the main thread.
			final Timer timer = new Timer(true);
			pTimer = timer;
			pTimerTask = new TimerTask() {
				public void run() {
					playVideo(id);
					timer.cancel();
					if (pTimer == timer)
						pTimer = null;
					up_down_index = -1;
				}
			};
			pTimer.schedule(pTimerTask, 200, 100000);
			// Created on the calling thread, which is the main thread for key and list events, so
			// showLayerText touches views there.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					showLayerText();
				}
			}, 500);
        }
	}

	/** Stops the video view on the main thread; playVideo runs on the switch timer's thread. */
	private final Runnable stopVideoView = new Runnable() {
		public void run() {
			myVideoView.stopPlayback();
			myVideoView.pause();
		}
	};

	/**
	 * Runs on the main thread from onCreate and on a timer thread from timeVideo. It commits
	 * "current_id" synchronously first, so readers of the preference see the new channel.
	 */
	public void playVideo(final String id) {
		SharedPreferences.Editor editor = getSharedPreferences("myconfig123",
				MODE_PRIVATE).edit();
		editor.putString("current_id", id);
		editor.commit();

		p2pId = id;

		// While an earlier gplayer load is still running without a port, that loader is told to
		// exit, or this switch stops if an exit is already pending.
		if (gplayer_thread_started) {
			if (gplayer_port < 0) {
				if (gplayer_exiting) {
					return;
				}
				ValidateActivity.tv.mediaplayerexit();
			}
		}
		// Teardown depends on the scheme of the previous address: nothing for p2p, a stop for
		// http/rtsp if playing, and for rtmp/udp/mms an unload of an idle loader holding a port
		// plus a stop.
		if (url != null) {
			if (url.startsWith("p2p://")) {
			} else if (url.startsWith("http://") || url.startsWith("rtsp://")) {
				if (myVideoView != null && myVideoView.isPlaying()) {
					// VideoView calls must run on the main thread, so the stop is posted through
					// runOnUiThread.
					runOnUiThread(stopVideoView);
				}
			} else if (url.startsWith("rtmp://") || url.startsWith("udp://")
					|| url.startsWith("mms://")) {
				if (!gplayer_thread_started) {
					if (gplayer_port > 0) {
						ValidateActivity.tv.mediaplayerunload();
					}
				}
				if (myVideoView != null) {
					runOnUiThread(stopVideoView);
				}
			}
		}
		int mid = Integer.parseInt(id);
		// With a usable urlpassword (not null, not the text "null", not empty) the address is
		// decoded by j2; otherwise a fixed local address is used.
		if (ValidateActivity.tv.urlpassword != null
				&& !ValidateActivity.tv.urlpassword.equals("null")
				&& ValidateActivity.tv.urlpassword.length() > 0)
			url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid),
					ValidateActivity.tv.urlpassword);
		else {
			url = ValidateActivity.tv.getVideoUrl(mid);
			url = "http://127.0.0.1/";
		}
		System.out.println("=====mediaplayerurl:=====" + url);
		if (url != null) {
			if (url.startsWith("p2p://")) {
				// Each scheme posts its message from a new thread; an older message of the same
				// kind still queued is removed first, so only the newest switch reaches rHandler.
				new Thread(new Runnable() {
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
			} else if (url.startsWith("http://") || url.startsWith("rtsp://")) {
				// Before an http/rtsp stream starts, a gplayer load that has not yet obtained a
				// port is asked to exit.
				if (gplayer_thread_started) {
					if (gplayer_port < 0) {
						ValidateActivity.tv.mediaplayerexit();
					}
				}
				new Thread(new Runnable() {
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
				// A gplayer load still in progress is unloaded and exited first. The thread waits
				// 2 s, then polls up to 10 times at 1 s for the loader to finish. If another
				// switch is already doing this, this one gives up. An idle loader that still holds
				// a port is only unloaded. Each check and the flag it sets are one step under the
				// activity's lock, and a switch that finds another one started since gives up.
				new Thread(new Runnable() {
					public void run() {
						if (gplayer_thread_started && gplayer_port < 0) {
							synchronized (VideoInfoActivity.this) {
								if (gplayer_exiting) {
									return;
								}
								ValidateActivity.tv.mediaplayerunload();
								gplayer_exiting = true;
							}

							ValidateActivity.tv.sleep(2000);

							if (gplayer_thread_started) {
								if (gplayer_port < 0) {
									ValidateActivity.tv.mediaplayerexit();
									for (int ii = 0; ii < 10; ii++) {
										ValidateActivity.tv.sleep(1000);
										if (!gplayer_thread_started) {
											gplayer_exiting = false;
											break;
										}
									}
								}
							}
						} else if (!gplayer_thread_started && gplayer_port > 0) {
							ValidateActivity.tv.mediaplayerunload();
							ValidateActivity.tv.sleep(1000);
						} else if (gplayer_thread_started) {
							return;
						}

						synchronized (VideoInfoActivity.this) {
							if (gplayer_thread_started && !gplayer_exiting) {
								return;
							}
							gplayer_exiting = false;

							gplayer_thread_started = true;
							gplayer_port = -1;
						}
						// The load runs outside the lock; a negative port means it failed, and the
						// started flag is cleared without posting anything.
						gplayer_port = ValidateActivity.tv.mediaplayerload(url, 1);
						System.out.println("#################### port: "
								+ gplayer_port);
						if (gplayer_port < 0) {
							gplayer_thread_started = false;
						} else {
							try {
								// A one-entry HLS playlist is written that points at the loader's
								// local port; it is created world-readable and overwritten on each
								// load.
								FileOutputStream outStream = openFileOutput(
										"playlist.m3u8", MODE_WORLD_READABLE);
								String text = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:10,\nhttp://127.0.0.1:"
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
							// This local murl hides the field of the same name; the field is set
							// only when rHandler handles message 92.
							String murl = getFilesDir() + "/playlist.m3u8";

							Message msg = new Message();
							Bundle data = new Bundle();
							// On the AML8726 CPU or for udp streams the playlist file is played;
							// otherwise a fixed local stream on port 8084 is used.
							if (ValidateActivity.tv.getCpuName().equals(
									"AML8726") || url.startsWith("udp://")) {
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
						}
						// Cleared on both the success and failure paths, so a later switch may
						// start a new load.
						gplayer_thread_started = false;
					}
				}).start();
			}
		}
	}

	/**
	 * Any finger lift opens the channel list if it is hidden, and the event still goes on to the
	 * views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			showListView();
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Only key-down events are handled here; every event not answered with true also reaches the
	 * default dispatch, so the focused list still gets its keys.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			// Digits only build a channel number while the list is hidden. keyCode - KEYCODE_0
			// gives the digit: pressing 1 then 2 builds "12", which is 12. Each digit restarts
			// the 2 s timer.
			if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
					&& !myListLayout.isShown()) {
				myTimerHandler.removeCallbacks(myTimerRunnable3);
				myTimerHandler.postDelayed(myTimerRunnable3, 2000);

				if (upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
				}

				// Digits are appended as text and parsed: 0, 0, 7 gives "007" and then 7.
				keyCodeAdd = Integer.parseInt(myStrkeyCode.append(keyCode - KeyEvent.KEYCODE_0).toString());

				// A number that matches no channel clears the buffer, cancels the pending switch
				// and hides the box at once.
				if (!ValidateActivity.tv.existVideoId(keyCodeAdd) || keyCodeAdd < 0) {
					Toast.makeText(this, getString(R.string.video_text7), Toast.LENGTH_SHORT).show();
					myNumView.setText("");
					myStrkeyCode.delete(0, myStrkeyCode.length());

					myTimerHandler.removeCallbacks(myTimerRunnable3);
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
					return true;
				}

				myNumView.setText(getString(R.string.video_text8) + keyCodeAdd);
				myNumLayout.setVisibility(View.VISIBLE);
				myNumLayout.requestFocus();
			}

			// Digit keys also pass through this switch and reach its default branch.
			switch (keyCode) {
			// BACK first closes whichever overlay is open, in the order list, digit box, up/down
			// box; with none open it asks whether to exit.
			case KeyEvent.KEYCODE_BACK:
				if (myListLayout.isShown()) {
					mLayoutGone();
					return true;
				}
				if (myNumLayout.isShown()) {
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();

					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
					return true;
				}
				if (upDownLayout.isShown()) {
					upDownView.setText("");
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
					return true;
				}
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.video_text9))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(
								getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Stops the player poller and its pending reopen and
										// unloads gplayer before finishing, so the poller cannot
										// restart playback.
										mHandler.removeCallbacksAndMessages(null);
										// The exit address is sent to the server only when one is
										// configured.
										ValidateActivity.tv.mediaplayerunload();
										if (ValidateActivity.tv.exit_url != null) {
											ValidateActivity.tv.sendServerCmd(ValidateActivity.tv.exit_url);
										}
										VideoInfoActivity.this.finish();
										ActivityStack.finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel), null)
						.show();
				break;
			// With the list open, RIGHT moves to the next page and refreshes the "n/total" title;
			// otherwise it raises music volume by one step, capped at the maximum.
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (myListLayout.isShown()) {
					myListView.page_next();
					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index) + "      " + getString(R.string.video_text10) + (myListView.getPage() + 1) + "/" + myListView.getTotalPage() + getString(R.string.video_text11));
					return true;
				} else {
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (++current > max) {
						current = max;
					}
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
				}
				
				break;
			// LEFT mirrors RIGHT: previous page in the list, or one volume step down, held at 0.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (myListLayout.isShown()) {
					myListView.page_before();
					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index) + "      " + getString(R.string.video_text10) + (myListView.getPage() + 1) + "/" + myListView.getTotalPage() + getString(R.string.video_text11));
					return true;
				}else {
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (--current < 0) {
						current = 0;
					}
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// With the list open, only the 30 s hide is restarted and the title refreshed; the
				// highlight itself moves in the default dispatch.
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);
					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index) + "     " + getString(R.string.video_text10) + (myListView.getPage() + 1) + "/" + myListView.getTotalPage() + getString(R.string.video_text11));
				} else {
					// Outside the list, UP zaps: the up/down box is shown for 2 s and any digit
					// entry in progress is dropped.
					myTimerHandler.removeCallbacks(myTimerRunnable2);
					myTimerHandler.postDelayed(myTimerRunnable2, 2000);
					if (myNumLayout.isShown()) {
						keyCodeAdd = 0;
						myNumView.setText("");
						myStrkeyCode = new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
						myNumLayout.clearFocus();
					}
					
					up_down_index = ValidateActivity.tv.getVideoNum(ValidateActivity.tv.iid);
					// Next row after the channel in play, wrapping: with 10 channels, row 9 goes
					// to 10 and then to 0.
					up_down_index++;
					if (up_down_index >= myDataList.size()) {
						up_down_index = 0;
					}
					Log.i("MYTAG index:", up_down_index + "");
					Log.i("MYTAG page:", myPageCurrent + "");
					myListView.setSelection(up_down_index);
					String id = myDataList.get(up_down_index).get("ItemId").toString();
					String title = myDataList.get(up_down_index).get("ItemTitle").toString();
					upDownView.setText(id + "  " + title);
					upDownLayout.setVisibility(View.VISIBLE);
					upDownLayout.requestFocus();
					// The labels are updated before timeVideo, so the info bar refresh it
					// schedules shows the new channel's program.
					getPreviewCurrentById(id);
					timeVideo(id);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);
					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index) + "      " + getString(R.string.video_text10) + (myListView.getPage() + 1) + "/" + myListView.getTotalPage() + getString(R.string.video_text11));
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
					// DOWN steps back one row, wrapping from row 0 to the last row.
					up_down_index = ValidateActivity.tv.getVideoNum(ValidateActivity.tv.iid);
					up_down_index--;
					if (up_down_index < 0) {
						up_down_index = myDataList.size() - 1;
					}
					Log.i("MYTAG index:", up_down_index + "");
					myListView.setSelection(up_down_index);
					String id = myDataList.get(up_down_index).get("ItemId").toString();
					String title = myDataList.get(up_down_index).get("ItemTitle").toString();
					upDownView.setText(id + "  " + title);
					upDownLayout.setVisibility(View.VISIBLE);
					upDownLayout.requestFocus();
					getPreviewCurrentById(id);
					timeVideo(id);
				}
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// ENTER closes the digit and up/down boxes first, which also drops typed digits
				// without switching.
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

				// With the list hidden, ENTER opens it at the stored channel; with it shown, ENTER
				// reaches the list through the default dispatch and selects the highlighted row.
				if (!myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 30000);

					// Unlike onCreate, the default here is "0" when no channel has been stored.
					String currentId = getSharedPreferences("myconfig123", MODE_PRIVATE).getString("current_id", "0");
					
					int index = ValidateActivity.tv.getVideoNum(Integer.parseInt(currentId));
					myListLayout.setVisibility(View.VISIBLE);
					myListLayout.requestFocus();
					myListView.setSelection(index);
					return true;
				}
				break;
			// The previous type wraps from 0 to the last type; the list is rebuilt only when there
			// is more than one type.
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_PAGE_UP:
				if (type_index > 0)
					type_index--;
				else {
					type_index = type_max - 1;
				}

				if (type_max > 1) {
					pageViewType(type_index);
					myListView.requestFocus();
					myListView.setSelection(0);
					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index) + "      " + getString(R.string.video_text10) + (myListView.getPage() + 1) + "/" + myListView.getTotalPage() + getString(R.string.video_text11));
				}
				break;
			// The next type wraps from the last type back to 0.
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_PAGE_DOWN:
				if (type_index < (type_max - 1))
					type_index++;
				else {
					type_index = 0;
				}

				if (type_max > 1) {
					pageViewType(type_index);
					myListView.requestFocus();
					myListView.setSelection(0);
					TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
					listTitle.setText(ValidateActivity.tv.typeNameGet(type_index) + "      " + getString(R.string.video_text10) + (myListView.getPage() + 1) + "/" + myListView.getTotalPage() + getString(R.string.video_text11));
				}
				break;
			default:
				break;				
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Loads every channel into the list at 12 rows per page, shows page myPageCurrent and updates
	 * the title with the type name and page "n/total".
	 */
	private void pageView() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		System.out.println("#################### pageView : " + myPageCurrent + "####################");

		for (int i = 0; i < myDataList.size(); i++) {
			if (i <= (myDataList.size() - 1)) {
				list.add(myDataList.get(i));
			}
		}
		// setList is given all channels with 12 rows per page; MyListView keeps its own page
		// count.
		myListView.setList(list, 12);
		// Selecting the first row of the page shows it: page 2 selects row 24.
		myListView.setSelection(myPageCurrent * 12);
		TextView listTitle = (TextView) findViewById(R.id.textView_list_title);		
		listTitle.setText(ValidateActivity.tv.typeNameGet(type_index) + "      " + getString(R.string.video_text10) + (myListView.getPage() + 1) + "/" + myListView.getTotalPage() + getString(R.string.video_text11));
	}

	/**
	 * Type 0 is all channels, and type 1 is the collection read from the database. Any other type
	 * keeps channels whose comma-separated type list holds that type's id.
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
				// Wrapping both strings in commas keeps ids whole: type list "3,12" becomes
				// ",3,12,", which does not match ",1," but matches ",12,".
				if (("," + ValidateActivity.tv.typeGet(i) + ",").indexOf("," + ValidateActivity.tv.typeIdGet(type) + ",") < 0)
					continue;

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemView", BitmapFactory.decodeFile(getFilesDir() + "/../temp/icon/" + ValidateActivity.tv.imageGet(i)));
				map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
				map.put("ItemId", String.format("%03d", ValidateActivity.tv.idGet(i)));
				list.add(map);
			}
			// Only the rows change here; callers set the title afterwards.
			myListView.setList(list, 12);

		}
	}

	/**
	 * Collection list from the database: opened, read row by row from the "channel" column, then
	 * the cursor and database are closed. ItemId holds the stored text, not the three-digit form.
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
			// Each stored channel value must parse as an int for the icon and name lookups.
			String image = ValidateActivity.tv.getVideoImage(Integer.parseInt(id));
			String name = ValidateActivity.tv.getVideoName(Integer.parseInt(id));
			System.out.println("image id name" + image + "#" + id + "id" + name + "name");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemView", BitmapFactory.decodeFile(getFilesDir() + "/../temp/icon/" + image));
			map.put("ItemTitle", name);
			map.put("ItemId", id);

			list.add(map);
			cur.moveToNext();
		}
		cur.close();
		myListView.setList(list, 12);
		ValidateActivity.collecter.close();
	}

	/**
	 * Shows the guide of a highlighted channel and rotates its pages every 3 s. A timer left from
	 * an earlier highlight is cancelled first, so only one rotation runs.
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
			temp += "tip#" + getString(R.string.video_text6);
		} else {
			for (PreviewInfo info:infos) {
				temp += info.getTime() + "#" + info.getName() + "|";
			}
		}

		final String preview = temp;
		if (preview != null && !preview.equals("")) {
			// The labels are computed first, so preview_page starts at the page holding the
			// program on air.
			getPreviewCurrent(preview);

			preview_Timer = new Timer(true);
			preview_TimerTask = new TimerTask() {
				public void run() {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("preview", preview);
					msg.setData(data);
					msg.what = 0;
					preview_Handler.sendMessage(msg);
				}
			};
			// The first refresh is sent at once, then every 3 s, each one showing the next page.
			preview_Timer.schedule(preview_TimerTask, 0, 3000);
		} else {
			// Only an empty guide clears the list.
			previewClear();
		}
	}

	/**
	 * Builds the same guide string as scrollPreview and only updates the current and next labels,
	 * with no list or timer.
	 */
	private void getPreviewCurrentById(String id) {
		int mid = Integer.parseInt(id);
		
		String temp = "";
		List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
		if (infos == null) {
			temp += "tip#" + getString(R.string.video_text6);
		} else {
			for (PreviewInfo info:infos) {
				temp += info.getTime() + "#" + info.getName() + "|";
			}
		}

		getPreviewCurrent(temp);
	}

	/**
	 * Sets the current and next program labels. index counts entries whose start time is at or
	 * before now, so entries must be in time order. Example: "08:00#A|09:30#B|11:00#C|" at 09:45
	 * gives index 2, so preview_current is B (on air) and preview_next is C. Before the first entry
	 * or after the last one the missing label gets the no-program text. A "null" string leaves the
	 * labels unchanged.
	 */
	private void getPreviewCurrent(String preview) {
		System.out.println("getPreviewCurrent:" + preview);
		Calendar calendar = Calendar.getInstance();
		int nhour = calendar.get(Calendar.HOUR_OF_DAY);
		int nminute = calendar.get(Calendar.MINUTE);

		if (preview == null || preview.equals("null"))
			return;
		String[] previews = preview.split("\\|");
		int index = 0;
		for (int ii = 0; ii < previews.length; ii++) {
			if (previews[ii] == null || previews[ii].equals(""))
				continue;
			String[] items = previews[ii].split("#");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("PreviewTime", items[0]);
			String[] times = items[0].split(":");
			// An entry without "hh:mm", such as the "tip#…" placeholder, sets both labels to the
			// no-guide text and stops.
			if (times.length < 2) {
				preview_current = getString(R.string.video_text6);
				preview_next = getString(R.string.video_text6);
				preview_page = 0; 
				return;
			}
			int hour = Integer.parseInt(times[0]);
			int minute = Integer.parseInt(times[1]);

			if (hour < nhour) {
				index++;
			} else if (hour == nhour) {
				if (minute <= nminute)
					index++;
			}

			// Page of 12 holding the program on air: index 14 gives 13 / 12 = 1, and index 0 gives
			// -1 / 12, which Java truncates to 0.
			preview_page = (index - 1) / 12;
			if (index % 12 > 0) {
				preview_page++;
				preview_page--;
			}
		}

		System.out.println("getPreviewCurrent index :" + index);

		// With no entry started yet, entry 0 is read but only the next label uses it.
		String[] items = previews[index > 0 ? index - 1 : 0].split("#");

		if (index > 0 && items.length >= 2)
			preview_current = items[1];
		else 
			preview_current = getString(R.string.video_text12);
		    
        if (index < previews.length) {
        	String[] items_next = previews[index].split("#");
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
	 * Draws the guide from the first entry of page preview_page to the end and highlights the last
	 * entry already started, then advances the page for the next refresh.
	 */
	private void previewView(String preview) {
		Calendar calendar = Calendar.getInstance();
		int nhour = calendar.get(Calendar.HOUR_OF_DAY);
		int nminute = calendar.get(Calendar.MINUTE);

		// String.split drops trailing empty strings, so a closing "|" adds no entry.
		String[] previews = preview.split("\\|");

		if (previews.length <= 0)
			return;
		// Pages are rounded up: 25 entries give 3.
		int preview_page_total = previews.length / 12;
		if (previews.length % 12 > 0)
			preview_page_total++;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// Starts at -1 so the count becomes a row position: for "08:00#A|09:30#B|11:00#C" at 09:45
		// it ends at 1, row B.
		int index = -1;
		for (int ii = preview_page * 12; ii < previews.length; ii++) {
			System.out.println("previewView length " + previews.length);

			if (previews.length - 1 < ii || ii < 0)
				break;
			String[] items = previews[ii].split("#");
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Entries without a name are skipped; entries with a name but no "hh:mm" are shown
			// with an empty time.
			if (items.length >= 2) {
				String[] times = items[0].split(":");
				if (times.length >= 2) {
					map.put("PreviewTime", items[0]);
					int hour = Integer.parseInt(times[0]);
					int minute = Integer.parseInt(times[1]);

					if (hour < nhour) {
						index++;
					} else if (hour == nhour) {
						if (minute <= nminute)
							index++;
					}
				} else {
					map.put("PreviewTime", "");
				}
				map.put("PreviewText", items[1]);
				list.add(map);
			}
		}
		// The next refresh shows the following page, wrapping to 0 after the last.
		preview_page++;
		if (preview_page >= preview_page_total)
			preview_page = 0;

		MySimpleAdapter adapter = new MySimpleAdapter(this, list,
				R.layout.pre_listitem, new String[] { "PreviewTime",
						"PreviewText" }, new int[] { R.id.PreviewTime,
						R.id.PreviewText });
		System.out.println("time:" + nhour + ":" + nminute);
		System.out.println(index);
		adapter.setCurrentIndex(index);
		pre_ListView.setAdapter(adapter);
	}

	/**
	 * Opens the channel list at the stored channel and returns true only when it was hidden; if it
	 * is open, nothing changes.
	 */
	public boolean showListView() {
		boolean ret = false;
		if (!myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 30000);

			String inx = getSharedPreferences("myconfig123", MODE_PRIVATE)
					.getString("current_id", "0");
			int index = ValidateActivity.tv.getVideoNum(Integer.parseInt(inx));
			ret = true;

			// The list is made focusable before requestFocus, so the remote keys move its
			// highlight.
			myListView.setFocusable(true);
			myListLayout.setVisibility(View.VISIBLE);
			myListLayout.requestFocus();
			myListView.requestFocus();

			myListView.setSelection(index);

			System.out.println("#################### " + index + " ####################");

			if (ValidateActivity.screenWidth <= 800) {
				if (ValidateActivity.screenHeight <= 600) {
					// The height is fitted again on each opening, as in onCreate.
					FixStyle.setListViewHeightBasedOnChildren(myListView, (ValidateActivity.screenHeight - 80));
				}
			}
		}
		return ret;
	}

	public void leftListView() {
		if (myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 5000);
			// Page count at 12 per page, as pageView shows them, rounded up: 25 channels give 3
			// pages. Paging wraps at both ends, and each press restarts a 5 s auto-hide.
			int total = myDataList.size() / 12;
			if (myDataList.size() % 12 != 0)
				total++;
			if (myPageCurrent > 0) {
				myPageCurrent--;
				pageView();
			} else {
				myPageCurrent = total - 1;
				pageView();
			}
		}
	}

	public void rightListView() {
		if (myListLayout.isShown()) {
			myTimerHandler.removeCallbacks(myTimerRunnable1);
			myTimerHandler.postDelayed(myTimerRunnable1, 5000);
			// Same rounded-up page count as leftListView; from the last page it wraps to 0, so 25
			// channels go from page 2 back to 0.
			int total = myDataList.size() / 12;
			if (myDataList.size() % 12 != 0)
				total++;
			if ((myPageCurrent + 1) < total) {
				myPageCurrent++;
				pageView();
			} else {
				myPageCurrent = 0;
				pageView();
			}
		}
	}

	/**
	 * Writes the same one-entry playlist as the gplayer path, but with the given id as the path on
	 * the local port.
	 */
	public void createPlaylist(String id, int port) {
		try {
			FileOutputStream outStream = openFileOutput("playlist.m3u8",
					MODE_WORLD_READABLE);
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
	 * Gives the guide list an empty adapter, so it shows no rows.
	 */
	private void previewClear() {
		ArrayList<HashMap<String, Object>>list = new ArrayList<HashMap<String, Object>>();
		MySimpleAdapter adapter = new MySimpleAdapter(this, list, R.layout.pre_listitem, new String[] { "PreviewTime", "PreviewText" }, new int[] { R.id.PreviewTime, R.id.PreviewText });
		pre_ListView.setAdapter(adapter);
	}

	/**
	 * Stops the pollers, the pending hides and switches and the timers, so nothing keeps running
	 * or holds the activity once it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		checkRunHandler.removeCallbacks(checkRunRunnable);
		timeHandler.removeCallbacks(timeRunnable);
		speedHandler.removeCallbacks(speedRunnable);
		myTimerHandler.removeCallbacksAndMessages(null);
		if (pTimer != null)
			pTimer.cancel();
		if (preview_Timer != null)
			preview_Timer.cancel();
		ActivityStack.remove(this);
		super.onDestroy();
	}
	
	/**
	 * Item ids 0, 1 and 2 match the cases in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, this.getString(R.string.collect)).setIcon(R.drawable.setting);
		menu.add(0, 1, 1, this.getString(R.string.tip_text5)).setIcon(R.drawable.setting);
		menu.add(0, 2, 2, this.getString(R.string.tip_text6)).setIcon(R.drawable.update2);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for every item, so the default menu handling is never reached.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case 0:
	        	collectActivity();
				break;
	        case 1:
	        	setupActivity();
				break;
	        case 2:
	        	updateActivity();
	        	break;
		}
		
		return true;
	}
	
	/**
	 * Passes the channel in play as the "id" extra when one is known.
	 */
	private void collectActivity() {
		Intent intent = new Intent();
		if (p2pId != null)
		    intent.putExtra("id", p2pId);
		intent.setClass(this, CollectActivity.class);
		startActivity(intent);
	}
	
	private void setupActivity() {
		Intent intent = new Intent();		
		intent.setClass(this, SetupActivity.class);
		startActivity(intent);
	}
	
	private void updateActivity() {
		Intent intent = new Intent();
		intent.setClass(this, UpdateActivity.class);
		startActivity(intent);
	}
}
