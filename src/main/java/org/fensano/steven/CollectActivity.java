/*
 * Shows the saved channels, each with icon, number and name, read through
 * ValidateActivity.collecter. The user can add the channel passed in the "id" extra or delete a
 * listed one. The title button and the list are two focus stops, index 0 and 1, moved with the
 * D-pad, and Enter on stop 0 saves. Each add or delete opens the store, changes it, closes it and
 * then rebuilds the list through showReservation, which opens and closes the store again.
 */
package org.fensano.steven;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectActivity extends Activity {

	private MyListView2 collect_listView = null;
	private Button collect_textview = null;
	private int channel = -1; // -1 means not set

	private CollectDataBaseAdapter collecter = null;
	private int focus_index = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.collect);

		String channel_string = getIntent().getStringExtra("id");
		// A missing or non-numeric extra leaves channel at -1, so saveCollect returns without
		// saving.
		if (ValidateActivity.tv.isNumeric(channel_string))
			channel = Integer.parseInt(channel_string);
		collect_textview = (Button) findViewById(R.id.collect_title);
		// The title starts unfocusable; focusIndex(0) at the end of onCreate makes it focusable
		// again.
		collect_textview.setFocusable(false);
		collect_textview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCollect();
			}
		});

		collect_listView = (MyListView2) findViewById(R.id.collect_listView);
		collect_listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long inx) {
						// Copied to a final local so the dialog's click handler can read the
						// tapped position.
						final int itemPosition = position;
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								CollectActivity.this);

						builder.setTitle(CollectActivity.this.getString(
								R.string.collect));
						builder.setMessage(CollectActivity.this.getString(
								R.string.collect_text1));
						builder.setPositiveButton(CollectActivity.this
								.getString(R.string.tip_true),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										@SuppressWarnings("unchecked")
										HashMap<String, String> curHashMap = (HashMap<String, String>) collect_listView
												.getItemAtPosition(itemPosition);
										// The stored channel string, as written by saveCollect, is
										// the key; every row with that string is deleted.
										String collect_channel = curHashMap
												.get("channel");
										ValidateActivity.collecter.open();
										ValidateActivity.collecter
												.deleteData(collect_channel);
										ValidateActivity.collecter.close();
										builder.create().cancel();
										// Reloads the list so the deleted row disappears.
										showReservation();
									}
								});
						builder.setNegativeButton(CollectActivity.this
								.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										builder.create().cancel();
									}
								});
						builder.create().show();
					}
				});

		showReservation();
		focusIndex(focus_index);
	}

	private void focusIndex(int index) {

		// Index 0 highlights the title button; index 1 restores its plain background and moves the
		// list to its first row. Any other value changes nothing.
		if (index == 0) {
			collect_textview.setFocusable(true);
			collect_textview.setBackgroundResource(R.drawable.textview_background2);
		} else if (index == 1) {
			collect_textview.setBackgroundResource(R.drawable.textview_background);
			collect_listView.setFocusable(true);
			collect_listView.setSelection(0);
		}
	}
	
	private void showReservation() {
		ValidateActivity.collecter.open();

		Cursor cur = ValidateActivity.collecter.fetchAllData();
		ArrayList<HashMap<String, Object>> prog_list = new ArrayList<HashMap<String, Object>>();

		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
			String channel_string = cur.getString(cur
					.getColumnIndex("channel"));
			// The stored string is parsed back to a number to look up the current image and name,
			// e.g. "007" gives 7; a non-numeric stored value would throw NumberFormatException.
			String image_string = ValidateActivity.tv
					.getVideoImage(Integer.parseInt(channel_string));
			String name_string = ValidateActivity.tv.getVideoName(Integer
					.parseInt(channel_string));
			System.out.println("image id name" + image_string + "#"
					+ channel_string + "id" + name_string + "name");
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Icons are read from a temp/icon folder beside the app's files directory; decodeFile
			// returns null for a missing or unreadable file.
			map.put("image", BitmapFactory.decodeFile(getFilesDir()
					+ "/../temp/icon/" + image_string));
			map.put("name", name_string);
			map.put("channel", channel_string);
			prog_list.add(map);
		}
		// Keys pair with views in order: image to ItemView, channel to ItemId, name to ItemTitle.
		SimpleAdapter adapter = new SimpleAdapter(this, prog_list,
				R.layout.collect_listitem,
				new String[] { "image", "channel", "name" },
				new int[] { R.id.ItemView, R.id.ItemId, R.id.ItemTitle });

		collect_listView.setAdapter(adapter);

		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// SimpleAdapter does not bind a Bitmap by itself, so this binder sets it on the
				// ImageView; returning false leaves every other pair to the default binding.
				if (view instanceof ImageView & data instanceof Bitmap) {
					((ImageView) view).setImageBitmap((Bitmap) data);
					return true;
				}
				return false;

			}
		});

		// The cursor is closed only after every row has been copied into prog_list.
		cur.close();
		ValidateActivity.collecter.close();
	}

	private void enterFocus(int index) {
		// Only focus stop 0 acts on Enter; rows on the list are handled by the item click
		// listener.
		if (focus_index == 0) {
			saveCollect();
		}
	}// enterFocus

	/**
	 * Adds the current channel unless it is already saved or none was given (-1); rc 0 means it
	 * already existed and shows a toast.
	 */
	private void saveCollect() {
		if (channel < 0)
			return;
		ValidateActivity.collecter.open();
		String image = ValidateActivity.tv.getVideoImage(channel);
		// Zero-padded to at least three digits, e.g. 7 becomes "007" while 1234 keeps all four
		// digits.
		String channel_string = String.format("%03d", this.channel);

		String name = ValidateActivity.tv.getVideoName(channel);
		long rc = ValidateActivity.collecter.insertDataNoRepeat(image,
				channel_string, name);

		if (rc == 0) {
			Toast.makeText(this,
					this.getString(R.string.collect_text2),
					Toast.LENGTH_SHORT).show();
		}
		// The store is closed before showReservation, which opens it again itself.
		ValidateActivity.collecter.close();
		showReservation();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			enterFocus(focus_index);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// The focus index is clamped to 0..1, so pressing down while on the list stays at 1
			// and pressing up on the title stays at 0.
			focus_index++;
			if (focus_index > 1)
				focus_index = 1;
			focusIndex(focus_index);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			focus_index--;
			if (focus_index < 0)
				focus_index = 0;
			focusIndex(focus_index);
			break;
		}

		// The key is always passed on, so default handling still runs after these cases.
		return super.onKeyDown(keyCode, event);
	}
}
