package org.fensano.steven;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player view; v3_v2 switches between showing a side-by-side 3D frame as 2D and showing the
 * frame as it comes.
 */
public class VideoView extends android.widget.VideoView {

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * true stretches the left half of the frame over the whole view (scale x2 from the left edge);
	 * false shows the whole frame. Posted to the view, so it may be called from any thread.
	 */
	public void v3_v2(final boolean on) {
		post(new Runnable() {
			public void run() {
				setPivotX(0);
				setScaleX(on ? 2.0f : 1.0f);
			}
		});
	}
}
