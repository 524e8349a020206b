package org.fensano.steven;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The programme guide list; the row of the programme now on air is highlighted.
 */
public class MySimpleAdapter extends SimpleAdapter {
	// -1: no programme has started yet
	private int currentIndex = -1;

	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Rows are reused, so every other row is reset.
		if (position == currentIndex)
			view.setBackgroundColor(Color.argb(0x80, 0x33, 0x99, 0xFF));
		else
			view.setBackgroundColor(Color.TRANSPARENT);
		return view;
	}
}
