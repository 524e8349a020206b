/*
 * A full-screen activity holding one list whose item clicks only log the clicked row's ItemId.
 * addText appends a row of title and id and rebuilds the adapter from the whole list each time. It
 * registers with ActivityStack in onCreate and removes itself in onDestroy. The surface and
 * media-player callbacks it implements all have empty bodies.
 */
package org.fensano.steven;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistActivity extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private HashMap<String,String> map;
	private ArrayList<HashMap<String,String>> mylist;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		// Registered so ActivityStack.finish can close it along with the other registered
		// activities.
		ActivityStack.add(this);
		getWindow()
		.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		list = (ListView)findViewById(R.id.listView);
		mylist= new ArrayList<HashMap<String,String>>();
		
		list.setTextFilterEnabled(true);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long inx) {
			
				// when listitem be selected will display it
				HashMap<String, String> curHashMap = (HashMap<String, String>)list.getItemAtPosition(position);
				String ItemID = curHashMap.get("ItemId");
				System.out.println("ItemID onKeyDown :" + ItemID);
			}
		});	
				
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay(); // 为获取屏幕宽、高

		WindowManager.LayoutParams params = getWindow().getAttributes(); // 获取对话框当前的参数值

		// Sizes scale with the display, e.g. a 1280 by 720 display gives 256 by 432; the values
		// are written into the attributes object returned by getAttributes.
		params.width = (int) (display.getWidth() * 0.2); // 宽度设置为屏幕的0.2
		params.height = (int) (display.getHeight() * 0.6); // 高度设置为屏幕的0.6
		params.x = -450;
		params.y = -10;

	}

	private void addText(String name,String ItemID) {
	    System.out.println("addText: " + name);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ItemTitle", name);
		
		map.put("ItemId", ItemID);
		mylist.add(map);		
		// Each call builds a new adapter over mylist, so the list shows every row added so far.
		SimpleAdapter adapter = new SimpleAdapter(this, 
				mylist,//数据源 
                R.layout.listitem,//显示布局
                new String[] {"ItemTitle","ItemId"},
                new int[] {R.id.ItemTitle,R.id.ItemId}
            ); 
		  
		list.setAdapter(adapter);
		}

	public void surfaceCreated(SurfaceHolder arg0) {

	}

	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

	}

	public void surfaceDestroyed(SurfaceHolder arg0) {

	}

	public void onPrepared(MediaPlayer arg0) {

	}

	public void onCompletion(MediaPlayer mp) {

	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent) {

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.remove(this);
	}

}
