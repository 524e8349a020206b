/*
 * Runs a full-screen live channel player. onCreate builds a channel list from the shared
 * ValidateActivity.tv catalog, restores the last channel id from preferences, loads its programme
 * guide and starts playback. Remote keys and touches then switch channels in three ways: by typed
 * number, by stepping up and down, or through an overlay list filtered by category. playVideo
 * chooses a path by URL scheme. For p2p, http and rtsp, worker threads post to rHandler, which
 * points the VideoView at the stream on the main thread; rtmp, udp and mms first load a native
 * player, then play a local stream from it. Main-thread Handlers repeat the buffering overlay, a
 * server check, the clock and the overlay timeouts, while guide strings of the form "time#name|"
 * are parsed into current and next titles and a paged preview list.
 */
package org.fensano.steven;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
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

/**
 * Fields here are shared between the main thread, the switch timer thread that calls playVideo,
 * and the loader threads playVideo starts. Views must only be touched on the main thread, so the
 * other threads reach the UI through rHandler, preview_Handler or runOnUiThread.
 */
public class VideoActivity extends Activity {

    private final String myTag = "MYTAG";
    private VideoView myVideoView = null;
    /**
     * One map per catalog entry, in catalog order. "ItemView" holds the decoded icon Bitmap,
     * "ItemTitle" the name and "ItemId" the id padded to three digits. Because list position
     * equals catalog index, the up and down keys index it with getVideoNum.
     */
    private ArrayList<HashMap<String, Object>> myDataList = null;
    /**
     * Set from the "page" preference in showListView and stepped by the two paging buttons.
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

    /**
     * Posts the overlay timeouts on the main thread. Runnable 1 hides the channel list, runnable 2
     * hides the up/down channel banner, and runnable 3 commits a typed channel number. Each caller
     * removes the pending copy before posting again, so the delay always counts from the latest
     * key press.
     */
    private Handler myTimerHandler = null;
    private Runnable myTimerRunnable1 = null;
    private Runnable myTimerRunnable2 = null;
    private Runnable myTimerRunnable3 = null;

    /**
     * Digits typed since the number banner opened; keyCodeAdd holds their parsed value.
     */
    private StringBuffer myStrkeyCode = null;
    private int keyCodeAdd = 0;


    private Runnable mRunnable = null;
    private Handler mHandler = null;

    /**
     * State of the native player used for rtmp, udp and mms URLs. gplayer_port is -1 while a load
     * runs or has failed, and holds the local stream port once a load succeeded.
     * gplayer_thread_started is true while a loader thread is between claiming the load and
     * posting its result.
     */
    private boolean gplayer_thread_started = false;
    private boolean gplayer_playing = false;
    private boolean gplayer_exiting = false;
    private int gplayer_port = -1;


    /**
     * Path last handed to the VideoView by rHandler; the status runnable replays it when the
     * catalog requests a reopen.
     */
    private String murl = null;

    /**
     * URL of the channel last started by playVideo. timeVideo compares against it to skip
     * reloading the channel already playing. The posting threads read this field when they run, so
     * they send whatever it holds at that moment.
     */
    private String url = null;

    /**
     * Timer of the pending channel switch scheduled by timeVideo, or null when none is pending.
     */
    private Timer pTimer = null;
    private TimerTask pTimerTask = null;

    /**
     * Index of the channel picked with the up/down keys; reset to -1 once the switch has run or
     * was not needed.
     */
    private int up_down_index = -1;

    private boolean showLayer = false;

    /**
     * Category shown in the overlay list. Index 0 shows every channel through pageView; type_max
     * is the number of categories in the catalog.
     */
    private int type_index = 0;
    private int type_max = 0;


    /**
     * Guide state. preview_page is the page of twelve guide entries that previewView shows next,
     * preview_current and preview_next are the banner titles, and preview_Timer refreshes the
     * guide list every three seconds while a row is highlighted.
     */
    private int preview_page = 0;
    private String preview_current = null;
    private String preview_next = null;
    private String preview_id = null;
    private Timer preview_Timer = null;
    private TimerTask preview_TimerTask = null;

    /**
     * Repeating report to the catalog's checkrunurl, tagged with the current channel id.
     */
    private Runnable checkRunRunnable = null;
    private Handler checkRunHandler = null;

    /**
     * Id string of the channel last played, appended to the check report as chid.
     */
    private String p2pId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video);
        // Registered with ActivityStack, which the exit dialog later calls to finish.
        ActivityStack.add(this);
        // Number of categories, used to wrap the left/right category keys.
        type_max = ValidateActivity.tv.typeSize();

        myStrkeyCode = new StringBuffer();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        myVideoView = (VideoView) findViewById(R.id.videoView);

        myDataList = new ArrayList<HashMap<String, Object>>();

        // Icons are read from the temp/icon folder beside the app's files directory. A missing
        // file gives a null Bitmap, which the row binder then passes on to default binding.
        int size = ValidateActivity.tv.urlSize();
        for (int i = 0; size > i; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemView", BitmapFactory.decodeFile(getFilesDir()+"/../temp/icon/"+ValidateActivity.tv.imageGet(i)));
            map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
            // Id 7 becomes "007". Integer.parseInt later turns "007" back into 7, so the padding
            // round-trips.
            map.put("ItemId", String.format("%03d", ValidateActivity.tv.idGet(i)));
            myDataList.add(map);
        }
        myListView = (MyListView) findViewById(R.id.listView);
        // A click switches to the clicked channel and closes the overlay. The map's values are
        // declared as Object, but "ItemId" always holds a String, so the unchecked cast still
        // reads it correctly.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                HashMap<String,String> map= (HashMap<String, String>) myListView.getItemAtPosition(arg2);
                String id = map.get("ItemId");

                timeVideo(id);
                mLayoutGone();
            }
        });
        // Highlighting a row only shows that channel's guide; it does not switch channels.
        myListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                System.out.println("onItemSelected:" + arg0.getSelectedItemId());
                HashMap<String,String> map= (HashMap<String, String>) myListView.getItemAtPosition(arg2);
                String id = map.get("ItemId");
                scrollPreview(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        myListView.setTextFilterEnabled(true);

        pre_ListView = (MyListView) findViewById(R.id.preview_listView);

        // The guide list cannot take focus, so D-pad keys stay in the channel list.
        pre_ListView.setFocusable(false);

        pre_ListView.setTextFilterEnabled(true);

        leftDayView = (TextView) findViewById(R.id.textView_leftday);
        textViewid = (TextView) findViewById(R.id.textView_id);
        // A "leftdays" value of "-1" means no time limit. The remaining days line appears only
        // when "leftdaysshow" is 1; otherwise the view keeps its layout text.
        String days = getSharedPreferences("myconfig123", MODE_PRIVATE).getString("leftdays", "0");
        int show = getSharedPreferences("myconfig123", MODE_PRIVATE).getInt("leftdaysshow", 0);
        SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
        String serial = settings.getString("serial", "错误ID");
        textViewid.setText("设备ID:" + serial);
        if (show == 1) {
            if (days.equals("-1")) {
                leftDayView.setText("没有使用限制");
            } else {
                leftDayView.setText("剩余" + days + "天");
            }
        }
        myListLayout = (AbsoluteLayout) findViewById(R.id.linearLayout1);

        Resources resources = getResources();
        Drawable drawable = resources.getDrawable(R.drawable.list_interface);
        myListLayout.setBackgroundDrawable(drawable);
        myNumView = (TextView) findViewById(R.id.numView);
        myNumLayout = (LinearLayout) findViewById(R.id.numLayout);

        upDownView = (TextView) findViewById(R.id.updownView);
        upDownLayout = (LinearLayout) findViewById(R.id.updownLayout);

        // The paging buttons cannot take focus, so D-pad keys never land on them. They still react
        // to touch.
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
        // Closes the channel list, which also stops its guide refresh timer.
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


        // Commits the typed number two seconds after the last digit. The buffer is copied and
        // cleared first so new digits start a fresh number. The guide titles are loaded before
        // timeVideo so the banner it shows 500 ms later has them, and the list row is moved to the
        // channel's catalog position.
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

        // center the progress layout on the screen
        final LinearLayout layout = (LinearLayout) findViewById(R.id.progressBar);
        android.widget.AbsoluteLayout.LayoutParams linearParams = (android.widget.AbsoluteLayout.LayoutParams) layout.getLayoutParams();
        int width = linearParams.width;
        int height = linearParams.height;
        // Centres the progress panel. For example, a 1280-pixel-wide screen and a 400-pixel panel
        // give x = 640 - 200 = 440.
        linearParams.x = ValidateActivity.screenWidth / 2 - width / 2;
        linearParams.y = ValidateActivity.screenHeight / 2 - height / 2;
        layout.setLayoutParams(linearParams);
        AbsoluteLayout.LayoutParams myListLayoutParams = (AbsoluteLayout.LayoutParams) myListLayout.getLayoutParams();
        int myListLayoutwidth = myListLayoutParams.width;
        int myListLayoutheight = myListLayoutParams.height;
        Log.i("MYTAG ValidateActivity.screenWidth:", ValidateActivity.screenWidth + "#####");
        Log.i("MYTAG ValidateActivity.screenHeight:", ValidateActivity.screenHeight + "#####");
        // On screens up to 800x600, the list panel is pinned to the top left corner and clipped to
        // the screen. A 720x576 screen with a 900x700 panel gives a panel of 720x576, and the list
        // helper is then passed (576 - 40) / 30 = 17 by integer division.
        if (ValidateActivity.screenWidth <= 800 && ValidateActivity.screenHeight <= 600) {
            myListLayoutParams.x = 0;
            myListLayoutParams.y = 0;
            myListLayoutParams.width = (ValidateActivity.screenWidth > myListLayoutwidth) ? myListLayoutwidth : ValidateActivity.screenWidth;
            myListLayoutParams.height = (ValidateActivity.screenHeight > myListLayoutheight) ? myListLayoutheight : ValidateActivity.screenHeight;
            myListLayout.setLayoutParams(myListLayoutParams);

            FixStyle.setListViewHeightBasedOnChildren(myListView, (ValidateActivity.screenHeight - 40) / 30);
        }

        // Status loop on the main thread, first run one second after creation.
        mHandler = new Handler();
        // This runs every second until the exit dialog or onDestroy removes it. It shows the
        // progress layout with tips 0 to 2 while nothing plays, so at least three tips must exist.
        // It also restarts murl when a reopen is requested.
        mRunnable = new Runnable() {
            public void run() {
                if (myVideoView.isPlaying())
                    layout.setVisibility(View.GONE);
                else {
                    TextView tip0 = ((TextView) findViewById(R.id.text3));
                    TextView tip1 = ((TextView) findViewById(R.id.text4));
                    TextView tip2 = ((TextView) findViewById(R.id.text5));
                    tip0.setText(ValidateActivity.tips.get(0));
                    tip1.setText(ValidateActivity.tips.get(1));
                    tip2.setText(ValidateActivity.tips.get(2));
                    layout.setVisibility(View.VISIBLE);
                }
                // A reopen is played 1 s later, without holding the main thread meanwhile.
                if (ValidateActivity.tv.mediaplayerreopen() == 1) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            myVideoView.pause();
                            myVideoView.setVideoPath(murl);
                            myVideoView.start();
                        }
                    }, 1000);
                }
                // Reposts itself, so it repeats every second until a handler removes it.
                mHandler.postDelayed(this, 1000);
            }
        };

        // The status runnable above reads tips 0 to 2 from ValidateActivity.tips on every tick
        // while nothing plays.
        mHandler.postDelayed(mRunnable, 1000);

        checkRunHandler = new Handler();

        checkRunRunnable = new Runnable() {
            public void run() {
                // Reports only after a channel has been played and only if the catalog has a check
                // URL; otherwise it just reschedules.
                if (p2pId != null && url != null && ValidateActivity.tv.checkrunurl!=null) {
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
                checkRunHandler.postDelayed(this, Math.max(1, ValidateActivity.tv.checkruntimes) * 1000);
            }
        };
        // The first delay is taken from checkruntimes unclamped, so a value of 0 runs the first
        // check at once. Later runs are clamped to at least one second.
        checkRunHandler.postDelayed(checkRunRunnable, ValidateActivity.tv.checkruntimes * 1000);


        timeHandler = new Handler();

        timeRunnable = new Runnable() {
            @Override
            public void run() {
                // Clock shown in the corner, refreshed once a minute.
                Calendar c = Calendar.getInstance();

                int mYear = c.get(Calendar.YEAR); // 获取当前年份
                int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
                int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                c.get(Calendar.SECOND);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which week() maps to the
                // weekday suffix.
                int week = c.get(Calendar.DAY_OF_WEEK);
                TextView hourView = (TextView) findViewById(R.id.time_hour);
                TextView dateView = (TextView) findViewById(R.id.time_year);
                TextView weekView = (TextView) findViewById(R.id.time_week);
                // Pads with zeros, so 9:05 shows as "09:05".
                hourView.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
                dateView.setText(mYear + "/" + mMonth + "/" + mDay);
                weekView.setText("星期"+week(week));
                // Reposts every 60 s counted from the last run rather than from the minute
                // boundary, so the shown minute can trail the real one by up to a minute.
                timeHandler.postDelayed(this, 1000*60);
            }
        };
        timeHandler.postDelayed(timeRunnable, 1000);

        // Resumes the channel saved by playVideo, or id 1 on first start. The value must be
        // numeric for parseInt.
        String id = getSharedPreferences("myconfig123", MODE_PRIVATE).getString("current_id", "1");
        p2pId = id;
        int mid = Integer.parseInt(id);


        // Builds the guide string as "time#name|" per entry. With no guide data it becomes a
        // single tip entry whose time part has no colon.
        String preview = "";

        // 获取预告
        List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
        if (infos == null)
            preview = "tip#暂无EPG数据";
        else {
            for (PreviewInfo info : infos) {
                preview += info.getTime() + "#" + info.getName() + "|";
            }
        }

        // If the guide lookup returns an empty list, the string stays empty and this block is
        // skipped, so no channel is started automatically.
        if (preview != null && !preview.equals("")) {
            // The titles are parsed before showLayerText so the banner shows this channel's
            // current and next programmes.
            getPreviewCurrent(preview);
            playVideo(id);
            showLayerText();
        }
    }

    /**
     * The repeating status, check and clock runnables and the guide timer end with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every callback also drops any pending delayed reopen posted by the status
        // runnable.
        mHandler.removeCallbacksAndMessages(null);
        checkRunHandler.removeCallbacks(checkRunRunnable);
        timeHandler.removeCallbacks(timeRunnable);
        if (preview_Timer != null)
            preview_Timer.cancel();
    }

    /**
     * Receives playback requests from the worker threads in playVideo and applies them on the main
     * thread. What 90 is a p2p channel, 91 is a direct http or rtsp URL, and 92 is a stream served
     * by the native player. murl is cleared first, so an unknown what leaves the video alone.
     */
    private Handler rHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            String url = null;
            murl = null;
            switch (msg.what) {
                case 90: {
                    url = msg.getData().getString("url");
                    String password = msg.getData().getString("password");
                    String[] arrs = url.split("/");
                    String[] opts = arrs[3].split("\\.");
                    if (password != null && !password.equals("")) {
                        ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2], "switch_chan", password);
                    } else {
                        ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2], "switch_chan");
                    }
                    // After the switch request, playback comes from a local server on port 9906
                    // under the same file name.
                    murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];

                    break;
                }
                case 91:
                    url = msg.getData().getString("url");
                    murl = url;

                    System.out.println("#################### gplayer called ####################");
                    break;
                case 92:
                    url = msg.getData().getString("url");
                    murl = url;

                    System.out.println("#################### gplayer called ####################");
                    break;
            }
            // Pausing before the new path is set makes the view drop the old stream before
            // starting the new one.
            if (murl != null) {
                myVideoView.pause();
                myVideoView.setVideoPath(murl);
                myVideoView.start();
            }
        }
    };

    /**
     * Fills the info banner with the channel number and title held by tv, and with the current and
     * next programme titles last parsed by getPreviewCurrent.
     */
    private void showLayerText() {
        MarqueeTextView channelView = (MarqueeTextView) findViewById(R.id.text6);
        MarqueeTextView currentView = (MarqueeTextView) findViewById(R.id.text2);
        MarqueeTextView nextView = (MarqueeTextView) findViewById(R.id.text7);

        // The number is zero-padded to three digits, matching the list ids.
        channelView.setText(String.format("%03d", ValidateActivity.tv.iid) + "  " + ValidateActivity.tv.ttile);
        currentView.setText(preview_current);
        nextView.setText(preview_next);
    }

    /**
     * Maps Calendar's DAY_OF_WEEK value, with 1 for Sunday through 7 for Saturday, to the weekday
     * character shown after the prefix. Any other value returns null.
     */
    private String week(int w) {
        String dayName = null;
        switch (w){
            case 1:
                dayName="天";
                break;
            case 2:
                dayName="一";
                break;
            case 3:
                dayName="二";
                break;
            case 4:
                dayName="三";
                break;
            case 5:
                dayName="四";
                break;
            case 6:
                dayName="五";
                break;
            case 7:
                dayName="六";
                break;
        }
        return dayName;
    }

    /**
     * Besides hiding the list, this stops the guide refresh timer started by scrollPreview. The
     * field is nulled so later calls do not cancel it again.
     */
    public void mLayoutGone() {
        myListLayout.setVisibility(View.GONE);
        myListLayout.clearFocus();
        if (preview_Timer != null) {
            preview_Timer.cancel();
            preview_Timer = null;
        }

    }


    private Handler timeHandler;

    private Runnable timeRunnable;

    /**
     * Entry point for channel changes from keys, typed numbers and list clicks. It computes the
     * channel's encoded URL the same way playVideo does when a password is set. If that equals the
     * URL already playing, nothing reloads. Otherwise the video stops and playVideo runs 200 ms
     * later on a daemon timer. Each call cancels the previous pending timer, so several presses
     * within 200 ms end in one switch to the last channel.
     */
    public void timeVideo(final String id) {

        int mid = Integer.parseInt(id);
        String new_url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid), ValidateActivity.tv.urlpassword);

        if (url != null && url.equals(new_url)) {
            up_down_index = -1;
        } else {
            // Only a view that is still playing is stopped here; playVideo tears down the previous
            // stream by its scheme.
            if (myVideoView != null && myVideoView.isPlaying()) {
                myVideoView.stopPlayback();
                myVideoView.pause();
            }
            if (pTimer != null) {
                pTimer.cancel();
                pTimer = null;
            }
            final Timer timer = new Timer(true);
            pTimer = timer;
            pTimerTask = new TimerTask() {
                @Override
                public void run() {
                    playVideo(id);
                    // Only its own timer: pTimer may already be the timer of a newer press.
                    timer.cancel();
                    if (pTimer == timer)
                        pTimer = null;
                    up_down_index = -1;
                }
            };
            // The first run comes after 200 ms. The 100 s period never fires again, because the
            // task cancels its own timer after the first run.
            timer.schedule(pTimerTask, 200, 100 * 1000);
            // The banner is refreshed after 500 ms so the guide titles set by the caller are
            // shown. The Handler belongs to the calling thread, which for every shown caller is
            // the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLayerText();
                }
            },500);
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
     * Starts channel id. It saves the id for the next launch, tears down the previous stream
     * according to the old URL's scheme, then builds the new URL and hands it to the path for its
     * scheme. It runs on the switch timer thread when called through timeVideo and on the main
     * thread from onCreate, so all view work goes through runOnUiThread or rHandler.
     */
    public void playVideo(final String id) {
        SharedPreferences settings = getSharedPreferences("myconfig123", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously, so the saved id is on disk before playback starts.
        editor.putString("current_id", id);
        editor.commit();

        p2pId = id;

        // A native load is still running because the port is not known yet. If it is already being
        // torn down, this call gives up; otherwise the catalog is asked to exit the native player.
        if (gplayer_thread_started && gplayer_port < 0) {
            if (gplayer_exiting)
                return;
            ValidateActivity.tv.mediaplayerexit();
        }

        // The old URL decides the teardown. A p2p stream needs none here, http and rtsp only stop
        // the view, and the native-player schemes also unload an idle loaded player, meaning not
        // started with a port above zero.
        if (url != null && !url.startsWith("p2p://")) {
            if (url.startsWith("http://") || url.startsWith("rtsp://")) {
                if (myVideoView != null && myVideoView.isPlaying()) {
                    runOnUiThread(stopVideoView);
                }
            } else if (url.startsWith("rtmp://") ||
                    url.startsWith("udp://") ||
                    url.startsWith("mms://")) {
                if (!gplayer_thread_started && gplayer_port > 0) {
                    ValidateActivity.tv.mediaplayerunload();
                }
                if (myVideoView != null) {
                    runOnUiThread(stopVideoView);
                }
            }
        }

        int mid = Integer.parseInt(id);

        // A usable password must be non-null, non-empty and not the literal text "null". Without
        // one, a fixed local http URL is used, which then takes the http branch below.
        if (ValidateActivity.tv.urlpassword != null&&!ValidateActivity.tv.urlpassword.equals("null")&&ValidateActivity.tv.urlpassword.length()>0) {
            url = ValidateActivity.tv.j2(ValidateActivity.tv.getVideoUrl(mid), ValidateActivity.tv.urlpassword);
        } else {
            url = "http://127.0.0.1/";
        }

        System.out.println("=====mediaplayerurl:=====" + url);

        if (url != null) {
            // Each branch posts from a new thread and removes any queued message of the same kind
            // first, so only the newest request of that kind waits in rHandler.
            if (url.startsWith("p2p://")) {
                new Thread(new Runnable() {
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
                // Leaving for an http or rtsp stream while a native load is still running asks the
                // native player to exit.
                if (gplayer_thread_started && gplayer_port < 0) {
                    ValidateActivity.tv.mediaplayerexit();
                }

                new Thread(new Runnable() {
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
            } else if (url.startsWith("rtmp://") ||
                    url.startsWith("udp://") ||
                    url.startsWith("mms://")) {
                new Thread(new Runnable() {
                    public void run() {
                        // Only one load may run at a time. The check and the setting of the
                        // flags below are one step under the activity's lock, so a second thread
                        // waits here until this one has set them. gplayer_thread_started is true
                        // from there until the load finishes or fails. gplayer_exiting is true
                        // while a previous load is being torn down, so a playVideo call during
                        // that wait returns early instead of starting another teardown.
                        synchronized (VideoActivity.this) {
                            if (gplayer_thread_started && gplayer_port < 0) {
                                if (gplayer_exiting)
                                    return;
                                // Tears down a running load: unload, wait two seconds, then exit
                                // and poll for up to ten seconds until the running load clears its
                                // started flag.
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
                            } else {
                                // A loaded but idle player is unloaded, then one second is left
                                // for it to release. If a load is started and already has its
                                // port, this thread leaves it alone and returns. With nothing
                                // loaded, it goes straight on.
                                if (!gplayer_thread_started && gplayer_port > 0) {
                                    ValidateActivity.tv.mediaplayerunload();
                                    ValidateActivity.tv.sleep(1000);
                                } else {
                                    if (gplayer_thread_started)
                                        return;
                                }
                            }

                            gplayer_exiting = false;
                            gplayer_thread_started = true;
                            gplayer_port = -1;
                        }
                        // The load runs outside the lock, so a newer playVideo can take the lock
                        // and see this load as running. The returned port is negative on failure.
                        gplayer_port = ValidateActivity.tv.mediaplayerload(url, 1);
                        System.out.println("#################### port: " + gplayer_port);

                        // On failure the started flag is cleared and nothing is played.
                        if (gplayer_port < 0) {
                            gplayer_thread_started = false ;
                            return;
                        }

                        // write a playlist pointing at the local stream port
                        FileOutputStream outStream = null;
                        try {
                            outStream = openFileOutput("playlist.m3u8", Activity.MODE_WORLD_READABLE);
                            String text = "#EXTM3U\n" +
                                    "#EXT-X-TARGETDURATION:1\n" +
                                    "#EXT-X-VERSION:2\n" +
                                    "#EXT-X-DISCONTINUITY\n" +
                                    "#EXTINF:10,\n" +
                                    "http://127.0.0.1:" + gplayer_port + "/" + "video.ts" + "\n" +
                                    "#EXT-X-ENDLIST\n";
                            try {
                                outStream.write(text.getBytes());
                                outStream.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    outStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        }

                        // This local murl is the playlist path; rHandler copies the chosen path
                        // into the field.
                        String murl = getFilesDir() + "/" + "playlist.m3u8";


                        Message msg = new Message();
                        Bundle data = new Bundle();
                        // On an AML8726 CPU or for udp, the view plays the playlist file;
                        // otherwise it plays video.ts from a fixed local port 8084.
                        if (ValidateActivity.tv.getCpuName().equals("AML8726")||url.startsWith("udp://")) {
                            data.putString("url", murl);
                        }
                        else {
                            data.putString("url", "http://127.0.0.1:8084" + "/" + "video.ts");
                        }
                        msg.setData(data);
                        msg.what = 92;
                        if (rHandler.hasMessages(92)) {
                            rHandler.removeMessages(92);
                        }
                        rHandler.sendMessage(msg);
                        // Clearing the flag after posting leaves the player loaded and idle with a
                        // positive port. The next playVideo call for a native scheme therefore
                        // unloads it first.
                        gplayer_thread_started = false;
                    }
                }).start();
            }
        }
    }


    /**
     * Any finger lift opens the channel list when it is hidden. The event still reaches the views
     * through super.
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
     * Only key-down events are handled; key-up and repeats go straight to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // 获取keyCode所对应的数字
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                if (!myListLayout.isShown()) {
                    myTimerHandler.removeCallbacks(myTimerRunnable3);
                    myTimerHandler.postDelayed(myTimerRunnable3, 2000);

                    if (upDownLayout.isShown()) {
                        upDownLayout.setVisibility(View.GONE);
                        upDownLayout.clearFocus();
                    }

                    keyCodeAdd = Integer.parseInt(myStrkeyCode.append(keyCode - KeyEvent.KEYCODE_0).toString());
                    // An id the catalog does not know clears the entry, cancels the pending commit
                    // and consumes the key.
                    if (!ValidateActivity.tv.existVideoId(keyCodeAdd) || keyCodeAdd<0) {
                        Toast.makeText(this, "没有该序号", Toast.LENGTH_SHORT).show();
                        myNumView.setText("");
                        myStrkeyCode.delete(0, myStrkeyCode.length());

                        myTimerHandler.removeCallbacks(myTimerRunnable3);
                        myNumLayout.setVisibility(View.GONE);
                        myNumLayout.clearFocus();
                        return true;
                    } else {
                        myNumView.setText("输入序号：" + keyCodeAdd);

                        myNumLayout.setVisibility(View.VISIBLE);
                        myNumLayout.requestFocus();
                    }
                }
            }
            switch (keyCode) {
                // Back closes the innermost layer first: the list, then the number entry, then the
                // up/down banner. Only when none is shown does it ask to leave.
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
                                .setTitle("退出直播？")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // On confirm, the status runnable is stopped, the native
                                        // player is unloaded, the catalog's exit URL is called
                                        // when set, and this and the stacked activities are
                                        // finished.
                                        mHandler.removeCallbacksAndMessages(null);
                                        ValidateActivity.tv.mediaplayerunload();
                                        if (ValidateActivity.tv.exit_url != null) {
                                            ValidateActivity.tv.sendServerCmd(ValidateActivity.tv.exit_url);
                                        }
                                        VideoActivity.this.finish();
                                        ActivityStack.finish();
                                    }
                                })
                                .setNegativeButton("取消",
                                        null)
                                .show();
                    }
                    break;
                // With the list open, Up only restarts the 30 s timeout; super then moves the
                // selection. Otherwise it steps to the previous channel and shows the banner for
                // two seconds.
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(myTimerRunnable1);
                        myTimerHandler.postDelayed(myTimerRunnable1, 30000);
                        myListView.requestFocus();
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
                        // The step starts from the catalog position of tv.iid rather than from the
                        // last picked index. At position 0 of 50 channels, it wraps to 49.
                        up_down_index = ValidateActivity.tv.getVideoNum(ValidateActivity.tv.iid);
                        up_down_index--;
                        if (up_down_index < 0)
                            up_down_index = myDataList.size() - 1;
                        Log.i("MYTAG index:", up_down_index + "");
                        myListView.setSelection(up_down_index);
                        String id = myDataList.get(up_down_index).get("ItemId").toString();
                        String title = myDataList.get(up_down_index).get("ItemTitle").toString();
                        upDownView.setText(id + "  " + title);

                        upDownLayout.setVisibility(View.VISIBLE);
                        upDownLayout.requestFocus();
                        // The guide titles are loaded before timeVideo so its delayed banner
                        // refresh shows the new channel.
                        getPreviewCurrentById(id);
                        timeVideo(id);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(myTimerRunnable1);
                        myTimerHandler.postDelayed(myTimerRunnable1, 30000);
                        myListView.requestFocus();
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
                        // Down wraps the other way: from position 49 of 50 channels it goes to 0.
                        up_down_index = ValidateActivity.tv.getVideoNum(ValidateActivity.tv.iid);
                        up_down_index++;
                        if (up_down_index >= myDataList.size())
                            up_down_index = 0;
                        Log.i("MYTAG index:", up_down_index + "");
                        Log.i("MYTAG page:", myPageCurrent + "");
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
                // With the list open, Left moves to the previous category, wrapping from 0 to
                // type_max - 1; with four categories 0 becomes 3. The list rebuilds only when
                // there is more than one category, and the key then still reaches super. Otherwise
                // Left lowers the music volume by one step, never below zero, showing the system
                // volume UI.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(myTimerRunnable1);
                        myTimerHandler.postDelayed(myTimerRunnable1, 30000);
                        if (type_index > 0)
                            type_index--;
                        else
                            type_index = type_max - 1;
                        if (type_max > 1) {
                            pageViewType(type_index);
                            myListView.requestFocus();
                            myListView.setSelection(0);
                        }
                    } else {
                        AudioManager mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        int currentVolume = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
                        //设置当前音量
                        currentVolume--;
                        if (currentVolume < 0)
                            currentVolume = 0;
                        mAm.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                    }
                    break;
                // Right moves to the next category, wrapping to 0, and consumes the key. With the
                // list closed, it raises the volume by one step up to the stream maximum.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(myTimerRunnable1);
                        myTimerHandler.postDelayed(myTimerRunnable1, 30000);
                        if (type_index < type_max - 1)
                            type_index++;
                        else
                            type_index = 0;
                        if (type_max > 1) {
                            pageViewType(type_index);
                            myListView.requestFocus();
                            myListView.setSelection(0);
                        }
                        return true;
                    } else {
                        AudioManager mAm1 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        int maxVolume = mAm1.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int currentVolume1 = mAm1.getStreamVolume(AudioManager.STREAM_MUSIC);
                        //设置当前音量
                        currentVolume1++;
                        if (currentVolume1 > maxVolume)
                            currentVolume1 = maxVolume;
                        mAm1.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume1, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                    }
                    break;
                // Centre or Enter cancels a typed number and the banner. If the list is closed, it
                // opens the full list with the saved channel selected and consumes the key; if the
                // list is open, the key goes to super, which triggers the item click.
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
                    if (!myListLayout.isShown()) {
                        myTimerHandler.removeCallbacks(myTimerRunnable1);
                        myTimerHandler.postDelayed(myTimerRunnable1, 30000);
                        String currentId = getSharedPreferences("myconfig123", MODE_PRIVATE).getString("current_id", "0");
                        int index = ValidateActivity.tv.getVideoNum(Integer.parseInt(currentId));
                        pageView();
                        myListLayout.setVisibility(View.VISIBLE);
                        myListLayout.requestFocus();
                        myListView.setSelection(index);
                        return true;
                    }
                    break;
            }

        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Shows the "all channels" view using category 0's name. Every row of myDataList goes into the
     * adapter; myPageCurrent appears only in the log line.
     */
    private void pageView() {
        final TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
        listTitle.setText(ValidateActivity.tv.typeNameGet(0));

        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        System.out.println("#################### pageView : " + myPageCurrent + "####################");
        for (int i = 0; i < myDataList.size(); i++) {
            if (i <= myDataList.size() - 1) {
                list.add(myDataList.get(i));
            }

        }
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.listitem,
                new String[]{"ItemView", "ItemId", "ItemTitle"}, new int[]{R.id.ItemView, R.id.ItemId, R.id.ItemTitle});

        myListView.setAdapter(adapter);
        // SimpleAdapter has no default binding for a Bitmap, so icons are set here. Returning
        // false for other pairs lets SimpleAdapter bind the text fields itself.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View arg0, Object arg1, String arg2) {
                if (arg0 instanceof ImageView & arg1 instanceof Bitmap) {
                    ImageView imageView = (ImageView) arg0;
                    Bitmap bitmap = (Bitmap) arg1;
                    imageView.setImageBitmap(bitmap);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Rows are kept when their comma-separated type text holds the category id as a whole entry.
     * For example, id "1" matches "1" and "2,1" but not "12". Icons are decoded again on every
     * call.
     */
    private void pageViewType(int type) {
        if (type == 0) {
            pageView();
            return;
        }

        final TextView listTitle = (TextView) findViewById(R.id.textView_list_title);
        listTitle.setText(ValidateActivity.tv.typeNameGet(type));

        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        // Walks the catalog rather than myDataList, so filtered rows get freshly built maps.
        int size = ValidateActivity.tv.urlSize();
        for (int i = 0; size > i; i++) {
            if (("," + ValidateActivity.tv.typeGet(i) + ",").indexOf("," + ValidateActivity.tv.typeIdGet(type) + ",") < 0)
                continue;

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemView", BitmapFactory.decodeFile(getFilesDir() + "/../temp/icon/" + ValidateActivity.tv.imageGet(i)));
            map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
            map.put("ItemId", String.format("%03d", ValidateActivity.tv.idGet(i)));
            list.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.listitem,
                new String[]{"ItemView", "ItemId", "ItemTitle"}, new int[]{R.id.ItemView, R.id.ItemId, R.id.ItemTitle});
        myListView.setAdapter(adapter);
        adapter.setViewBinder(new SimpleAdapter.ViewBinder(){

            @Override
            public boolean setViewValue(View arg0, Object arg1, String arg2) {
                if (arg0 instanceof ImageView & arg1 instanceof Bitmap) {
                    ImageView imageView = (ImageView) arg0;
                    Bitmap bitmap = (Bitmap)arg1;
                    imageView.setImageBitmap(bitmap);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Shows the guide for the highlighted channel. It cancels the previous channel's refresh
     * timer, works out the page holding the programme on air, then posts the guide every three
     * seconds. The first post comes at once, and each post renders the next page. The timer thread
     * reaches the views only through preview_Handler.
     */
    private void scrollPreview(String id) {
        if (preview_Timer != null) {
            preview_Timer.cancel();
            preview_Timer = null;
        }


        String temp = "";
        int mid = Integer.parseInt(id);

        // 获取预告
        List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
        if (infos == null)
            temp = "tip#暂无EPG数据";
        else {
            for (PreviewInfo info : infos) {
                temp += info.getTime() + "#" + info.getName() + "|";
            }
        }
        // The final copy lets the timer task capture the built string.
        final String preview = temp;
        // An empty guide list leaves the string empty, so no timer starts and the old guide list
        // stays on screen.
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
            preview_Timer.schedule(preview_TimerTask, 0, 3 * 1000);
        }
    }

    /**
     * Same guide string as scrollPreview, but only updates the current and next titles, with no
     * list refresh.
     */
    private void getPreviewCurrentById(String id) {
        String preview = "";
        int mid = Integer.parseInt(id);

        // 获取预告
        List<PreviewInfo> infos = ValidateActivity.preIns.getResult(mid);
        if (infos == null)
            preview = "tip#暂无EPG数据";
        else {
            for (PreviewInfo info : infos) {
                preview += info.getTime() + "#" + info.getName() + "|";
            }
        }
        getPreviewCurrent(preview);
    }

    /**
     * Counts the entries whose start time is at or before the current hour and minute, assuming
     * they are in time order. The programme on air is entry count - 1, and preview_page becomes
     * the page of twelve that holds it. For a count of 13: 13 / 12 = 1, plus 1 for the remainder,
     * minus 1 gives page 1, which covers entries 12 to 23. A count of 0 gives page -1.
     */
    private void getPreviewCurrent(String preview) {
        Calendar c = Calendar.getInstance();

        int nhour = c.get(Calendar.HOUR_OF_DAY);
        int nminute = c.get(Calendar.MINUTE);

        // Only null or the text "null" returns early. An empty string splits into one empty entry,
        // which the loop skips, and the titles are then left unchanged.
        if (preview == null || preview.equals("null")) {
            return;
        }

        String[] previews = preview.split("\\|");


        // count the entries that have already started
        int index = 0;
        for (int ii = 0; ii < previews.length; ii++) {
            if (previews[ii] == null || previews[ii].equals(""))
                continue;
            String[] items = previews[ii].split("#");
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("PreviewTime", items[0]);
            String[] times = items[0].split(":");
            // An entry whose time has no colon, such as the no-data tip, sets placeholder titles
            // and page 0 and stops parsing.
            if(times.length<2){
                preview_current="无EPG的提示";
                preview_next="无EPG的提示";
                preview_page=0;
                return;
            }

            // Both time parts must be numeric, or parseInt throws.
            int hour = Integer.parseInt(times[0]);
            int minute = Integer.parseInt(times[1]);
            if (hour < nhour) {
                index++;
            } else if (hour == nhour&&minute<=nminute) {
                index++;
            }

            preview_page = index / 12;
            preview_page += (index % 12 > 0 ? 1 : 0);
            preview_page--;
        }

        // The programme on air is the last started entry; before the first one starts, the first
        // entry stands in for it.
        String[] items = previews[index > 0 ? index - 1 : 0].split("#");

        // An entry without a name part leaves the previous title in place.
        if(items.length>=2)
            preview_current = items[1];

        // The next programme is the entry after it; once all have started, the first one.
        if(previews.length<=index)
            index=0;

        String[] items_next = previews[index].split("#");
        if(items_next.length>=2)
            preview_next=items_next[1];
    }

    /**
     * Runs previewView on the main thread for each tick of scrollPreview's timer.
     */
    private Handler preview_Handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    String preview = msg.getData().getString("preview");
                    previewView(preview);
                    break;
                }
            }
        }
    };

    /**
     * Shows the guide from the first entry of preview_page to the end of the list, then moves
     * preview_page on by one so the next tick starts a page later. Entries without a name part are
     * skipped. An entry whose time has no colon is shown with a blank time and not counted.
     */
    private void previewView(String preview) {
        Calendar c = Calendar.getInstance();

        int nhour = c.get(Calendar.HOUR_OF_DAY);
        int nminute = c.get(Calendar.MINUTE);

        String[] previews = preview.split("\\|");

        if (previews.length > 0) {

            // Pages of twelve, rounded up: 30 entries give 2 full pages plus 1 partial page, so 3
            // in total.
            int preview_page_total = previews.length / 12;
            preview_page_total += (previews.length % 12 > 0 ? 1 : 0);


            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            // Ends as the row position, within the shown slice, of the last entry that has already
            // started, or -1 when none has. The adapter is given this position as its current
            // index.
            int index = -1;
            // A page of -1 makes the start -12; the negative indexes are skipped, so the whole
            // guide is shown.
            for (int ii = preview_page * 12; ii < previews.length; ii++) {
                if (ii < 0)
                    continue;
                String[] items = previews[ii].split("#");
                HashMap<String, Object> map = new HashMap<String, Object>();
                if(items.length>=2){
                    String[] times = items[0].split(":");
                    if(times.length>=2) {
                        map.put("PreviewTime", items[0]);
                        int hour = Integer.parseInt(times[0]);
                        int minute = Integer.parseInt(times[1]);
                        if (hour < nhour) {
                            index++;

                        } else if (hour == nhour && minute <= nminute) {
                            index++;

                        }
                    }else{
                        map.put("PreviewTime", "");
                    }
                    map.put("PreviewText", items[1]);
                    list.add(map);
                }
            }
            // With 3 pages, page 2 advances to 3 and wraps to 0.
            preview_page++;
            if (preview_page >= preview_page_total)
                preview_page = 0;


            MySimpleAdapter adapter = new MySimpleAdapter(this, list, R.layout.pre_listitem,
                    new String[]{"PreviewTime", "PreviewText"}, new int[]{R.id.PreviewTime, R.id.PreviewText});
            System.out.println("time:" + nhour + ":" + nminute);
            System.out.println(index);
            adapter.setCurrentIndex(index);
            pre_ListView.setAdapter(adapter);
        }

    }

    /**
     * Opens the channel list if it is hidden, selecting the row stored under the "index"
     * preference, and starts the 30 s auto-close. Returns true only when it opened the list.
     */
    public boolean showListView() {
        if (!myListLayout.isShown()) {
            myTimerHandler.removeCallbacks(myTimerRunnable1);
            myTimerHandler.postDelayed(myTimerRunnable1, 30000);

            String val = getSharedPreferences("myconfig123", MODE_PRIVATE).getString("page", "0");
            myPageCurrent = Integer.parseInt(val);

            String inx = getSharedPreferences("myconfig123", MODE_PRIVATE).getString("index", "0");
            int index = Integer.parseInt(inx);
            pageView();
            myListView.setFocusable(true);
            myListLayout.setVisibility(View.VISIBLE);
            myListLayout.requestFocus();
            myListView.requestFocus();
            myListView.setSelection(index);
            System.out.println("#################### " + index + " ####################");
            if (ValidateActivity.screenWidth <= 800 && ValidateActivity.screenHeight <= 600) {
                // On small screens this height call is given screenHeight - 80, for example 496 on
                // a 576-pixel screen.
                FixStyle.setListViewHeightBasedOnChildren(myListView, ValidateActivity.screenHeight - 80);
            }

            return true;
        }
        return false;
    }

    /**
     * Steps the page back with a 5 s auto-close. Pages hold ten rows, rounded up, so 25 rows give
     * 3 pages and page 0 wraps to page 2. The list is then rebuilt through pageView.
     */
    public void leftListView() {
        if (myListLayout.isShown()) {
            myTimerHandler.removeCallbacks(myTimerRunnable1);
            myTimerHandler.postDelayed(myTimerRunnable1, 5000);

            int total = myDataList.size() / 10;
            total += (myDataList.size() % 10 == 0 ? 0 : 1);

            if (myPageCurrent > 0) {
                myPageCurrent--;
                pageView();
            } else {
                myPageCurrent = total - 1;
                pageView();
            }
        }
    }

    /**
     * Steps the page forward the same way; with 3 pages, page 2 wraps to page 0.
     */
    public void rightListView() {
        if (myListLayout.isShown()) {
            myTimerHandler.removeCallbacks(myTimerRunnable1);
            myTimerHandler.postDelayed(myTimerRunnable1, 5000);

            int total = myDataList.size() / 10;
            total += (myDataList.size() % 10 == 0 ? 0 : 1);

            if (myPageCurrent + 1 < total) {
                myPageCurrent++;
                pageView();
            } else {
                myPageCurrent = 0;
                pageView();
            }
        }
    }

    /**
     * Replaces the guide list with an empty one.
     */
    private void previewClear() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        MySimpleAdapter adapter = new MySimpleAdapter(this, list, R.layout.pre_listitem,
                new String[]{"PreviewTime", "PreviewText"}, new int[]{R.id.PreviewTime, R.id.PreviewText});
        pre_ListView.setAdapter(adapter);
    }

    /**
     * Item id 0 opens settings and item id 1 opens the upgrade screen; onOptionsItemSelected
     * dispatches on these ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "设置").setIcon(R.drawable.setting);
        menu.add(0, 1, 1, "升级").setIcon(R.drawable.update2);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                setupActivity();
                break;
            case 1:
                updateActivity();
                break;
            default:
                break;
        }
        // Every selection is reported as handled, including unknown ids.
        return true;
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
