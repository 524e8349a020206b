/*
 * A ListView that shows a long list one page at a time. setList stores all rows and a page size,
 * and showItem puts only the current page's slice into a fresh SimpleAdapter. Positions given to
 * setSelection and returned by getIndex count across the whole list, while the underlying ListView
 * only knows rows of the current page. Up and down keys at a page edge turn the page instead of
 * moving the selection.
 */
package org.fensano.steven;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MyListView extends ListView {
	/**
	 * Rows per page, 0 until setList runs, which setSelection treats as no paging.
	 */
	int plistnum = 0;
	int tlistnum = 0;
	/**
	 * Total page count, rounded up by setList.
	 */
	int tpage = 0;
	int page  = 0;
	int beforeIndex = -1;
	ArrayList<HashMap<String, Object>> tlist;
	Context _this;
	public MyListView(Context context) {
		super(context);
		_this = context;
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		_this = context;
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_this = context;
	}

	@Override
	public int getSelectedItemPosition() {
	
		System.out.println("getSelectedItemPosition:" + super.getSelectedItemPosition());
		return super.getSelectedItemPosition();
	}

	@Override
	public void setSelection(int inx) {
		// Maps a list-wide index to page and row, e.g. inx 23 with plistnum 10 gives page 2, row
		// 3; without setList there are no pages and the row is selected directly.
		if (plistnum <=0) {
			super.setSelection(inx);
			return;
		}
		page = inx/plistnum;
		
		System.out.println("setSelection:" + inx%plistnum + "page:" + page + "inx:" + inx );
		showItem();
		int row = inx%plistnum; 
		System.out.println("=======setSelection:=======" + row);
		super.setSelection(row);
	}

	public void setSelectionPrivate(int inx) {
		super.setSelection(inx);	
	}
	
	public void setList(
			ArrayList<HashMap<String, Object>> list, int listnum) {
		tlist = list;
		tlistnum = list.size();
		plistnum = listnum;
		// Pages round up: 23 rows at 10 per page give 2 full pages plus a remainder of 3, so 3
		// pages. listnum must be above 0 or this divides by zero.
		tpage = (tlistnum/plistnum);
		if (tlistnum%plistnum > 0)//remain some
			tpage = tpage+1;
		page = 0;
		showItem();
	}
	
	private void showItem() {

		ArrayList<HashMap<String, Object>> nlist = new ArrayList<HashMap<String, Object>>();
		// Takes the current page's range clipped to the list end, e.g. page 2 of 23 rows at 10 per
		// page yields rows 20 to 22.
		for (int ii = page*plistnum; ii < (page+1)*plistnum; ii++) {
			if (ii <= (tlist.size()-1))//avoid array out bound
				nlist.add(tlist.get(ii));
		}
		SimpleAdapter adapter = new SimpleAdapter(_this, nlist,
				R.layout.listitem,
				new String[] { "ItemView", "ItemId", "ItemTitle" },
				new int[] { R.id.ItemView, R.id.ItemId, R.id.ItemTitle });

		// A new adapter is built on every page change and every paged setSelection, replacing the
		// old one.
		this.setAdapter(adapter);

		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if (view instanceof ImageView & data instanceof Bitmap) {
					((ImageView) view).setImageBitmap((Bitmap) data);
					return true;
				}
				return false;

			}
		});
	}


	//use 0 (key up) ,1 (key down) as direction
	public boolean selectedItem(int direct) {
		
		// Up on the first row goes to the last row of the previous page, e.g. from page 1 at 10
		// per page to index 9; returning false tells onKeyDown the key was handled.
		if (this.getSelectedItemPosition() <= 0 && direct==0)
		{
			if (page > 0 )
			{
				page--;
				System.out.println("selectedItem:" + (page*plistnum+plistnum-1));
				setSelection(page*plistnum+plistnum-1);
				return false;
			}
		
		}else if (this.getSelectedItemPosition() > (plistnum-2) && direct==1)
		{
			if (page < (tpage-1))
			{
				page++;
				setSelection(page*plistnum);
				return false;
			}
		}
		// True means no page turn happened, so the ListView moves the selection itself.
		return true;
	}
	
	public boolean page_before()
	{
		// Returns true on the first page without changing anything; otherwise shows the first row
		// of the previous page.
		if (page <= 0)
			return true;
		page--;
		setSelection(page*plistnum);
		return false;
	}

	public boolean page_next()
	{
		// Returns true on the last page without changing anything; otherwise shows the first row
		// of the next page.
		if (page >= (tpage-1))
			return true;
		++page;
		setSelection(page*plistnum);
		return false;
	}

	public int getPage()
	{
		if (tpage == 0)
			return 0;
		return page;
	}
	
	public int getTotalPage()
	{
		return tpage;
	}
	public int getIndex()
	{	
		
		
		// Converts the on-page row back to a list-wide index, e.g. page 2 row 3 at 10 per page
		// gives 23.
		return page*plistnum+this.getSelectedItemPosition();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean hold = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			break;//Process in the ValidateActivity
		// Left and right go straight to the ListView without paging.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			hold =  super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			hold =  super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if(selectedItem(0))	
				hold =  super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(selectedItem(1))
				hold =  super.onKeyDown(keyCode, event);
			break;
			default:
				System.out.println("MyListView:" + keyCode);
				hold =  super.onKeyDown(keyCode, event);
				break;
		}
		// Digit keys leave hold false, so they are reported as unhandled.
		return hold;
	}
	
}
