/*
 * Shows a full-screen player for a paged list of channels and switches channels from list taps,
 * typed channel numbers, up/down keys and the saved position at startup. Every switch goes through
 * timeVideo, which waits 100 ms on a timer and then calls playVideo. playVideo saves the page,
 * stops the old stream, and picks a path by URL scheme. A background thread then posts a message,
 * and rHandler gives the video view its new path on the main thread. The page and row persist in
 * the "myconfig123" preferences. Two repeating runnables drive the loading overlay, player reopen
 * and a status report to the server.
 */
package org.fensano.steven;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VideoNoActivity extends Activity{

	private final String myTag = "MYTAG";
	private VideoView myVideoView = null;
	/**
	 * One map per channel with keys ItemTitle and ItemId. ItemId is the 1-based position padded to
	 * three digits, so position 0 gives "001". Other methods parse it back with Integer.parseInt
	 * and subtract 1 to get the index into ValidateActivity.tv.
	 */
	private ArrayList<HashMap<String, String>> myDataList = null;
	/**
	 * Zero-based page of ten rows; the row r shown on page p is myDataList index p * 10 + r.
	 */
	private int myPageCurrent = 0;
	private int myIndexCurrent = 0;
	private TextView pageNumView = null;
	private TextView pageAllView = null;
	private TextView leftDayView = null;
	private MyListView myListView = null;
	private LinearLayout myListLayout = null;
	private TextView myNumView = null;
	private LinearLayout myNumLayout = null;
	private TextView upDownView = null;
	private LinearLayout upDownLayout = null;
	private Button buttonleft;
	private Button buttonright;
	private Button buttonv;
	
	private Handler myTimerHandler = null;
	private Runnable myTimerRunnable1 = null;
	private Runnable myTimerRunnable2 = null;
	private Runnable myTimerRunnable3 = null;
	
	/**
	 * Digits typed on the remote while the list is hidden; keyCodeAdd holds their parsed value as
	 * a 1-based channel number.
	 */
	private StringBuffer myStrkeyCode = null;
	private int keyCodeAdd = 0;
	private Runnable mRunnable = null;
	private Handler mHandler = null;
	
	private Runnable checkRunRunnable = null;
	private Handler checkRunHandler = null;
	
	/**
	 * These three flags and gplayer_port coordinate the rtmp/udp/mms load threads in playVideo.
	 * Started with a port of -1 means a load call is under way; exiting is set while that load is
	 * being torn down.
	 */
	private boolean gplayer_thread_started = false;
	private boolean gplayer_playing = false;
	private boolean gplayer_exiting = false;
	private int gplayer_port = -1;
	/**
	 * Path last handed to the video view by rHandler; mRunnable reuses it when a reopen is
	 * requested.
	 */
	private String murl = null;
	
	/**
	 * Address computed by playVideo for the current channel; timeVideo compares the newly selected
	 * channel's address with it to skip a reselect.
	 */
	private String url = null;
	private String urlName = null;
	private String p2pId = null;
	private String p2pName = null;
	/**
	 * Pending switch timer from timeVideo, cancelled when a newer selection arrives before it
	 * fires.
	 */
	private Timer pTimer = null;
	private TimerTask pTimerTask = null;
	/**
	 * Row targeted by the last up/down channel key, reset to -1 once the switch runs or the
	 * channel is unchanged.
	 */
	private int up_down_index = -1;
	private boolean showLayer = false;
	private boolean isv3v2 = false;
	/**
	 * Together with waitingMsg, this forms the busy gate in rHandler that spaces out path changes
	 * on the video view.
	 */
	private boolean videoViewLoading = false;
	private Message waitingMsg = null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.videono);

    	
    	// Registers the activity so ActivityStack.finish in the exit dialog can close it;
    	// onDestroy removes it again.
    	ActivityStack.add(this);
    	
		myStrkeyCode = new StringBuffer();
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        myVideoView = (VideoView) findViewById(R.id.videoView);
        
    	// With 25 channels this builds ids "001" to "025" in the order ValidateActivity.tv reports
    	// them.
    	myDataList = new ArrayList<HashMap<String, String>>();
    	int size = ValidateActivity.tv.urlSize();
    	for (int i=0; i < size; i++) {
    		HashMap<String, String> map = new HashMap<String, String>();
    		map.put("ItemTitle", ValidateActivity.tv.nameGet(i));
    		map.put("ItemId", String.format("%03d", i + 1));
    		myDataList.add(map);
    	}
    	    	
    	myListView = (MyListView) findViewById(R.id.listView);
		OnItemClickListener ItemClickListener 
	      = new OnItemClickListener() {
		// arg2 is the row within the current page, 0 to 9, because pageView gives the list only
		// one page's items. That row is saved as "index"; the page itself is saved later by
		// playVideo.
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			
			SharedPreferences settings1 
			= getSharedPreferences("myconfig123", MODE_PRIVATE);
			Editor editor1 = settings1.edit(); 
			editor1.putString("index", 
					String.valueOf(arg2));
			editor1.commit();
			
			HashMap<?, ?> map = (HashMap<?, ?>) myListView.getItemAtPosition(arg2);
			String id = (String) map.get("ItemId");
			timeVideo(id);
			myListLayout.setVisibility(View.GONE);
			myListLayout.clearFocus();
		}
    	};

		myListView.setOnItemClickListener(ItemClickListener);
		myListView.setTextFilterEnabled(true);

		SharedPreferences settings 
		  = getSharedPreferences("myconfig123", MODE_PRIVATE);
		int leftdaysshow = settings.getInt("leftdaysshow", 0);
        // leftDayView is looked up only when the flag is nonzero, so it stays null otherwise.
        if(leftdaysshow != 0) {
        	leftDayView = (TextView) findViewById(R.id.textView1);
		    String leftdays = settings.getString("leftdays", "0");
		    leftDayView.setText("剩余" + leftdays + "天");
        }
        
		pageNumView = (TextView) findViewById(R.id.textView2);
		TextView pageLine = (TextView) findViewById(R.id.textView3);
		pageLine.setText("/");
        pageAllView = (TextView) findViewById(R.id.textView4);
        
        myListLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		Resources resource = getResources();
		Drawable listdrawable = resource.getDrawable(R.drawable.list_bg);
		myListLayout.setBackgroundDrawable(listdrawable);
		
		myNumView = (TextView) findViewById(R.id.numView);
		myNumLayout = (LinearLayout) findViewById(R.id.numLayout);
		
		upDownView = (TextView) findViewById(R.id.updownView);
		upDownLayout = (LinearLayout) findViewById(R.id.updownLayout);
		
		buttonv = (Button) findViewById(R.id.buttonv);
		// The on-screen buttons are not focusable, so remote navigation stays on the list.
		buttonv.setFocusable(false);
		buttonv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isv3v2) {
					myVideoView.v3_v2(true);
					buttonv.setText("2D");
					isv3v2 = true;
				}
				else {
					myVideoView.v3_v2(false);
					buttonv.setText("3D");
					isv3v2 = false;
				}
			}
		});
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
		
		// Each show action removes and then reposts the matching runnable, so repeated input
		// restarts its delay instead of stacking timers.
		myTimerHandler = new Handler();
		
		// hides the channel list after a period without input
		myTimerRunnable1 = new Runnable() {
			
			@Override
			public void run() {
				if(myListLayout.isShown()) {
					myListLayout.setVisibility(View.GONE);
					myListLayout.clearFocus();
				}
			}
		};
		
		// hides the up/down channel banner
		myTimerRunnable2 = new Runnable() {
			
			@Override
			public void run() {
				if(upDownLayout.isShown()) {
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
				}
			}
		};
		
		// switches to the channel number typed on the remote
		myTimerRunnable3 = new Runnable() {
			@Override
			public void run() {
				if(myNumLayout.isShown()) {
				
					// Turns the typed number into a page and row. For example, 23 gives page 22 /
					// 10 = 2 and row 23 % 10 - 1 = 2, which is item 22, "023". For 20, the row is
					// -1 and becomes 9 on page 19 / 10 = 1, which is item 19.
					myPageCurrent = (keyCodeAdd - 1) / 10;
					int index = (keyCodeAdd % 10) - 1;
					if(index < 0) {
						index = 9;
					}
					pageView();
					myListView.setSelection(index);
					
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
					// keyCodeAdd was range-checked in dispatchKeyEvent. Every path that zeroes it
					// also hides myNumLayout, so the isShown check above keeps this lookup in
					// range.
					HashMap<?, ?> map = (HashMap<?, ?>) myDataList.get(keyCodeAdd - 1);
					String id = (String) map.get("ItemId");
					timeVideo(id);
					
					SharedPreferences settings 
					  = getSharedPreferences("myconfig123", MODE_PRIVATE);
					  Editor editor = settings.edit(); 
					  editor.putString("index", String.valueOf(index));
					  editor.commit();
				}
			}
		};
		
		final LinearLayout layout = (LinearLayout) findViewById (R.id.progressBar);
		AbsoluteLayout.LayoutParams p =  (AbsoluteLayout.LayoutParams)layout.getLayoutParams();
		int w = p.width;
		int h = p.height;
		// Centres the loading overlay: on a 1280-wide screen, a 400-wide overlay gets x = 640 -
		// 200 = 440.
		p.x = ValidateActivity.screenWidth / 2 - w / 2;
		p.y = ValidateActivity.screenHeight / 2 - h / 2;
		layout.setLayoutParams(p);
		
		AbsoluteLayout.LayoutParams pl =  (AbsoluteLayout.LayoutParams)myListLayout.getLayoutParams();
		int wl = pl.width;
		int hl = pl.height;
		Log.i("MYTAG ValidateActivity.screenWidth:", String.valueOf(ValidateActivity.screenWidth) + "#####");
		Log.i("MYTAG ValidateActivity.screenHeight:", String.valueOf(ValidateActivity.screenHeight) + "#####");
    	// On screens up to 800 by 600, the list is pinned to the top-left and clamped to the
    	// screen size. The list then gets (screenHeight - 40) / 30, which is 18 for a height of
    	// 600.
    	if(ValidateActivity.screenWidth <= 800 && ValidateActivity.screenHeight <= 600) {
    		pl.x = 0;
    		pl.y = 0;
    		if(ValidateActivity.screenWidth > wl) {
    			pl.width = wl;
    		}
    		else  {
    			pl.width = ValidateActivity.screenWidth; 
    		}
    		if(ValidateActivity.screenHeight > hl) {
    			pl.height = hl;
    		}
    		else  {
    			pl.height = ValidateActivity.screenHeight; 
    		}
    
    		myListLayout.setLayoutParams(pl);
    		FixStyle.setListViewHeightBasedOnChildren(myListView,
       			 (ValidateActivity.screenHeight - 40) / 30);
    	}
		
		mHandler = new Handler();
		mRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Runs once a second. While the view plays, the overlay is hidden. Otherwise the
				// overlay shows ValidateActivity.tv.iid + 1 as three digits with the title and
				// three tips.
				if(myVideoView.isPlaying()) {
               	 	layout.setVisibility(View.GONE);
               	} else {
            	    TextView channelView = (TextView)findViewById (R.id.text2);
                    TextView tip0 = (TextView)findViewById (R.id.text3);
                    TextView tip1 = (TextView)findViewById (R.id.text4);
                    TextView tip2 = (TextView)findViewById (R.id.text5);
                    
                    channelView.setText(String.format("%03d", ValidateActivity.tv.iid + 1) + "  " + ValidateActivity.tv.ttile);
                    tip0.setText(ValidateActivity.tips.get(0));
                    tip1.setText(ValidateActivity.tips.get(1));
                    tip2.setText(ValidateActivity.tips.get(2));
                    if (p2pId != null && url.startsWith("p2p://")) {
                    }
                    layout.setVisibility(View.VISIBLE);
           	    }
			
				// A result of 1 reloads the last path given by rHandler into the view.
				int reopen = ValidateActivity.tv.mediaplayerreopen();
				if(reopen == 1) {
					ValidateActivity.tv.sleep(1000);
					myVideoView.pause();
					myVideoView.setVideoPath(murl);
					myVideoView.start();
				}
				mHandler.postDelayed(this, 1000);
			}
		};
		mHandler.postDelayed(mRunnable, 1000);
		
		checkRunHandler = new Handler();
		checkRunRunnable = new Runnable() {
			
			@Override
			public void run() {
				if(p2pId != null) {
					if(url != null) {
						if(ValidateActivity.tv.checkrunurl != null) {
							final String cmd = ValidateActivity.tv.checkrunurl + "&chid=" + p2pId;
							// The report is sent off the main thread.
							new Thread(new Runnable() {
								public void run() {
									ValidateActivity.tv.sendServerCmd(cmd);
									System.out.println("====== checkRunRunnable =======");
								}
							}).start();
						}
					}
				}
				// The runnable reposts itself, so the report repeats every checkruntimes seconds,
				// and at least every second.
				checkRunHandler.postDelayed(checkRunRunnable, Math.max(1, ValidateActivity.tv.checkruntimes) * 1000);
			}
		};
		// The first run uses checkruntimes without the floor, so a value of 0 runs it at once;
		// later runs are clamped inside the runnable.
		checkRunHandler.postDelayed(checkRunRunnable, ValidateActivity.tv.checkruntimes * 1000);
    	
		SharedPreferences settings2
		  = getSharedPreferences("myconfig123", MODE_PRIVATE);
		// The page is only ever stored with String.valueOf, so it parses as a number.
		myPageCurrent = Integer.parseInt(settings2.getString("page", "0"));
		
		pageView();
		
		  String inx = settings.getString("index", "0");
		  int sinx = 0;
		  // A negative saved row is replaced by 0 for the selection only; the raw value still goes
		  // into the position below.
		  if(Integer.parseInt(inx) >= 0) {
			   sinx = Integer.parseInt(inx);
		   }
		  myListView.setSelection(sinx);
		  int index = Integer.parseInt(inx);
		  if(myDataList.size() > 0) {
			  int current = 0;
			  // Restores the last channel. With 25 channels, page 2 and row 3 give 23, which plays
			  // "024". Page 3 and row 0 give 30, past the last index 24, so the first channel
			  // plays instead.
			  if(myPageCurrent * 10 + index > myDataList.size() - 1) {
				  current = 0;
			  }
			   else {
				   current = index + myPageCurrent * 10;
			   }
			  HashMap<?, ?> map = (HashMap<?, ?>) myDataList.get(current);
			  String id = (String) map.get("ItemId");
			  p2pId = id;
        	  playVideo(id);
        	  // A newer server version opens the update screen right after playback starts.
        	  if(ValidateActivity.current_version < ValidateActivity.net_version && 
        			  ValidateActivity.net_version > 0) {
        		  updateActivity();
        	  }
		  }
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
	    ActivityStack.remove(this);
		  
        // After this, the process kills its own background processes and then itself, so no state
        // survives the activity.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.killBackgroundProcesses(getPackageName());
		  
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }
	/**
	 * Collapses rapid selections. The old timer is cancelled and a new one is scheduled, so only
	 * the last selection made within 100 ms reaches playVideo. When the chosen address equals url,
	 * nothing is rescheduled.
	 */
	public void timeVideo(final String id) {
		int mid = Integer.parseInt(id);
	    final String new_url = ValidateActivity.tv.getVideoUrl(mid - 1);
        
	    if(url != null && url.equals(new_url)) {
	    	up_down_index = -1;
	    	return;
	    }
        // This stop runs on the calling thread, which is the main thread for every caller shown.
        if (myVideoView != null && myVideoView.isPlaying()) {
            myVideoView.stopPlayback();
            myVideoView.pause();
        }
        if(pTimer != null) {
        	pTimer.cancel();
        	pTimer = null;
        }
        // start the channel shortly after, on a one-shot timer
        final Timer timer = new Timer(true);
        pTimer = timer;
        pTimerTask = new TimerTask() {
			@Override
			public void run() {
				playVideo(id);
				// Only its own timer: pTimer may already be the timer of a newer selection.
				timer.cancel();
				if (pTimer == timer) {
					pTimer = null;
				}
	        	
	        	up_down_index = -1;
			}
        };
        // The first run comes after 100 ms. The repeat period is never reached because the task
        // cancels its timer on the first run.
        timer.schedule(pTimerTask, 100, 100000);
	}
	
	/** Stops the video view on the main thread; playVideo runs on the switch timer's thread. */
	private final Runnable stopVideoView = new Runnable() {
		public void run() {
			myVideoView.stopPlayback();
			myVideoView.pause();
		}
	};

	public void playVideo(String id) {
		
	    SharedPreferences settings = getSharedPreferences("myconfig123", MODE_PRIVATE);
	    Editor editor = settings.edit(); 
	    // Saves the page before anything else, so the page shown at selection time is what the
	    // up/down keys and startup read back.
	    editor.putString("page", String.valueOf(myPageCurrent));
	    editor.commit();
	    p2pId = id;
	    // When a load is already being exited, this selection is dropped. Otherwise an exit of the
	    // running load is requested.
	    if (gplayer_thread_started && gplayer_port < 0) {
	    	if (gplayer_exiting) {
	    		return;
	    	} else {
                ValidateActivity.tv.mediaplayerexit();
	    	}
	    }
	    // Cleanup depends on the scheme of the previous url. http and rtsp only stop the view.
	    // Other non-p2p schemes also unload the player when no load is running but a port is held.
	    if(url != null && !url.startsWith("p2p://")) {
            if (url.startsWith("http://") || url.startsWith("rtsp://")) {
                if (myVideoView != null && myVideoView.isPlaying()) {
                    runOnUiThread(stopVideoView);
                }
            } else {
                if (!gplayer_thread_started && gplayer_port > 0) {	
                    ValidateActivity.tv.mediaplayerunload();	
                }
                if (myVideoView != null && myVideoView.isPlaying()) {
                    runOnUiThread(stopVideoView);
                }
            }
	    }
        
		int mid = Integer.parseInt(id);
        // A password that is non-empty and not the literal text "null" goes through
        // mediaplayerurl. Otherwise the fixed local http address is used, which then takes the
        // http branch below with message 91.
        if (ValidateActivity.tv.urlpassword != null &&
        		!ValidateActivity.tv.urlpassword.equals("null") && ValidateActivity.tv.urlpassword.length() > 0) {
            url = ValidateActivity.tv.mediaplayerurl(ValidateActivity.tv.getVideoUrl(mid - 1), ValidateActivity.tv.urlpassword);
		} else {
            url = "http://127.0.0.1:8084/";
		}

        urlName = ValidateActivity.tv.getVideoName(mid - 1);
        if(ValidateActivity.tv.getVideoType(mid - 1) == null) {
        	myVideoView.v3_v2(true);
        }
        else {
        	myVideoView.v3_v2(false);
        }
        if(url == null) {
        }
        else if(url.startsWith("p2p://")) {
        	new Thread(new Runnable() {  
        		public void run() {  
        			Message msg = new Message();
        			Bundle data = new Bundle();
        			data.putString("url", url);
        			data.putString("name", urlName);
        			msg.setData(data);
        			msg.what = 90;
			    	if (rHandler.hasMessages(90)) {
			    		rHandler.removeMessages(90);
			    	}
			    	rHandler.sendMessage(msg);
			    }
			}).start();
		} else if (url.startsWith("http://") || url.startsWith("rtsp://")) {
		     // For http and rtsp, a load in progress is told to exit before message 91 carries the
		     // address unchanged.
		     if(gplayer_thread_started && gplayer_port < 0) {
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
			
		} else if (url.startsWith("rtmp://") || url.startsWith("udp://") || url.startsWith("mms://")) {
            new Thread(new Runnable() {  
                public void run() {  
                	// Only one load may run at a time: the check and the setting of the flags below
                	// are one step under the activity's lock, so a second thread waits here until
                	// this one has set them.
                	synchronized (VideoNoActivity.this) {
	                	if (gplayer_thread_started && gplayer_port < 0) {
	                		if (gplayer_exiting) {
	                			return;
	                		}
	                        ValidateActivity.tv.mediaplayerunload();
	                        // Setting this flag makes overlapping playVideo calls return early
	                        // instead of starting a second exit.
	                        gplayer_exiting = true;
	                        // After the unload, the thread waits two seconds before asking the
	                        // running load to exit. It then polls once a second for up to ten
	                        // seconds until another load thread clears the started flag.
	                        ValidateActivity.tv.sleep(2000);
	                        if (gplayer_thread_started && gplayer_port < 0) {
	                            ValidateActivity.tv.mediaplayerexit() ;
		                        for (int ii = 0; ii < 10; ii++) {
		                            ValidateActivity.tv.sleep(1000);
		                            if (!gplayer_thread_started) {
		                                gplayer_exiting = false;
		                                break;
		                            }
		                        }
	                	    }
	                	} else if(!gplayer_thread_started && gplayer_port > 0) {     
	                		ValidateActivity.tv.mediaplayerunload();     
	                		ValidateActivity.tv.sleep(1000);     
	                	} else if(gplayer_thread_started) {
	                		return;
	                	}
	                	// Claims the player for this thread: started, with the port unknown until
	                	// the load returns.
	                	gplayer_exiting = false;
				        gplayer_thread_started = true;
				        gplayer_port = -1; 
                	}

			        // Runs outside the lock; the call blocks this thread and returns the port, or
			        // a negative value on failure.
			        gplayer_port = ValidateActivity.tv.mediaplayerload(url, 1);
			        System.out.println("#################### port: " + gplayer_port);
			         
 			        // A failed load only frees the flag; nothing is posted, so the view keeps its
 			        // previous path.
 			        if (gplayer_port < 0) {
			            gplayer_thread_started = false;
			        } else {
			        	// local playlist pointing at the stream served on gplayer_port
			        	try {
			        	FileOutputStream outStream = openFileOutput("playlist.m3u8",
			        			MODE_WORLD_READABLE);
	
			        	String text = "#EXTM3U\n" + 
			        				"#EXT-X-TARGETDURATION:1\n" + 
			        				"#EXT-X-VERSION:2\n" +
			        				"#EXT-X-DISCONTINUITY\n" +
			        				"#EXTINF:10,\n" +
			        				"http://127.0.0.1:" + gplayer_port + "/video.ts\n" +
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
			        	} catch (FileNotFoundException e) {
							e.printStackTrace();
			        	}
			        	// This local name shadows the field murl; the field is set only in
			        	// rHandler.
			        	final String murl = getFilesDir() + "/playlist.m3u8";
			        	
	                    Message msg = new Message();
	                    Bundle data = new Bundle();
                        // The playlist file is used only when getCpuName returns exactly this
                        // string; otherwise the fixed local stream address is posted.
                        if (ValidateActivity.tv.getCpuName().equals("AML8726")) {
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
                        // Frees the player flag once the path is posted, which also ends the wait
                        // loop of a thread waiting in the lock above.
                        gplayer_thread_started = false;
			        }
                }
			}).start();
		}

	}
	
    /**
     * Created as a field while the activity is built on the main thread, so its messages, and the
     * path changes they cause, run on the main thread.
     */
    Handler rHandler = new Handler() {
        public void handleMessage(Message msg) {
            // While the previous path is still marked busy, the newest message waits for the busy
            // flag to clear, so the latest request is kept and this thread does not wait.
            if(videoViewLoading) {
            	// The message is copied because the framework recycles the original after this
            	// method returns. A newer message replaces any older waiting one.
            	waitingMsg = Message.obtain(msg);
            	return;
            }
            murl = null;
            videoViewLoading = true;
            	
            switch (msg.what) {
            case 90:
            {
                final String arrs[] = msg.getData().getString("url").split("/");
                String opts[] = arrs[3].split("\\.");
                p2pName = msg.getData().getString("name");
                ValidateActivity.tv.sendHttpRequest(opts[0], arrs[2], "switch_chan");
                murl = "http://127.0.0.1:9906/" + opts[0] + "." + opts[1];
                break;
            }
            case 91:
            case 92:
            	murl = msg.getData().getString("url");
            	System.out.println("#################### gplayer called ####################");
            	break;
            default:
                break;
            }
            if (murl != null) {
            	// Pausing before setVideoPath stops the old stream before the new one is set.
            	myVideoView.pause();
    	        myVideoView.setVideoPath(murl);
    	        myVideoView.start(); 
    	                    
            }
            // The busy flag clears 500 ms after a path is set, which limits how soon the next path
            // is accepted; a message that came meanwhile is handled then.
            new Handler().postDelayed(new Runnable(){ public void run() {  
            	videoViewLoading = false;
            	if(waitingMsg != null) {
            		rHandler.sendMessage(waitingMsg);
            		waitingMsg = null;
            	}
            }  }, 500);
        }
    };

    @Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        // Every finger lift opens the list when it is hidden. The event is still passed on, so the
        // buttons keep working.
        int action = ev.getAction();
        
        switch (action) {
        case MotionEvent.ACTION_UP:
            showListView();
        	break;
        default:
        	break;
			}
            return super.dispatchTouchEvent(ev);  
    }  
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Only key-down events are handled; every other event, and any key not consumed below,
		// goes to super.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				if(!myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable3);
					myTimerHandler.postDelayed(myTimerRunnable3, 2000);
					if(upDownLayout.isShown()) {
						upDownLayout.setVisibility(View.GONE);
						upDownLayout.clearFocus();
					}
					// Digits build the number, for example "2" then "3" gives 23. Any value above
					// the list size, or 0 from a leading zero, resets the buffer, so it never
					// grows long.
					keyCodeAdd = Integer.parseInt(myStrkeyCode.append(keyCode - KeyEvent.KEYCODE_0).toString());
					if(keyCodeAdd > myDataList.size() || keyCodeAdd < 1) {
						Toast.makeText(this, "没有该序号，重新输入", Toast.LENGTH_SHORT).show();
						myNumView.setText("");
						myStrkeyCode = new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
						myNumLayout.clearFocus();
						
						return true;
					}
					int index = 0;
					// After the range check above, this condition always holds and index is
					// keyCodeAdd - 1.
					if(keyCodeAdd - 1 <= myDataList.size() - 1) {
						index = keyCodeAdd - 1;
					}
					HashMap<?, ?> map = (HashMap<?, ?>) myDataList.get(index);
					String id = (String) map.get("ItemId");
					String title = (String) map.get("ItemTitle");
					myNumView.setText(id + "  " + title);
					myNumLayout.setVisibility(View.VISIBLE);
					myNumLayout.requestFocus();
				}

			}
			// Digits also pass through this switch and fall into the default case.
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			{
				// This cancels number entry without removing myTimerRunnable3; that runnable
				// checks isShown, so it then does nothing.
				if(myNumLayout.isShown()) {
					keyCodeAdd = 0;
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
				}
				if(upDownLayout.isShown()) {
					
					upDownLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
				}
				// Opens the list at the saved page and row and consumes the key. When the list is
				// already open, the key goes to super, so the list's click handler runs.
				if(!myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 5000);

					SharedPreferences settings
					  = getSharedPreferences("myconfig123", MODE_PRIVATE);
					myPageCurrent = Integer.parseInt(
					     settings.getString("page", "0"));
					
					SharedPreferences settings1 
					  = getSharedPreferences("myconfig123", MODE_PRIVATE);
					 int index = Integer.parseInt(settings1.getString("index", "0"));

					pageView();
					myListLayout.setVisibility(View.VISIBLE);
					myListLayout.requestFocus();
					myListView.setSelection(index);
					return true;
				}
				break;
				
			}

			case KeyEvent.KEYCODE_DPAD_LEFT:
			{
				// With the list open, this moves back a page without wrapping, unlike
				// leftListView. Otherwise it lowers the music volume, clamped at 0.
				if(myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 5000);
					if(myPageCurrent > 0) {
						myPageCurrent--;
						pageView();
					}
					break;
				}
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				volume--;
				if(volume < 0) {
					volume = 0;
				}
				am.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);  
                break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			{
				if(myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 5000);
					int totalpage = myDataList.size()/10;
					if(myDataList.size() % 10 != 0){
						totalpage ++;
					}
					// With 25 channels there are 3 pages: from page 1, 1 + 2 <= 3 moves to page 2;
					// from page 2, 4 > 3 stays put. Without the list, the key raises the volume up
					// to the stream maximum.
					if(myPageCurrent + 2 <= totalpage) {
						myPageCurrent++;
						pageView();
					}
					break;
				}
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int streamMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				volume++;
				if(volume > streamMaxVolume) {
					volume = streamMaxVolume;
				}
				am.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
			}
			case KeyEvent.KEYCODE_BACK:
				// Back closes the list, then number entry, then the banner, one per press. Only
				// when all are hidden does it ask to quit.
				if(myListLayout.isShown()) {
					myListLayout.setVisibility(View.GONE);
					myListLayout.clearFocus();
					return true;
				}
				if(myNumLayout.isShown()) {
					myNumView.setText("");
					myStrkeyCode = new StringBuffer();
					myNumLayout.setVisibility(View.GONE);
					myNumLayout.clearFocus();
					return true;
				}
				if(upDownLayout.isShown()) {
					upDownView.setText("");
					upDownLayout.setVisibility(View.GONE);
					upDownLayout.clearFocus();
					return true;
				}
				new AlertDialog.Builder(this).setTitle("确认退出吗")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
					@Override
			    	public void onClick(DialogInterface dialog, int which) {
						// Unloads the player and stops the overlay runnable before finishing. It
						// reports the exit with the device address, then closes every stacked
						// activity; onDestroy then ends the process.
						ValidateActivity.tv.mediaplayerunload();
				    	mHandler.removeCallbacks(mRunnable);
				    	finish();
				    	if(ValidateActivity.tv.exit_url != null) {
				    		System.out.println(ValidateActivity.tv.exit_url + "?mac=" + ValidateActivity.tv.GetMac());
				    		ValidateActivity.tv.sendServerCmd(ValidateActivity.tv.exit_url + "?mac=" + ValidateActivity.tv.GetMac());
					    }
				    	ActivityStack.finish();		
				    	myVideoView.pause();
				}
				}).setNegativeButton("返回",null).show();
				
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			{
				
				if(myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 5000);
					int index = myListView.getSelectedItemPosition();
					// On the top row, the list moves to the last row of the previous page. From
					// the first page it wraps to the last page, whose last row for 25 channels is
					// 25 % 10 - 1 = 4.
					if(index <= 0) {
						if(myPageCurrent > 0) {
							myPageCurrent--;
							pageView();
							myListView.setSelection(9);
						}
						else {
							int totalpage = myDataList.size()/10;
							if(myDataList.size()%10 != 0){
								 totalpage ++;
							}
							myPageCurrent = totalpage - 1;
							pageView();
							if(myDataList.size()%10 != 0){
								myListView.setSelection(myDataList.size()%10 - 1);
							}
							else {
								myListView.setSelection(9);
							}
						}
						// The row is set here, so the list must not move it again.
						return true;
					}
 				
				}
				else {
					myTimerHandler.removeCallbacks(myTimerRunnable2);
					myTimerHandler.postDelayed(myTimerRunnable2, 2000);
					
					if(myNumLayout.isShown()) {
						keyCodeAdd = 0;
						myNumView.setText("");
						myStrkeyCode = new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
						myNumLayout.clearFocus();
					}
					
					// The current position is rebuilt from ValidateActivity.tv.iid modulo 10 and
					// the page saved by playVideo.
					up_down_index = ValidateActivity.tv.iid % 10;

					SharedPreferences settings2
					  = getSharedPreferences("myconfig123", MODE_PRIVATE);
					myPageCurrent = Integer.parseInt(
					     settings2.getString("page", "0"));
					
					Log.i("GGGGGGGGGGGGGG: ", String.valueOf(up_down_index));
					// Channel up. From the last channel, for example 24 of 25 on page 2 row 4, it
					// wraps to row -1 on page 0, which the increment makes channel "001". From
					// page 0 row 9, the increment gives 10, which rolls over to row 0 on page 1,
					// channel "011".
					if(myPageCurrent * 10 + up_down_index >= myDataList.size() - 1) {
						up_down_index = -1;
						myPageCurrent = 0;
					}
					up_down_index ++;
					if(up_down_index > 9) {
						up_down_index = 0;
						myPageCurrent ++;
						if(myPageCurrent > myDataList.size()/10) {
							myPageCurrent = 0;
						}
					}
					
					Log.i("MYTAG index:", String.valueOf(up_down_index));
					Log.i("MYTAG page:", String.valueOf(myPageCurrent));
					pageView();
					myListView.setSelection(up_down_index);
					
					if(myDataList.size() > 0) {
						int current = 0;
						// A position past the end falls back to the first channel.
						if(up_down_index + myPageCurrent * 10 > myDataList.size() - 1) {
							current = 0;
						}
						else {
							current = up_down_index + myPageCurrent * 10;
						}
						HashMap<?, ?> map = (HashMap<?, ?>) myDataList.get(current);
						String id = (String) map.get("ItemId");
						String title = (String) map.get("ItemTitle");
						upDownView.setText(id + "  " + title);
						upDownLayout.setVisibility(View.VISIBLE);
						upDownLayout.requestFocus();
						// Switches through the debounce and stores the row now; the page is stored
						// when playVideo runs.
						timeVideo(id);

					    SharedPreferences settings1 
					      = getSharedPreferences("myconfig123", MODE_PRIVATE);
					      Editor editor = settings1.edit(); 
					      editor.putString("index", 
					    		  String.valueOf(up_down_index));
					      editor.commit();
					}
				}
 				break;
			}

			case KeyEvent.KEYCODE_DPAD_DOWN:
			{

				if(myListLayout.isShown()) {
					myTimerHandler.removeCallbacks(myTimerRunnable1);
					myTimerHandler.postDelayed(myTimerRunnable1, 5000);
					
					int totalpage = myDataList.size()/10;
					if(myDataList.size() % 10 != 0){
							 totalpage ++;
					}
					// With the list open, Down flips to page 0 from the last item of the last
					// page, or to the next page from row 9. The key then still goes to super.
					if (myPageCurrent >= totalpage - 1) {
						if(myDataList.size() % 10 != 0) {
							if (myListView.getSelectedItemPosition()
									>= (myDataList.size() % 10 - 1)) {
								myPageCurrent = 0;
								pageView();
							}
						}
						else {
							if (myListView.getSelectedItemPosition() >= 9) {
								myPageCurrent = 0;
								pageView();
							}
							
						}
					} else if (myListView.getSelectedItemPosition() >= 9) {
						myPageCurrent++;
						pageView();
 					}
 				} 
 	   			else {
 	   				myTimerHandler.removeCallbacks(myTimerRunnable2);
					myTimerHandler.postDelayed(myTimerRunnable2, 2000);
					if(myNumLayout.isShown()) {
						keyCodeAdd = 0;
						myNumView.setText("");
						myStrkeyCode = new StringBuffer();
						myNumLayout.setVisibility(View.GONE);
			   			myNumLayout.clearFocus();
					}
 	   						
 	   				up_down_index = ValidateActivity.tv.iid % 10;

 					SharedPreferences settings2
 					  = getSharedPreferences("myconfig123", MODE_PRIVATE);
 					myPageCurrent = Integer.parseInt(
 					     settings2.getString("page", "0"));
 					
 					Log.i("HHHHHHHHHHHHHH: ", String.valueOf(up_down_index));
 					// Channel down. From the first channel, with 25 channels it jumps to row 5 on
 					// page 2, and the decrement gives row 4, "025". With 20 channels, row 0 on
 					// page 2 becomes row 9 on page 1, "020".
 					if(myPageCurrent * 10 + up_down_index <= 0) {
 						up_down_index = myDataList.size() % 10;
 						myPageCurrent = myDataList.size() / 10;
 					}
 					up_down_index --;
 					// Below row 0 it moves to row 9 of the previous page, wrapping from before
 					// page 0 to page size / 10.
 					if(up_down_index < 0) {
 						up_down_index = 9;
 						myPageCurrent --;
 						if(myPageCurrent < 0) {
 							myPageCurrent = myDataList.size() / 10;
 						}
 					}
 					
 					Log.i("MYTAG index:", String.valueOf(up_down_index));
 					Log.i("MYTAG page:", String.valueOf(myPageCurrent));
 					pageView();
 					myListView.setSelection(up_down_index);
 						
 					if(myDataList.size() > 0) {
 						int current = 0;
 						if(up_down_index + myPageCurrent * 10 > myDataList.size() - 1) {
 							current = 0;
 						}
 						else {
 							current = up_down_index + myPageCurrent * 10;
 						}
 						HashMap<?, ?> map = (HashMap<?, ?>) myDataList.get(current);
 						String id = (String) map.get("ItemId");
 						String title = (String) map.get("ItemTitle");
 						upDownView.setText(id + "  " + title);
 						upDownLayout.setVisibility(View.VISIBLE);
 						upDownLayout.requestFocus();
 						timeVideo(id);
 						
 					    SharedPreferences settings1 
 					      = getSharedPreferences("myconfig123", MODE_PRIVATE);
 					      Editor editor = settings1.edit(); 
 					      editor.putString("index", 
 					    		  String.valueOf(up_down_index));
 					      editor.commit();
 					}
					
 				}
				break;
			}
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	 @Override  
	 public boolean onCreateOptionsMenu(Menu menu) {  
		// The item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "设置").setIcon(R.drawable.setting);  
		menu.add(0, 1, 1, "升级").setIcon(R.drawable.update2);
		menu.add(0, 2, 2, "关于").setIcon(R.drawable.setting);
	        return super.onCreateOptionsMenu(menu);  
	 }  
	  
	 @Override  
	 public boolean onOptionsItemSelected(MenuItem item) {  
	        //响应每个菜单项(通过菜单项的ID)  
	        switch (item.getItemId()) {  

	        case 0:  
	            setupActivity();  
	            break;  
	        case 1:  
	            updateActivity();  
	            break; 
	        case 2:
        		aboutActivity();  
	            break;  
	        }  
	        // Reports every item as handled, including unknown ids.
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
	 private void aboutActivity() {  
		  Intent intent = new Intent();  
		  intent.setClass(this, AboutActivity.class);  
		  startActivity(intent);  
	}
	 
	private void pageView() {
		// Total pages round up, so 25 channels give 3. Rows for page p run from p * 10 up to (p +
		// 1) * 10, or to the list size on the last page; page 2 gets items 20 to 24. An empty list
		// shows "1" of "0" with no rows.
		int totalpage = myDataList.size()/10;
		if(myDataList.size() % 10 != 0){
			 totalpage ++;
		}
		pageNumView.setText(String.valueOf(myPageCurrent + 1));
		pageAllView.setText(String.valueOf(totalpage));
		int size = myDataList.size();
		if(myPageCurrent + 1 < totalpage) {
			size = (myPageCurrent + 1) * 10;
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		System.out.println("#################### pageView : " + myPageCurrent + "####################");
		for (int i = myPageCurrent * 10; i < size; i++) {
			if(i <= myDataList.size() - 1) {
				list.add(myDataList.get(i));
			}
		}
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, list,
				R.layout.listitem, new String[] { "ItemId", "ItemTitle" },
				new int[] { R.id.ItemId, R.id.ItemTitle });
		 // A new adapter resets the list's selection, so callers set their row after calling this.
		 myListView.setAdapter(listItemAdapter);
	}
	 /**
	  * Returns true when it opened the list and false when the list was already visible.
	  */
	 public boolean showListView() {
		 if (!myListLayout.isShown()) {
   			myTimerHandler.removeCallbacks(myTimerRunnable1);
   			myTimerHandler.postDelayed(myTimerRunnable1, 5000);

			SharedPreferences settings2
			  = getSharedPreferences("myconfig123", MODE_PRIVATE);
			myPageCurrent = Integer.parseInt(
			     settings2.getString("page", "0"));

			SharedPreferences settings1 
			  = getSharedPreferences("myconfig123", MODE_PRIVATE);
			 int index = Integer.parseInt(settings1.getString("index", "0"));

			pageView();
			myListView.setFocusable(true);
			myListLayout.setVisibility(View.VISIBLE);
			myListLayout.requestFocus();
   			myListView.requestFocus();
			myListView.setSelection(index);
			System.out.println("#################### " + index + " ####################");
			// On small screens this passes screenHeight - 80, a different value from the one
			// onCreate passes.
			if(ValidateActivity.screenWidth <= 800 && ValidateActivity.screenHeight <= 600) {
				FixStyle.setListViewHeightBasedOnChildren(myListView,
	        			 ValidateActivity.screenHeight - 80);
			}
		 }
		 else {
			return false; 
		}
		 return true;
	 }
	 /**
	  * Acts only while the list is visible, wrapping from the first page to the last.
	  */
	 public void leftListView() {
		 if(myListLayout.isShown()) {
				myTimerHandler.removeCallbacks(myTimerRunnable1);
				myTimerHandler.postDelayed(myTimerRunnable1, 5000);
				
				int totalpage = myDataList.size()/10;
				if(myDataList.size() % 10 != 0){
						 totalpage ++;
				}
				if (myPageCurrent > 0) {
					myPageCurrent--;
					pageView();
				} 
				else {
					myPageCurrent = totalpage - 1;
					pageView();
				}
			}
	 }
	 /**
	  * Acts only while the list is visible, wrapping from the last page back to page 0.
	  */
	 public void rightListView() {
		 if(myListLayout.isShown()) {
			 myTimerHandler.removeCallbacks(myTimerRunnable1);
			 myTimerHandler.postDelayed(myTimerRunnable1, 5000);
			 
			 int totalpage = myDataList.size()/10;
			 if(myDataList.size() % 10 != 0){
				 totalpage ++;
			 }
			 if (myPageCurrent + 1 + 1 <= totalpage) {
				 myPageCurrent++;
				 pageView();
			 } else {
				 myPageCurrent = 0;
				 pageView();
			 }
		 }
	 }
}
