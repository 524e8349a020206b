package org.fensano.steven;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A single-line TextView whose text scrolls as a marquee without having focus.
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context) {
		super(context);
		init();
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setSingleLine(true);
		// -1 repeats forever
		setMarqueeRepeatLimit(-1);
	}

	// The marquee only runs on a focused view, so this view always reports focus.
	@Override
	public boolean isFocused() {
		return true;
	}
}
