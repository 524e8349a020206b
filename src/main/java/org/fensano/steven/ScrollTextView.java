package org.fensano.steven;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A ticker: after startScroll the text moves from the right edge of the screen to the left by
 * speed pixels each frame, and starts again at the right once it has left the screen.
 */
public class ScrollTextView extends TextView {
	private static final int FRAME_MS = 20;
	private float x = 0;
	private float speed = 1;
	private int screenWidth = 0;

	private final Runnable scroller = new Runnable() {
		public void run() {
			x -= speed;
			if (x < -getPaint().measureText(getText().toString()))
				x = screenWidth;
			invalidate();
			postDelayed(this, FRAME_MS);
		}
	};

	public ScrollTextView(Context context) {
		super(context);
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Takes the screen width; the text starts from there.
	public void init(WindowManager windowManager) {
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		x = screenWidth;
	}

	// color is a hex string without '#', e.g. "FFFFFF".
	public void setColor(String color) {
		setTextColor(Color.parseColor("#" + color));
	}

	public void speedScroll(float speed) {
		this.speed = speed;
	}

	// Starts again from the right edge; a second call does not add a second scroller.
	public void startScroll() {
		x = screenWidth;
		removeCallbacks(scroller);
		post(scroller);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
		canvas.drawText(getText().toString(), x, y, paint);
	}
}
