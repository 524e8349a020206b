/*
 * Full-screen settings screen that shows two stored home page addresses and a serial number, and
 * writes the edited addresses back to the "data" preferences file. onCreate reads the stored
 * values, falling back to ValidateActivity's defaults, fills the two edit fields and wires the key
 * and click listeners. Save stores both fields under "home_page" and "home_page2" and closes the
 * screen; cancel closes it without writing. The activity registers itself with ActivityStack on
 * creation and removes itself in onDestroy, so those two calls stay paired.
 */
package org.fensano.steven;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SetupActivity extends Activity{
	private TextView titleview1,titleview2,titleview3;
	private EditText epgview,advview,updateview,epg2view;
	private Button savebutton;
	private Button cancelbutton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.add(this);
		// requestWindowFeature has to run before setContentView, because the platform refuses
		// window feature requests once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.setup);

		titleview1=(TextView) findViewById(R.id.textView1);
		titleview2=(TextView) findViewById(R.id.textView2);
		titleview3=(TextView) findViewById(R.id.textView3);
		titleview1.setTextSize(25);
		titleview2.setTextSize(25);
		titleview3.setTextSize(25);
		// Mode 0 equals MODE_PRIVATE, the same file and mode the save handlers use, so whatever
		// was saved last is what this screen reads back.
		SharedPreferences settings = getSharedPreferences("data", 0);
		String epg=settings.getString("home_page",ValidateActivity.home_url);
		String epg2=settings.getString("home_page2",ValidateActivity.home_url2);
		// When no serial has been stored, the error_id string is shown after the video_text2 label
		// instead.
		String serial=settings.getString("serial",getString(R.string.error_id));
		epgview=(EditText)findViewById(R.id.editText1);
		epgview.setHeight(30);
		epgview.setWidth(300);
		epg2view=(EditText)findViewById(R.id.editText3);
		epg2view.setHeight(30);
		epg2view.setWidth(300);
		
		// Enter on this field is consumed and only opens the soft keyboard for it; every other key
		// returns false, so the EditText still handles normal typing.
		epgview.setOnKeyListener(new OnKeyListener()
		{

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean ret = false;
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_ENTER:
                {
                	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(epgview,0);
                	ret=true;
                }
                break;
                }
                return ret;
            }
        });
		epgview.setText(epg);
		
		
		// Same Enter handling as the first field, aimed at the second address field.
		epg2view.setOnKeyListener(new OnKeyListener()
		{

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean ret = false;
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_ENTER:
                {
                	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(epg2view,0);
                	ret=true;
                }
                break;
                }
                return ret;
            }
        });
		epg2view.setText(epg2);
		
		

		titleview2.setText(getString(R.string.video_text2) + serial);
		savebutton= (Button)findViewById(R.id.button1);
		cancelbutton= (Button)findViewById(R.id.button2);
		// Enter on the save button repeats the onClick save, so key and touch input write the same
		// two keys.
		savebutton.setOnKeyListener(new OnKeyListener()
		{
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean ret = false;
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_ENTER:
                {
                	SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
            		SharedPreferences.Editor editor = settings.edit();
            		String epgtext = epgview.getText().toString();
            		editor.putString("home_page",epgtext);
            		// Committing after each put means "home_page" reaches storage even if the
            		// second write fails; the second commit writes both, since the editor is
            		// shared.
            		editor.commit();
            		epgtext = epg2view.getText().toString();
            		editor.putString("home_page2",epgtext);
            		editor.commit();
            		// commit is synchronous, so both values are stored before the screen closes
            		// and the next reader sees them.
            		finish();
            		ret=true;
                }
                break;
                }
                return ret;
               
            }
        });
		savebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("data", MODE_PRIVATE);
        		SharedPreferences.Editor editor = settings.edit();
        		String epgtext = epgview.getText().toString();
        		editor.putString("home_page",epgtext);
        		editor.commit();
        		epgtext = epg2view.getText().toString();
        		editor.putString("home_page2",epgtext);
        		editor.commit();
        		finish();
			}
		});
		// Cancel, by Enter or click, only finishes, so edits in the fields are discarded.
		cancelbutton.setOnKeyListener(new OnKeyListener()
		{
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean ret = false;
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_ENTER:
                {
                	finish();
                	ret=true;
                }
                break;
                }
                return ret;
            }
        });
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the ActivityStack.add call in onCreate, so a destroyed screen no longer stays
		// registered.
		ActivityStack.remove(this);
	}
}
