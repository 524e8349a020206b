/*
 * A ListView that prints each key code it receives to standard output and otherwise handles keys
 * exactly as a plain ListView.
 */
package org.fensano.steven;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

public class MyListView2 extends ListView {

	Context _this;

	public MyListView2(Context context) {
		super(context);
		_this = context;
	}

	public MyListView2(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		_this = context;
	}

	public MyListView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_this = context;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("MyListView:" + keyCode);
		// The result is the ListView's own, so logging never changes how keys are handled.
		return super.onKeyDown(keyCode, event);
	}

}
