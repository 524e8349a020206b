/*
 * Sets a ListView's layout height to a fixed pixel value, used as given rather than computed from
 * its rows; with no adapter the view is left unchanged.
 */
package org.fensano.steven;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class FixStyle {

	/*将ListView的高度设置为给定值（仅当已设置Adapter时）*/
	public static void setListViewHeightBasedOnChildren(ListView listView,int itemHeight) { 
	       // 获取ListView对应的Adapter 
	       ListAdapter listAdapter = listView.getAdapter();
	       if (listAdapter == null) { 
	           return; 
	       } 
	  
	       ViewGroup.LayoutParams params = listView.getLayoutParams(); 
	       params.height = itemHeight; 
	       listView.setLayoutParams(params); 
	   }

}
