/*
 * Reads and writes strings in the app-private SharedPreferences file "data" through a statically
 * held context, so getContext must run before value_1 or value_2, which both use it.
 */
package com.velnero.iptv;

import android.content.Context;
import android.content.SharedPreferences;

public class MGvalue {

	private static Context context;
	
	public void getContext(Context context1)
	{
		context = context1;
	}

	
	public String value_1(String msg) {

		SharedPreferences pre = context.getSharedPreferences("data", Context.MODE_PRIVATE); // private模式因為只會讓它本身這個APP存取
		// A missing key yields the string "error", not null.
		return pre.getString(msg, "error");
	}

	public void value_2(String msg1, String msg2) {

		SharedPreferences pre = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();

		editor.putString(msg1, msg2);
		editor.commit();
		
		
	}

}
